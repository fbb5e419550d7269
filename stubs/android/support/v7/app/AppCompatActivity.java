// Stand-in for the support library's android.support.v7.app.AppCompatActivity (outside code),
// built on the framework android.app.Activity with only the members this app calls.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
	/**
	 * Installs the toolbar as this activity's action bar. The theme must not supply a window
	 * action bar (the framework throws otherwise, as the support library does).
	 */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/**
	 * Hands the subclass's retained object to the framework on a configuration change.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Object to keep across a configuration change; none by default.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
