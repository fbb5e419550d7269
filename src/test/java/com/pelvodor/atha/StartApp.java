package com.pelvodor.atha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioServer;

/**
 * The README's start command: starts the app as Android would (the application, then the
 * manifest's launcher activity) and prints the texts its screen shows. With -Drow=N it taps row N
 * of the home screen and prints the screen that opens. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver.bindTo(AudioService.class);
		AppDriver.mediaInfo(90000, 0);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		print(home);

		String row = System.getProperty("row");
		if (row == null || row.isEmpty()) {
			return;
		}
		try (RadioServer radio = RadioServer.start(8765)) {
			ListView list = (ListView) home.findViewById(R.id.list);
			int index = Integer.parseInt(row);
			list.performItemClick(list.getChildAt(index), index, index);
			Intent next = shadowOf(home).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			for (int i = 0; i < 20 && AppDriver.startServices() > 0; i++) {
				Thread.sleep(100);
			}
			AppDriver.idle();
			print(screen);
		}
	}

	private static void print(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
