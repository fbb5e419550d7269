// Stand-in for the support library's android.support.v7.widget.RecyclerView (outside code), with
// only the members this app calls: a vertical scrolling list built on the framework ViewGroup.
// It keeps one row view per adapter item as its own children (no recycling), rebinds them when
// the adapter reports a change, and scrolls by touch drag and fling. Rows are ordinary views, so
// their own click, long-click and context-menu listeners work as set by the adapter.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
	private Adapter<ViewHolder> adapter;
	private LayoutManager layoutManager;
	private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindRows();
		}
	};

	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastY;
	private boolean dragging;
	private int contentHeight;
	private int pendingPosition = -1;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	/**
	 * Hint that rows do not change the list's own size; this list measures its rows anyway.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		if (layoutManager != null) {
			layoutManager.recyclerView = null;
		}
		layoutManager = layout;
		if (layout != null) {
			layout.recyclerView = this;
		}
	}

	/**
	 * Shows the adapter's rows from the top; null empties the list.
	 */
	@SuppressWarnings("unchecked")
	public void setAdapter(Adapter newAdapter) {
		if (adapter != null) {
			adapter.observable.unregisterObserver(observer);
		}
		removeAllViews();
		holders.clear();
		adapter = newAdapter;
		if (adapter != null) {
			adapter.observable.registerObserver(observer);
		}
		scroller.abortAnimation();
		pendingPosition = -1;
		scrollTo(0, 0);
		bindRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Makes one row per item: keeps a row whose view type still matches and binds it again,
	 * creates the others, and drops rows past the end.
	 */
	private void bindRows() {
		int count = adapter == null ? 0 : adapter.getItemCount();
		for (int i = 0; i < count; i++) {
			int type = adapter.getItemViewType(i);
			ViewHolder holder = i < holders.size() ? holders.get(i) : null;
			if (holder == null || holder.itemViewType != type) {
				ViewHolder created = adapter.onCreateViewHolder(this, type);
				created.itemViewType = type;
				if (holder != null) {
					removeViewAt(i);
					holders.set(i, created);
				} else {
					holders.add(created);
				}
				addView(created.itemView, i);
				holder = created;
			}
			adapter.onBindViewHolder(holder, i);
		}
		for (int i = holders.size() - 1; i >= count; i--) {
			removeViewAt(i);
			holders.remove(i);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Index of the first row lying wholly inside the visible area, or -1.
	 */
	int findFirstCompletelyVisibleRow() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom && child.getBottom() > child.getTop()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scrolls so that the row starts at the top of the list, as far as the content allows; done
	 * at the next layout, as rows set by a new adapter have no place yet.
	 */
	void scrollToRow(int position) {
		pendingPosition = position;
		scroller.abortAnimation();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			child.measure(
					getChildMeasureSpec(widthMeasureSpec, horizontalPadding + lp.leftMargin + lp.rightMargin, lp.width),
					getChildMeasureSpec(unspecified, 0, lp.height));
			width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
		}
		contentHeight = height;
		setMeasuredDimension(
				resolveSize(Math.max(width + horizontalPadding, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			y += lp.topMargin;
			child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			y += child.getMeasuredHeight() + lp.bottomMargin;
		}
		if (pendingPosition >= 0 && pendingPosition < getChildCount()) {
			View row = getChildAt(pendingPosition);
			scrollTo(0, row.getTop() - ((MarginLayoutParams) row.getLayoutParams()).topMargin - getPaddingTop());
		} else {
			// Keep the scroll position inside the content after rows changed.
			scrollTo(0, getScrollY());
		}
		pendingPosition = -1;
	}

	private int maxScroll() {
		return Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.max(contentHeight, getHeight() - getPaddingTop() - getPaddingBottom());
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				// A touch during a fling stops it and is not passed on as a tap.
				scroller.computeScrollOffset();
				dragging = !scroller.isFinished();
				scroller.abortAnimation();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getY() - lastY) > touchSlop && maxScroll() > 0) {
					startDrag(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.abortAnimation();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getY() - lastY) > touchSlop && maxScroll() > 0) {
					startDrag(event);
				}
				if (dragging) {
					scrollTo(0, getScrollY() + (int) (lastY - event.getY()));
					lastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getYVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxScroll());
						postInvalidateOnAnimation();
					}
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	private void startDrag(MotionEvent event) {
		dragging = true;
		lastY = event.getY();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	/**
	 * Supplies and binds the rows; notifyDataSetChanged() makes the list bind them again.
	 */
	public static abstract class Adapter<VH extends ViewHolder> {
		final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	/**
	 * One row's view.
	 */
	public static abstract class ViewHolder {
		public final View itemView;
		int itemViewType;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/**
	 * Arranges the rows; the list itself stacks them vertically.
	 */
	public static abstract class LayoutManager {
		RecyclerView recyclerView;
	}
}
