package com.telvoto.usanewspapers;

/**
 * Fallback that shows dialog 2 with only the item's title and URL filled.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio62679 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(final Radio62679 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.radio.removeDialog(3);
		Radio62679.clearTrackInfo(this.radio);
		// Unlike the metadata path, this runs before the fields are filled.
		Radio62679.prepareTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoUrl = this.item.getUrl();
		Radio62679.populateTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
