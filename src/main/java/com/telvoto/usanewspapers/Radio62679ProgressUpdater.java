/*
 * Copies the audio service's current position onto Radio62679's seek bar and elapsed-time text,
 * and keeps doing so once a second by reposting Radio62679's progressRunnable on a view. Every
 * field it touches belongs to the Radio62679 it was built with and is read fresh on each run, so a
 * service or seek bar set later is picked up on the next tick. A null service stops the loop,
 * because nothing is reposted.
 */
package com.telvoto.usanewspapers;

final class Radio62679ProgressUpdater implements Runnable
{
	final Radio62679 radio;

	Radio62679ProgressUpdater(final Radio62679 radio)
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
					this.radio.setElapsedTime(Radio62679.formatTime(position));
				}
				else
				{
					this.radio.seekBar.setProgress(position);
					this.radio.setElapsedTime("0:00");
				}

				// This reposts itself every 1000 ms only while playing, so pausing ends the loop.
				if (this.radio.audioService.isPlaying())
				{
					this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000);
				}
			}
			else
			{
				// Without a seek bar only the time text updates, and the repost goes through
				// currentTimeText.
				Radio62679.reloadSavedPlaybackMode();
				final int position = this.radio.audioService.getPosition();

				if (position != -1)
				{
					this.radio.setElapsedTime(Radio62679.formatTime(position));
				}
				else
				{
					this.radio.setElapsedTime("0:00");
				}

				if (this.radio.audioService.isPlaying())
				{
					this.radio.currentTimeText.postDelayed(this.radio.progressRunnable, 1000);
				}
			}
		}
	}
}
