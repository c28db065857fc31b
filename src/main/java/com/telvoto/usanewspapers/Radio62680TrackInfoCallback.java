/*
 * Receives the tags read from a file or asset item and shows them in the track-info dialog. Title
 * and URL come from the item, and artist, album and year come from the tags; then SHOW_INFO opens
 * and the event is logged.
 */
package com.telvoto.usanewspapers;

final class Radio62680TrackInfoCallback implements TrackInfoListener
{
	final Radio62680 radio;
	final AudioItem item;

	Radio62680TrackInfoCallback(final Radio62680 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(final MediaMetadata info)
	{
		// ASK_INFO is removed before SHOW_INFO is shown.
		this.radio.removeDialog(Radio62680.ASK_INFO);
		Radio62680.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.getTitle();

		if (info != null)
		{
			this.radio.trackInfoArtist = info.getArtist();
			this.radio.trackInfoAlbum = info.getAlbum();
			this.radio.trackInfoYear = info.getYear();
		}
		else
		{
			// Null info blanks these fields so no previous track's values remain.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Items read by tag have no SHOUTcast status, so that text is always blank here.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoUrl = this.item.getUrl();
		Radio62680.populateTrackInfo(this.radio);
		// The flag is set before SHOW_INFO opens; a cancel or button press clears it.
		this.radio.showingTrackInfo = true;
		Radio62680.prepareTrackInfo(this.radio);
		this.radio.showDialog(Radio62680.SHOW_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
