package com.pelvodor.atha;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This handy customized ImageView can keep its image's aspect ratio. It also supports sizing based on another view.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Flags and ratios are read once in the constructor and are fixed for the view's lifetime.
	 */
	private final boolean widthByRatio;
	private final boolean heightByRatio;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The mode is a bit mask: bit 1 sizes width by ratio, bit 2 height; value 3 sets both.
		widthByRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		heightByRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// The default is no reference view; the ratios then have no effect.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1.0f);
		// TypedArray must be recycled after reading; the values are copied into fields first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * Our sizing is based on the width and/or height given to us. The image provided is resized based on these
		 * values.
		 */

		// Adjust for padding.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content area, with padding removed; results get padding added back before measuring.
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Get parent view, if given.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the ancestor views until one with the given id is found; the first match
			// ends the loop, and so does the window root, which is no View.
			for (ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
				View parent = (View) ancestor;
				if (parent.getId() == parentViewId) {
					// Found parent view.
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double xp;
						double yp;
						// A fixed layout size wins over the measured size; MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the measured size.
						if (params.width > 0) {
							xp = (params.width * widthRatio) - paddingWidth;
						} else {
							xp = parent.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						if (params.height > 0) {
							yp = (params.height * heightRatio) - paddingHeight;
						} else {
							yp = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}
						// The reference can only shrink the space, never grow it; non-positive
						// limits are ignored. Example: width 1000, ratio 0.5, padding 20 gives
						// 480.
						viewHeight = yp > 0 && viewHeight > yp ? yp : viewHeight;
						viewWidth = xp > 0 && viewWidth > xp ? xp : viewWidth;
					}
					break;
				}
			}
		}
		// Now determine which way we're going to go.
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// We have an image. Determine which way we're to calculate the sizes.
			if (widthByRatio && heightByRatio) {
				// Both width and height are holding the aspect ratio.
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Drawables such as plain colours report -1 intrinsic size; ratio sizing is then
				// skipped.
				if (dWidth <= 0 || dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Now we have to determine which direction to maintain
					// ratio. We always use the direction with the shortest
					// length and keep the other direction minimum (so there's
					// no white area on the sides/top/bottom).
					double scale = Math.min(Math.abs(viewWidth / dWidth), Math.abs(viewHeight / dHeight));

					// See if we can set actual image dimensions. Android may
					// impose limits on this.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
			} else if (widthByRatio) {
				// Width holds the aspect ratio.
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// See if we can set actual image dimensions. Android may
					// impose limits on this.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((viewWidth * drawable.getIntrinsicHeight() / dWidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
			} else if (heightByRatio) {
				// Height holds the aspect ratio.
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// See if we can set actual image dimensions. Android may
					// impose limits on this.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawable.getIntrinsicWidth() * viewHeight / dHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			} else {
				// Neither hold the aspect ratio.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No image. Impose no changes.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
