/*
 * Robolectric tests of the update path. At launch the activity creates the update channel,
 * schedules an hourly unique check and asks for notification permission once. The worker notifies
 * only for a newer version at a trusted URL and retries on errors. A tap waits for install
 * permission, then downloads and either opens the installer or reports failure. Every https
 * request goes to a local HttpServer that answers from routes, so each test registers its routes
 * before the request.
 */
package de.milerel.rtg_radio;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.net.Uri;
import androidx.work.*;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Maps a path to {status, body}: a byte[] body is sent as is, while any other value is sent
	 * only as the Location header, with an empty body.
	 */
	static final Map<String, Object[]> routes = new HashMap<>();
	final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void serve() throws Exception {
		var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Object[] route = routes.get(exchange.getRequestURI().getPath());
			byte[] body = route[1] instanceof byte[] ? (byte[]) route[1] : new byte[0];
			exchange.getResponseHeaders().add("Location", "" + route[1]);
			exchange.sendResponseHeaders((Integer) route[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getPath()).openConnection();
			}
		} : null);
	}

	@Before
	public void setUp() {
		// Installs WorkManager's testing instance before any activity schedules work, so the test
		// driver can run that work.
		WorkManagerTestInitHelper.initializeTestWorkManager(context);
	}

	static void route(String path, Object... answer) {
		routes.put(path, answer);
	}

	static ActivityController<MainActivity> launch(String url, String version) {
		var intent = new Intent(Intent.ACTION_MAIN);
		return Robolectric.buildActivity(MainActivity.class, url == null ? intent : intent.setData(Uri.parse(url)).putExtra("versionName", version)).setup();
	}

	static Intent download(MainActivity activity) throws Exception {
		// Waits until an empty task on the activity's executor has run, then idles the main looper
		// so results posted back by the download run; null means no installer was started.
		activity.executor.submit(() -> {}).get();
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	WorkInfo work() throws Exception {
		return WorkManager.getInstance(context).getWorkInfosForUniqueWork("rtg_periodic_update_check").get().get(0);
	}

	@Test
	public void launchCreatesChannelSchedulesCheckAndAsksOnce() throws Exception {
		var activity = launch(null, null).get();
		var channel = context.getSystemService(NotificationManager.class).getNotificationChannel("de.milerel.rtg_radio.updates");
		assertEquals("Wellenfunk · App-Updates", channel.getName());
		assertEquals(3, channel.getImportance());
		var work = work();
		assertEquals(3600000, work.getPeriodicityInfo().getRepeatIntervalMillis());
		assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
		ShadowLooper.idleMainLooper(1200, MILLISECONDS);
		assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity = launch(null, null).get();
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(work.getId(), work().getId());
	}

	@Test
	public void updateCheckNotifiesOnlyForTrustedNewerVersionElseRetriesOnError() throws Exception {
		launch(null, null);
		var id = work().getId();
		var driver = WorkManagerTestInitHelper.getTestDriver(context);
		for (String answer : new String[] {"43, \"url\": \"https://files.sender-cdn.example/a", "42, \"url\": \"https://files.sender-cdn.example/b", "43, \"url\": \"http://files.sender-cdn.example/b", null}) {
			route("/app/version.json", answer == null ? 500 : 200, ("{\"versionName\": \"1.3\", \"versionCode\": " + answer + ".apk\"}").getBytes());
			// Marking the period delay and the constraints as met makes the test driver run the
			// worker once for each answer.
			driver.setPeriodDelayMet(id);
			driver.setAllConstraintsMet(id);
		}
		// Only the last, failing run asked for a retry, so one attempt is counted.
		assertEquals(1, work().getRunAttemptCount());
		var posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		var tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("https://files.sender-cdn.example/a.apk", tap.getDataString());
		assertEquals("1.3", tap.getStringExtra("versionName"));
	}

	@Test
	public void tapWaitsForInstallPermissionThenDownloadOpensInstallerOrFails() throws Exception {
		route("/app/r.apk", 302, "https://files.sender-cdn.example/v.apk");
		route("/v.apk", 200, zip("AndroidManifest.xml"));
		route("/app/u.apk", 302, "https://untrusted.example/app/u.apk");
		route("/app/n.apk", 200, zip("classes.dex"));
		route("/app/e.apk", 404, "");
		var packages = shadowOf(context.getPackageManager());
		var controller = launch("https://sender-app.example/app/r.apk", "2");
		// Without install permission, the first tap opens the unknown-sources settings screen.
		assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(controller.get()).getNextStartedActivity().getAction());
		packages.setCanRequestPackageInstalls(true);
		// Pausing and resuming acts as the return from settings; with permission now granted, the
		// download starts.
		var activity = controller.pause().resume().get();
		var installer = download(activity);
		assertEquals("content://de.milerel.rtg_radio.fileprovider/updates/rtg-update-2.apk", installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
		assertEquals(100, activity.progressBar.getProgress());
		assertNotNull(shadowOf(launch("https://untrusted.example/", "2").get()).getNextStartedActivity());
		// u redirects to an untrusted host, n is a zip without AndroidManifest.xml and e answers
		// 404; each is expected to start no activity and to show the download error.
		for (String name : new String[] {"u", "n", "e"}) {
			assertNull(download(launch("https://sender-app.example/app/" + name + ".apk", name).get()));
			assertEquals("Das Update konnte nicht heruntergeladen werden.", dialogMessage());
		}
		packages.setCanRequestPackageInstalls(false);
		activity.startUpdate(null, "2");
		assertTrue(dialogMessage().startsWith("Android hat die Freigabe"));
	}

	static byte[] zip(String entry) throws IOException {
		var bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the bytes are read only after
		// the block.
		try (var zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
		}
		return bytes.toByteArray();
	}
}
