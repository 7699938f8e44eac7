/*
 * Asks the activity for the POST_NOTIFICATIONS runtime permission, passing requestCode so the
 * result callback can match this request.
 */
package unnamed;

import de.milerel.rtg_radio.MainActivity;

public final class ActivityRunnable implements Runnable {
	public final int requestCode;
	public final MainActivity activity;

	public ActivityRunnable(int requestCode, MainActivity activity) {
		this.requestCode = requestCode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, requestCode);
	}
}
