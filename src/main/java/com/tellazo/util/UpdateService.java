/*
 * Runs one APK download per start command. It builds a custom progress notification, downloads on
 * a new thread, and posts the result to the main looper, which either starts the installer or
 * marks the notification as failed and then stops the service. The notification objects are fields
 * shared by the download thread, which updates progress, and the main thread.
 */
package com.tellazo.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.example.tellazo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK named by Key_Down_Url to <external storage>/ZView/<Key_App_Name>.apk with a
 * progress notification, then hands it to the package installer and stops.
 */
public class UpdateService extends Service {
	/**
	 * A single id, so each progress update replaces the same notification and cancel removes it.
	 */
	private static final int NOTIFY_ID = 100;
	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	private RemoteViews views;
	/**
	 * Tied to the main looper so that startActivity and stopSelf run on the main thread, not on
	 * the download thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String appName = intent.getStringExtra("Key_App_Name");
		final String downUrl = intent.getStringExtra("Key_Down_Url");
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
		views.setTextViewText(R.id.notificationTitle, appName + "正在下载");
		builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setOngoing(true).setContent(views);
		showProgress(0);
		new Thread() {
			public void run() {
				File dir = new File(Environment.getExternalStorageDirectory(), "ZView");
				dir.mkdirs();
				final File file = new File(dir, appName + ".apk");
				boolean ok = download(downUrl, file);
				handler.post(new Runnable() {
					public void run() {
						if (ok) {
							manager.cancel(NOTIFY_ID);
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// Needed because the installer activity is started from a service, not
							// from an activity.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						} else {
							views.setTextViewText(R.id.notificationTitle, appName + "下载失败");
							builder.setOngoing(false);
							manager.notify(NOTIFY_ID, builder.build());
						}
						stopSelf();
					}
				});
			}
		}.start();
		// A download cut off when the process is killed is not restarted.
		return START_NOT_STICKY;
	}

	private boolean download(String downUrl, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 counts as a failure, and the caller then shows the failed
			// title.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			// This is -1 when the server sends no length. Progress then stays at 0% until the
			// download ends.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int len, percent = 0;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				done += len;
				// Posts only when the whole-number percent rises, so there are at most about 100
				// updates rather than one per 8 KB buffer. With a total of 2,000,000, the first
				// post comes at 20,000 bytes as 1%.
				if (total > 0 && done * 100 / total > percent) {
					percent = (int) (done * 100 / total);
					showProgress(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void showProgress(int percent) {
		views.setProgressBar(R.id.notificationProgress, 100, percent, false);
		views.setTextViewText(R.id.notificationPercent, percent + "%");
		manager.notify(NOTIFY_ID, builder.build());
	}
}
