/*
 * A JUnit test under Robolectric that replays a full start on a device with 64 MB free. It
 * launches from the launcher and waits for the exit trapped in the app. It then drains the main
 * looper, printing the screen text after each task, launches the restart alarm's intent and runs
 * the GL surface callbacks once.
 */
package com.vallenex.mybrute;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: runs MyBrute in Robolectric as Android would. mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws InterruptedException {
		// Sends the app's log lines to the console, so they interleave with this test's own prints
		// in call order.
		ShadowLog.stream = System.out;
		Context app = Host.device(64);
		System.out.println("== first launch");
		Host.launch(Host.launcher(app));
		System.out.println("screen: " + MainActivity.tv.getText().toString().replace("\n", " "));
		// awaitExit polls up to 500 times at 20 ms, about ten seconds.
		System.out.println("exit status: " + Host.awaitExit().status);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs tasks one at a time rather than idling all at once, so every change of the screen
		// text is printed; tasks posted meanwhile also run.
		while (!looper.isIdle()) {
			looper.runOneTask();
			System.out.println("screen: " + MainActivity.tv.getText().toString().replace("\n", " "));
		}
		System.out.println("== restart alarm fired");
		MainActivity game = Host.launch(Host.restartAlarm(app)).get();
		View screen = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("screen: " + screen.getClass().getSimpleName() + " " + screen.getWidth() + "x" + screen.getHeight());
		System.out.println("== GL surface created");
		Host.surface(game);
	}
}
