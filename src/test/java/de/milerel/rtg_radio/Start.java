/*
 * Launches MainActivity as the launcher would, then prints the update channel, the unique periodic
 * work and the requested permission, with Robolectric's log output sent to standard out.
 */
package de.milerel.rtg_radio;

import android.app.NotificationManager;
import android.content.Intent;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

// The start, not a test: launches the app and prints what came of it.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// Runs androidx.startup initialization under the app's provider authority; AppTest
		// installs the test WorkManager instead.
		Robolectric.setupContentProvider(InitializationProvider.class, "de.milerel.rtg_radio.androidx-startup");
		var activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Idles 1300 ms so the delayed permission request has run; the last print throws
		// NullPointerException if no request was made.
		ShadowLooper.idleMainLooper(1300, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println(activity.getSystemService(NotificationManager.class).getNotificationChannel("de.milerel.rtg_radio.updates"));
		System.out.println(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("rtg_periodic_update_check").get());
		System.out.println("Asked: " + Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
