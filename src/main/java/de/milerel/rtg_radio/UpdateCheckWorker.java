/*
 * Checks a server for a newer app build and, when one is offered, posts a notification that leads
 * into MainActivity's update flow. doWork reads a JSON document with versionName, versionCode and
 * url. It notifies only when the server's versionCode is greater than the installed package's and
 * MainActivity.isTrustedUpdateUrl accepts the url. A non-200 status, a timeout or a missing JSON
 * key all land in the catch block, which logs and returns Result.retry.
 */
package de.milerel.rtg_radio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import unnamed.UpdateLog;

public final class UpdateCheckWorker extends Worker {
	public UpdateCheckWorker(Context context, WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override
	public final Result doWork() {
		Context context = getApplicationContext();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("https://sender-app.example/app/version.json").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			int status = connection.getResponseCode();
			if (status != 200) {
				connection.disconnect();
				throw new IllegalStateException("Update server returned " + status);
			}
			// The \\A delimiter makes the whole body one token; an empty body makes next throw,
			// which also ends in retry.
			JSONObject version = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			connection.disconnect();
			Uri url = Uri.parse(version.getString("url"));
			String versionName = version.getString("versionName");
			// Example: with installed code 42, a server code of 43 notifies, while 42, or a url
			// the activity rejects, returns success without notifying.
			if (version.getLong("versionCode") > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode && MainActivity.isTrustedUpdateUrl(url)) {
				// The fixed id 1 makes a later notification replace an earlier one.
				NotificationManagerCompat.from(context).notify(1, new NotificationCompat.Builder(context, "de.milerel.rtg_radio.updates")
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle("WFK App " + versionName + " ist verfügbar")
					.setContentText("Tippen, um das Update zu installieren.")
					.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setData(url).putExtra("versionName", versionName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true)
					.build());
			}
			return Result.success();
		} catch (Exception error) {
			UpdateLog.warn("Update check failed: " + error);
			return Result.retry();
		}
	}
}
