/*
 * Swaps ASK_INFO for the SHOW_INFO dialog filled only from the item, then logs an analytics event
 * that marks this error path.
 */
package com.telvoto.usanewspapers;

/**
 * Fallback that shows SHOW_INFO with only the item's title and URL filled.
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
		this.radio.removeDialog(Radio62679.ASK_INFO);
		Radio62679.clearTrackInfo(this.radio);
		Radio62679.prepareTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.item.getTitle();
		// Empty strings rather than null clear any fields left from an earlier item before
		// populateTrackInfo runs.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoUrl = this.item.getUrl();
		Radio62679.populateTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(Radio62679.SHOW_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
