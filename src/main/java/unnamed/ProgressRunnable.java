/*
 * Switches the activity's progress bar to determinate mode and shows the given value; it touches a
 * view, so it has to run on the main thread.
 */
package unnamed;

import de.milerel.rtg_radio.MainActivity;

public final class ProgressRunnable implements Runnable {
	public final int progress;
	public final MainActivity activity;

	public ProgressRunnable(int progress, int kind, MainActivity activity) {
		this.progress = progress;
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.progressBar.setIndeterminate(false);
		activity.progressBar.setProgress(progress);
	}
}
