/*
 * FrameLayout that paints a scrim drawable over the system-window insets. readAttributes takes the
 * drawable from XML, and fitSystemWindows stores the insets, turns drawing on only when a scrim
 * exists, and asks for a redraw. draw then paints four edge bands after the children.
 */
package com.GarvaZa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		readAttributes(context, attrs, defaultStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defaultStyle) {
		// Index 0 of this styleable is the scrim drawable; the array is recycled right after
		// reading.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
		if (a == null) {
			return;
		}

		scrim = a.getDrawable(0);
		a.recycle();
		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The scrim is drawn after super.draw, so it sits on top of the children.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets == null || scrim == null) {
			return;
		}

		int sc = canvas.save();
		// Undoing the scroll offset keeps the bands fixed to the visible edges while content
		// scrolls; restoreToCount removes the translation.
		canvas.translate(getScrollX(), getScrollY());

		// Top
		bounds.set(0, 0, width, insets.top);
		scrim.setBounds(bounds);
		scrim.draw(canvas);

		// Bottom
		bounds.set(0, height - insets.bottom, width, height);
		scrim.setBounds(bounds);
		scrim.draw(canvas);

		// Left
		bounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrim.setBounds(bounds);
		scrim.draw(canvas);

		// Right
		bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
		scrim.setBounds(bounds);
		scrim.draw(canvas);
		canvas.restoreToCount(sc);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The view keeps its own copy of the insets, and returning true consumes them, so children
		// do not also receive them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// With this callback set, redraw requests from the drawable reach the view; clearing
			// it on detach releases the view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
