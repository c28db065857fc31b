/*
 * Receives a stream's SHOUTcast status and shows it in the track-info dialog. It closes the
 * waiting dialog and clears the old info. It fills the screen's trackInfo fields from the
 * metadata, or only title and URL when there is none. Then it populates and prepares the info
 * views, opens SHOW_INFO and logs the event last.
 */
package com.telvoto.usanewspapers;

final class Radio62680StreamInfoCallback implements MetadataListener
{
	final Radio62680 radio;
	/**
	 * The playlist entry the info was asked for; its title and URL fill the dialog whatever the
	 * server answers.
	 */
	final AudioItem item;

	Radio62680StreamInfoCallback(final Radio62680 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadataReady(final StreamMetadata metadata)
	{
		this.radio.removeDialog(Radio62680.ASK_INFO);
		Radio62680.clearTrackInfo(this.radio);

		// The shared empty instance is compared by identity and treated like null.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			final String newLine = System.getProperty("line.separator");

			// An empty song title, as from a page whose last field is blank, leaves the station
			// title on its own.
			if (metadata.getSongTitle().length() > 0)
			{
				// The song title goes below the station title with a blank line between them.
				this.radio.trackInfoTitle = item.getTitle()
					+ newLine + newLine + metadata.getSongTitle();
			}
			else
			{
				this.radio.trackInfoTitle = item.getTitle();
			}

			final StringBuilder shoutcastBuilder = new StringBuilder();

			// Any non-zero status reads as online.
			final String status = metadata.getStatus() != 0 ? this.radio
				.getString(R.string.metadata_status_online) : this.radio
				.getString(R.string.metadata_status_offline);

			shoutcastBuilder.append(status).append(newLine);

			// Current and unique listeners share one formatted line; for example, 12 current and 9
			// unique both go into metadata_current_listeners.
			final String currentListeners = this.radio.getString(
				R.string.metadata_current_listeners,
				metadata.getCurrentListeners(), metadata.getUniqueListeners());

			shoutcastBuilder.append(currentListeners).append(newLine);

			final String peakListeners = this.radio.getString(
				R.string.metadata_peak_listeners, metadata.getPeakListeners());

			shoutcastBuilder.append(peakListeners).append(newLine);

			final String maxListeners = this.radio.getString(
				R.string.metadata_max_listeners, metadata.getMaxListeners());

			shoutcastBuilder.append(maxListeners).append(newLine);

			final String bitrate = this.radio.getString(
				R.string.metadata_bitrate, metadata.getBitrate());

			// The text has five lines: status, current and unique listeners, peak, max and
			// bitrate; the last has no trailing separator.
			shoutcastBuilder.append(bitrate);
			this.radio.trackInfoShoutcast = shoutcastBuilder.toString();
		}
		else
		{
			// A failed lookup still opens the dialog, with only the station title and URL and no
			// SHOUTcast text.
			this.radio.trackInfoTitle = item.getTitle();
			this.radio.trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank on this path.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoUrl = item.getUrl();
		// Every field is assigned before populateTrackInfo and prepareTrackInfo run, and both run
		// before showDialog.
		Radio62680.populateTrackInfo(this.radio);
		this.radio.showingTrackInfo = true;
		Radio62680.prepareTrackInfo(this.radio);
		this.radio.showDialog(Radio62680.SHOW_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "7.html");
	}
}
