package com.vallenex.mybrute;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** The host's part of a run (STANDINS.md): what the device and Android do around the app. */
public class Host {
	/** System.exit from the app, trapped so that the run goes on and sees it. */
	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			super("exit(" + status + ")");
			this.status = status;
		}
	}

	static volatile Exit exit;

	/** The last exception that ended one of the app's threads, other than an exit. */
	public static volatile Throwable crash;

	/** The device: free storage in MB, a connected network, media info for the two tracks, the exit trap. */
	public static Context device(int freeMegabytes) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, freeMegabytes * 256, freeMegabytes * 256);
		network(app, NetworkInfo.State.CONNECTED);
		for (int track : new int[] { R.raw.arene, R.raw.menu })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.vallenex.mybrute/" + track),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (System.getSecurityManager() == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				if (!(e instanceof Exit))
					(crash = e).printStackTrace();
			});
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
				}

				@Override
				public void checkExit(int status) {
					for (StackTraceElement frame : Thread.currentThread().getStackTrace())
						if (frame.getClassName().startsWith(MainActivity.class.getName()))
							throw exit = new Exit(status);
				}
			});
		}
		exit = null;
		crash = null;
		return app;
	}

	public static void network(Context app, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(state == null ? null
				: ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** Everything logged so far, a line each. */
	public static String log() {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			all.append(item.tag).append(": ").append(item.msg).append('\n');
		return all.toString();
	}

	/** The launcher's intent for MainActivity. */
	public static Intent launcher(Context app) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	public static ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Waits for the app to exit, as the install thread does at its end. */
	public static Exit awaitExit() throws InterruptedException {
		for (int wait = 0; exit == null && wait < 500; wait++)
			Thread.sleep(20);
		return exit;
	}

	/** Android fires the restart alarm: the intent that it launches. */
	public static Intent restartAlarm(Context app) {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** First launch installs and quits; the restart alarm launches the game. */
	public static ActivityController<MainActivity> startGame() throws InterruptedException {
		Context app = device(64);
		launch(launcher(app));
		awaitExit();
		idle();
		exit = null;
		return launch(restartAlarm(app));
	}

	/** The GL thread: the surface comes up, changes to the view's size and draws a frame. */
	public static DemoRenderer surface(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		DemoRenderer renderer = ((DemoGLSurfaceView) content.getChildAt(0)).mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, renderer.width, renderer.height);
		renderer.onDrawFrame(null);
		return renderer;
	}
}
