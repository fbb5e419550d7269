// Stand-in for the support library's android.support.v4.view.MenuItemCompat (outside code), with
// only the members this app calls, built on the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
	public static MenuItem setActionView(MenuItem item, int layoutRes) {
		return item.setActionView(layoutRes);
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
