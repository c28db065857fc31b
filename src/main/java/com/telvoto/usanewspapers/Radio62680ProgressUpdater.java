/*
 * Refreshes the seek bar and elapsed-time text from the playback service's position. While the
 * service plays, it reposts itself once a second through the seek bar, or through currentTimeView
 * when there is no seek bar. It does nothing until audioService is set.
 */
package com.telvoto.usanewspapers;

final class Radio62680ProgressUpdater implements Runnable
{
	final Radio62680 radio;

	Radio62680ProgressUpdater(final Radio62680 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		if (this.radio.audioService != null)
		{
			if (this.radio.seekBar != null)
			{
				final int position = this.radio.audioService.getPosition();

				// A position of -1 is shown as 0:00.
				if (position != -1)
				{
					this.radio.seekBar.setProgress(position);
					this.radio.setTimeText(Radio62680.formatTime(position));
				}
				else
				{
					// The -1 is still handed to the seek bar as its progress; only the text is
					// replaced.
					this.radio.seekBar.setProgress(position);
					this.radio.setTimeText("0:00");
				}

				// This reposts itself every 1000 ms only while playing, so pausing ends the loop.
				if (this.radio.audioService.isPlaying())
				{
					// The repost uses the screen's updateProgressRunnable field, so the loop goes
					// on with whatever runnable that field holds.
					this.radio.seekBar.postDelayed(
						this.radio.updateProgressRunnable, 1000);
				}
			}
			else
			{
				// Without a seek bar only the time text updates, and the repost goes through
				// currentTimeView.
				Radio62680.reloadSavedPlaybackMode();
				final int position = this.radio.audioService.getPosition();

				if (position != -1)
				{
					this.radio.setTimeText(Radio62680.formatTime(position));
				}
				else
				{
					this.radio.setTimeText("0:00");
				}

				if (this.radio.audioService.isPlaying())
				{
					this.radio.currentTimeView.postDelayed(
						this.radio.updateProgressRunnable, 1000);
				}
			}
		}
	}
}
