// Stand-in for the support library's android.support.v4.app.ActivityCompat (outside code), with
// only the members this app calls, built on the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class ActivityCompat {
	/**
	 * Whether to explain a permission before asking; never before API 23, where there is no
	 * runtime prompt.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult.
	 * Before API 23 permissions are granted at install time, so the answer is the current state,
	 * delivered on the main thread after this call returns.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		final int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Activity has no onRequestPermissionsResult before API 23, so the activity's own
				// method is looked up by name.
				try {
					activity.getClass().getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class)
							.invoke(activity, requestCode, permissions, grantResults);
				} catch (NoSuchMethodException e) {
					// The activity does not take permission results.
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
