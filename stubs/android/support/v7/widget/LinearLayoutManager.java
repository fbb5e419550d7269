// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (outside
// code), with only the members this app calls, answered by the stand-in RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/**
	 * Position of the first row wholly visible, or -1 when there is none or no list.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? -1 : recyclerView.findFirstCompletelyVisibleRow();
	}

	/**
	 * Scrolls the list so that the row is at its top.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.scrollToRow(position);
		}
	}
}
