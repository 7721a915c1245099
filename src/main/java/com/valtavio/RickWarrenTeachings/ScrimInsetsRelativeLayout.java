/*
 * A RelativeLayout that overlays its children with the insetForeground drawable in the four bands
 * taken by system window insets. The drawable comes from the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows records the insets and requests a redraw, and draw paints the bands on top of
 * the children.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrim;
	private Rect systemInsets;
	private Rect scrimBounds = new Rect();

    public interface OnInsetsCallback {
    }

    private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
	}

	private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing starts switched off, since there are no insets to paint until fitSystemWindows
		// runs.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The children come first so that the scrim is layered over them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (systemInsets != null && scrim != null) {
			int sc = canvas.save();
			// The canvas is shifted by the scroll offset so the bands stay at the view's visible
			// edges.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, systemInsets.top);
			// The top and bottom bands span the full width, and the side bands fill only the
			// height between them. For example, a height of 800 with insets of top 40 and bottom
			// 60 gives side bands from row 40 to row 740.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Left
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height
					- systemInsets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Right
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width,
					height - systemInsets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are stored as a copy, and returning true consumes them so that the children
		// ignore them.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrim == null);
		// The redraw is posted for the next animation frame rather than run at once.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The drawable reports its invalidations to this view only while the view is attached; the
		// callback is cleared on detach.
		if (scrim != null) {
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

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
}
