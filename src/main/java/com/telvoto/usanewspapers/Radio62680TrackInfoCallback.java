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
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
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

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoUrl = this.item.getUrl();
		Radio62680.populateTrackInfo(this.radio);
		// The flag is set before dialog 2 opens; a cancel or button press clears it.
		this.radio.showingTrackInfo = true;
		Radio62680.prepareTrackInfo(this.radio);
		this.radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
