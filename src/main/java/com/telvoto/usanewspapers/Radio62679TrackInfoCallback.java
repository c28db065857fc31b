/*
 * Fills Radio62679's track-info fields from the metadata read for a file or asset track, then
 * swaps the ASK_INFO spinner for the SHOW_INFO dialog. Title and URL always come from the list
 * item, artist, album and year come from the metadata, and the stream status text is always blank.
 * The dialog flag is raised before the dialog is shown.
 */
package com.telvoto.usanewspapers;

final class Radio62679TrackInfoCallback implements TrackInfoListener
{
	final Radio62679 radio;
	final AudioItem item;

	Radio62679TrackInfoCallback(final Radio62679 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(final MediaMetadata metadata)
	{
		// ASK_INFO is removed before SHOW_INFO is shown.
		this.radio.removeDialog(Radio62679.ASK_INFO);
		Radio62679.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.getTitle();

		if (metadata != null)
		{
			this.radio.trackInfoArtist = metadata.getArtist();
			this.radio.trackInfoAlbum = metadata.getAlbum();
			this.radio.trackInfoYear = metadata.getYear();
		}
		else
		{
			// Null metadata blanks these fields so no previous track's values remain.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoUrl = this.item.getUrl();
		Radio62679.populateTrackInfo(this.radio);
		// The flag is set before SHOW_INFO opens; DialogCancelListener and DialogClickListener
		// clear it.
		this.radio.showingTrackInfo = true;
		Radio62679.prepareTrackInfo(this.radio);
		this.radio.showDialog(Radio62679.SHOW_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
