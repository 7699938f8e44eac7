/*
 * Downloads and installs updates for this app, and schedules a background check for new versions.
 * onCreate sets up a notification channel and an hourly unique periodic job. It may ask once for
 * notification permission. If the launching intent carries a URL, onCreate either starts the
 * update or first sends the user to the install-permission settings. startUpdate reuses a cached
 * APK or shows a blocking progress dialog and hands the URL to the single-thread executor through
 * DownloadRunnable. downloadUpdate follows redirects by hand, streams into a temporary file and
 * checks it before renaming, and openInstaller turns the final file into a content URI for the
 * system installer. pendingUpdate carries a deferred update from onCreate to onResume.
 */
package de.milerel.rtg_radio;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import unnamed.ActivityRunnable;
import unnamed.ApiCompat;
import unnamed.BaseActivity;
import unnamed.Closeables;
import unnamed.DownloadRunnable;
import unnamed.EmptyValueSet;
import unnamed.Equality;
import unnamed.Failures;
import unnamed.MapCapacity;
import unnamed.NetworkRequestHolder;
import unnamed.PathMapping;
import unnamed.PeriodicRequest;
import unnamed.PeriodicRequestBuilder;
import unnamed.ProgressRunnable;
import unnamed.Ranges;
import unnamed.RequestBuilder;
import unnamed.StringMatch;
import unnamed.Texts;
import unnamed.UniqueWorkContinuation;
import unnamed.UpdateLog;
import unnamed.ValuePair;
import unnamed.WorkConstraints;
import unnamed.WorkScheduler;
import unnamed.WorkSpecification;

public final class MainActivity extends BaseActivity {
	public static final int DEFAULT_FLAGS = 0;
	/**
	 * Progress updates from the download loop and the delayed permission prompt are posted through
	 * this handler so they run on the main thread.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread, so queued downloads run one after another and never on the main thread.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the URL and version while the user grants install permission in settings; onResume
	 * consumes it and clears it.
	 */
	public ValuePair pendingUpdate;
	/**
	 * Created anew in each startUpdate call that needs a download; null before the first one.
	 */
	public AlertDialog updateDialog;
	public TextView statusText;
	public ProgressBar progressBar;

	// Only HTTPS links to an .apk on one of the known update hosts are accepted
	public static boolean isTrustedUpdateUrl(Uri uri) {
		// The first host accepts any path, while the second host is accepted only for paths under
		// /app/.
		if (!Equality.areEqual(uri.getHost(), "files.sender-cdn.example") && !(Equality.areEqual(uri.getHost(), "sender-app.example") && uri.getPath() != null && uri.getPath().startsWith("/app/"))) {
			return false;
		}
		return Equality.areEqual(uri.getScheme(), "https") && uri.getPath() != null && StringMatch.endsWith(uri.getPath(), ".apk", true);
	}

	public final void startUpdate(Uri url, String versionName) {
		File cachedApk = new File(new File(getCacheDir(), "updates"), Texts.concat("rtg-update-", versionName, ".apk"));
		// An empty leftover file is not treated as a cached update, so it is downloaded again.
		if (cachedApk.isFile() && cachedApk.length() > 0) {
			try {
				openInstaller(cachedApk);
			} catch (Throwable error) {
				showErrorDialog("Android konnte die Installationsabfrage nicht öffnen.");
			}
			return;
		}
		// An untrusted URL is dropped silently, before any dialog is shown.
		if (!isTrustedUpdateUrl(url)) {
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), dpToPx(8));
		statusText = new TextView(this);
		statusText.setText("Update wird heruntergeladen …");
		statusText.setGravity(Gravity.CENTER_VERTICAL);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		// Starts indeterminate because the download size is not known until the server answers.
		progressBar.setIndeterminate(true);
		layout.addView(statusText);
		layout.addView(progressBar);
		updateDialog = new AlertDialog.Builder(this)
			.setTitle("WFK App wird aktualisiert")
			.setView(layout)
			.setCancelable(false)
			.show();
		// Network access is not allowed on the main thread, so the download runs on the executor.
		executor.execute(new DownloadRunnable(this, url, versionName));
	}

	/**
	 * Returns the finished APK, or null when a policy check fails (host, size, cache, rename). It
	 * throws on unexpected HTTP status, I/O errors or a file that is not an APK.
	 */
	public final File downloadUpdate(Uri url, final String versionName) throws IOException, URISyntaxException
	{
		Uri currentUrl = url;
		int redirects = 0;
		// Each pass makes one request, so there are at most five requests; the fifth redirect
		// response ends the loop with "Too many update redirects".
		while (redirects < 5) {
			if (!isTrustedUpdateUrl(currentUrl)) {
				UpdateLog.warn("Invalid update host");
				return null;
			}
			final HttpURLConnection connection = (HttpURLConnection) new URL(currentUrl.toString()).openConnection();
			connection.setInstanceFollowRedirects(false);
			// The connect timeout is 15 s, and the read timeout of 60 s applies to each blocking
			// read, not to the whole download.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			// Every 3xx status, 304 included, is handled as a redirect and needs a Location
			// header.
			if (300 <= responseCode && responseCode < 400) {
				String location = connection.getHeaderField("Location");
				if (location == null) {
					UpdateLog.warn("Missing redirect location");
					return null;
				}
				// Relative Location values are resolved against the current URL, so "/app/v2.apk"
				// keeps the current scheme and host.
				currentUrl = Uri.parse(new URI(currentUrl.toString()).resolve(location).toString());
				connection.disconnect();
				// Redirects are followed by hand so every target passes the host check
				if (!isTrustedUpdateUrl(currentUrl)) {
					UpdateLog.warn("Redirect to untrusted update host");
					return null;
				}
				redirects++;
			} else {
				if (responseCode != 200) {
					connection.disconnect();
					// Any other status fails hard, e.g. a 404 gives "Update server returned 404".
					throw new IllegalStateException(Texts.appendNumber("Update server returned ", responseCode).toString());
				}
				// This is -1 when the server sends no length. The cap of 262144000 bytes is 250
				// MiB.
				final long expectedSize = connection.getContentLengthLong();
				if (expectedSize > 262144000) {
					UpdateLog.warn("Update is too large");
					connection.disconnect();
					return null;
				}
				File updateDir = new File(getCacheDir(), "updates");
				// mkdirs returns false when the directory already exists, hence the extra
				// isDirectory check.
				if (!updateDir.mkdirs() && !updateDir.isDirectory()) {
					UpdateLog.warn("Cannot create update cache");
					connection.disconnect();
					return null;
				}
				// Data goes to a .part file first, so the cache check in startUpdate, which looks
				// only at the final name, never sees a half-written APK.
				final File partialApk = new File(updateDir, Texts.concat("rtg-update-", versionName, ".apk.part"));
				File apk = new File(updateDir, Texts.concat("rtg-update-", versionName, ".apk"));
				InputStream inputStream;
				try {
					inputStream = connection.getInputStream();
				} catch (Throwable openError) {
					connection.disconnect();
					throw openError;
				}
				long downloadedBytes = 0;
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(partialApk);
					try {
						byte[] buffer = new byte[8192];
						int readBytes = inputStream.read(buffer);
						while (readBytes >= 0) {
							downloadedBytes += readBytes;
							// The cap is checked again while streaming because the declared length
							// can be missing or wrong.
							if (downloadedBytes > 262144000) {
								throw new IllegalStateException("Update is too large");
							}
							fileOutputStream.write(buffer, 0, readBytes);
							if (expectedSize > 0) {
								// The product is computed as a long to avoid overflow; 5,000,000
								// of 20,000,000 bytes gives 25. The value is clamped to 100 if
								// more arrives than declared.
								int progress = Ranges.coerceIn((int) ((downloadedBytes * 100) / expectedSize), 0, 100);
								mainHandler.post(new ProgressRunnable(progress, 1, this));
							}
							readBytes = inputStream.read(buffer);
						}
					} catch (Throwable writeError) {
						// This closes the file and rethrows; the outer catch then closes the input
						// stream and disconnects.
						Closeables.closeFinally(fileOutputStream, writeError);
						throw writeError;
					}
					fileOutputStream.close();
				} catch (Throwable streamError) {
					Closeables.closeFinally(inputStream, streamError);
					connection.disconnect();
					throw streamError;
				}
				try {
					inputStream.close();
				} catch (Throwable closeError) {
					connection.disconnect();
					throw closeError;
				}
				connection.disconnect();
				// A known length must match exactly: 900 of 1000 bytes counts as incomplete. An
				// unknown length is accepted if anything arrived.
				if (downloadedBytes > 0 && (expectedSize <= 0 || downloadedBytes == expectedSize)) {
					// An APK is a zip archive that carries a manifest
					ZipFile zipFile = new ZipFile(partialApk);
					try {
						if (zipFile.getEntry("AndroidManifest.xml") == null) {
							throw new IllegalStateException("Downloaded file is not an APK");
						}
					} catch (Throwable zipError) {
						Closeables.closeFinally(zipFile, zipError);
						throw zipError;
					}
					zipFile.close();
					// An existing final file with the same version name is removed first; if that
					// fails, the download is not used.
					if (apk.exists() && !apk.delete()) {
						UpdateLog.warn("Cannot replace cached update");
						return null;
					}
					if (partialApk.renameTo(apk)) {
						return apk;
					}
					UpdateLog.warn("Cannot finalize downloaded APK");
					return null;
				}
				UpdateLog.warn("Incomplete update download");
				return null;
			}
		}
		UpdateLog.warn("Too many update redirects");
		return null;
	}

	public final int dpToPx(int value) {
		// Truncates toward zero: 24 dp at density 2.625 gives 63 px.
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public final void openInstaller(File apkFile) {
		String canonicalPath;
		// On Android O and later the app needs the user's permission to request package installs,
		// or the installer intent would not be allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
			showErrorDialog("Android hat die Freigabe für die Installation noch nicht erteilt. Starte die Updateprüfung erneut.");
			return;
		}
		// The authority is the package name plus ".fileprovider", and the roots map path names to
		// directories.
		PathMapping fileProviderPathStrategy = FileProvider.getPathStrategy(this, getPackageName() + ".fileprovider", 0);
		try {
			canonicalPath = apkFile.getCanonicalPath();
		} catch (IOException e) {
			Failures.invalidPath(apkFile, "Failed to resolve canonical path for ");
			return;
		}
		// Pick the most specific configured root that contains the file
		Map.Entry<String, File> entry = null;
		for (Map.Entry<String, File> root : fileProviderPathStrategy.roots.entrySet()) {
			String rootPath = root.getValue().getPath();
			String normalizedPath = FileProvider.removeTrailingSlash(canonicalPath);
			String normalizedRoot = FileProvider.removeTrailingSlash(rootPath);
			if (normalizedPath.equals(normalizedRoot) || normalizedPath.startsWith(normalizedRoot + "/")) {
				// When several roots contain the file, the longest one wins: a root at
				// cache/updates beats one at cache.
				if (entry == null || rootPath.length() > entry.getValue().getPath().length()) {
					entry = root;
				}
			}
		}
		if (entry != null) {
			String path = entry.getValue().getPath();
			// The root prefix and its separator are cut off, so root /x/cache/updates and file
			// /x/cache/updates/rtg-update-2.1.apk give "rtg-update-2.1.apk".
			String relativePath = path.endsWith("/") ? canonicalPath.substring(path.length()) : canonicalPath.substring(path.length() + 1);
			// The root name is fully encoded, and the relative path is encoded with "/" kept as a
			// separator.
			String encodedPath = Uri.encode(entry.getKey()) + '/' + Uri.encode(relativePath, "/");
			Uri contentUri = new Uri.Builder().scheme("content").authority(fileProviderPathStrategy.authority).encodedPath(encodedPath).build();
			Intent action = new Intent("android.intent.action.VIEW")
				.setDataAndType(contentUri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(action);
			return;
		}
		// Reached only when no configured root contains the APK path.
		Failures.invalidArgument(Texts.append("Failed to find configured root that contains ", canonicalPath));
	}

	public final void showErrorDialog(String message) {
		// This skips showing a dialog on an activity whose window is going away.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle("Update nicht abgeschlossen")
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// "notification" is the value of Context.NOTIFICATION_SERVICE.
			NotificationManager manager = (NotificationManager) getSystemService("notification");
			ApiCompat.prepareNotificationChannel();
			// The channel id stays fixed, so each onCreate targets the same channel.
			NotificationChannel channel = new NotificationChannel("de.milerel.rtg_radio.updates", "Wellenfunk · App-Updates", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Hinweise, wenn eine neue WFK-App-Version verfügbar ist.");
			manager.createNotificationChannel(channel);
		}
		// Periodic update check, once per hour
		RequestBuilder request = new PeriodicRequestBuilder(UpdateCheckWorker.class, 1);
		WorkSpecification spec = request.spec;
		// Interval and flex are both 3,600,000 ms (one hour), so a run may fall anywhere within
		// each hour.
		spec.intervalDuration = 3600000L;
		spec.flexDuration = 3600000L;
		// This set is never filled, so size is 0 and the branches below always end with
		// EmptyValueSet.INSTANCE.
		LinkedHashSet contentUriTriggers = new LinkedHashSet<>();
		NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
		int size = contentUriTriggers.size();
		Set triggers;
		if (size != 0) {
			if (size != 1) {
				int capacity = MapCapacity.forSize(contentUriTriggers.size());
				triggers = new LinkedHashSet<>(capacity);
				Iterator iterator = contentUriTriggers.iterator();
				while (iterator.hasNext()) {
					triggers.add(iterator.next());
				}
			} else {
				triggers = Collections.singleton(contentUriTriggers instanceof List ? ((List) contentUriTriggers).get(0) : contentUriTriggers.iterator().next());
			}
		} else {
			triggers = EmptyValueSet.INSTANCE;
		}
		WorkConstraints constraints = new WorkConstraints(networkRequest, 2, false, false, false, false, -1L, -1L, triggers);
		// The constraints are set on the spec before build so that they become part of the built
		// request.
		spec.constraints = constraints;
		PeriodicRequest updateRequest = (PeriodicRequest) request.build();
		WorkScheduler scheduler = WorkScheduler.getInstance(getApplicationContext());
		// The work is enqueued under a fixed unique name, so each launch refers to the same
		// periodic work entry.
		new UniqueWorkContinuation(scheduler, "rtg_periodic_update_check", 2, Collections.singletonList(updateRequest), 0).enqueue();
		// Android 13 and later require the runtime POST_NOTIFICATIONS permission to post
		// notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
			SharedPreferences prefs = getSharedPreferences("rtg_updates", MODE_PRIVATE);
			if (!prefs.getBoolean("notification_permission_prompted", false)) {
				// The flag is saved before prompting, so the user is asked at most once even if
				// they deny. The prompt follows 1200 ms later.
				prefs.edit().putBoolean("notification_permission_prompted", true).apply();
				mainHandler.postDelayed(new ActivityRunnable(11, this), 1200);
			}
		}
		Uri updateUrl = getIntent().getData();
		String updateVersion = getIntent().getStringExtra("versionName");
		if (updateUrl == null) {
			return;
		}
		// Without install permission the update is parked and this app's settings page opens;
		// onResume continues after the user returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
			pendingUpdate = new ValuePair(updateUrl, updateVersion);
			startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + getPackageName())));
		} else {
			startUpdate(updateUrl, updateVersion);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		ValuePair update = pendingUpdate;
		// If the permission is still missing, pendingUpdate is kept for a later resume.
		if (update == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getPackageManager().canRequestPackageInstalls()) {
			return;
		}
		// The field is cleared before starting, so a later resume cannot start the same download
		// again.
		pendingUpdate = null;
		startUpdate((Uri) update.first, (String) update.second);
	}
}
