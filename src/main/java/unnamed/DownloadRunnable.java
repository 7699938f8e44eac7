/*
 * Downloads an update on the calling thread, then posts to the main thread to dismiss the dialog
 * and either open the installer or show an error.
 */
package unnamed;

import android.net.Uri;

import de.milerel.rtg_radio.MainActivity;

import java.io.File;

public final class DownloadRunnable implements Runnable {
	public final MainActivity activity;
	public final Uri url;
	public final String versionName;

	public DownloadRunnable(MainActivity activity, Uri url, String versionName) {
		this.activity = activity;
		this.url = url;
		this.versionName = versionName;
	}

	@Override
	public final void run() {
		File downloaded = null;
		try {
			downloaded = activity.downloadUpdate(url, versionName);
		} catch (Throwable error) {
			UpdateLog.warn("Update download failed: " + error);
		}
		// Copied into a final local so the lambda can capture it; null means the download threw.
		final File apk = downloaded;
		activity.mainHandler.post(() -> {
			activity.updateDialog.dismiss();
			if (apk == null) {
				activity.showErrorDialog("Das Update konnte nicht heruntergeladen werden.");
				return;
			}
			try {
				activity.openInstaller(apk);
			} catch (Throwable error) {
				activity.showErrorDialog("Android konnte die Installationsabfrage nicht öffnen.");
			}
		});
	}
}
