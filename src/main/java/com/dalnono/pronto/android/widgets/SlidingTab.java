/*
 * Draws two labelled handles at the left and right edges of a frame and turns a sideways drag of
 * one of them into a callback carrying that handle's index. ACTION_DOWN picks the handle under the
 * finger, and moves shift it toward the other side only. On release the listener fires if the
 * handle travelled more than half the width; otherwise, or on cancel, resetView puts both handles
 * back. After a trigger the handle stays where it was let go until resetView is called.
 */
package com.dalnono.pronto.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnono.pronto.android.R;

/** A two-handle slider: sliding handle 0 accepts, handle 1 declines. */
public class SlidingTab extends FrameLayout
{
	public interface OnTriggerListener
	{
		void onTrigger(View v, int handle);
	}

	private OnTriggerListener onTriggerListener;
	/**
	 * Index 0 is the left handle and index 1 the right one, and this index is what onTrigger
	 * receives.
	 */
	private final TextView[] handles = new TextView[2];
	/**
	 * -1 while no handle is being dragged.
	 */
	private int dragged = -1;
	/**
	 * The x position of ACTION_DOWN, kept to measure how far the finger has moved.
	 */
	private float downX;

	public SlidingTab(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		int[] texts = { R.string.callAcceptButton, R.string.callDeclineButton };
		int[] colors = { R.color.callActive, R.color.callIncoming };
		for (int i = 0; i < 2; i++)
		{
			handles[i] = new TextView(context);
			handles[i].setText(texts[i]);
			handles[i].setTextColor(Color.WHITE);
			handles[i].setBackgroundColor(getResources().getColor(colors[i]));
			handles[i].setPadding(32, 24, 32, 24);
			// Gravity pins the first handle to the left and the second to the right, both centred
			// vertically.
			addView(handles[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					(i == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
		}
	}

	public void setOnTriggerListener(OnTriggerListener listener)
	{
		onTriggerListener = listener;
	}

	/** A handle follows the finger; let go past the middle of the slider, it triggers. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Where the handles overlap, the later index wins. Returning false when no handle
				// was hit means this view gets no further events of the gesture.
				dragged = -1;
				for (int i = 0; i < 2; i++)
					if (x >= handles[i].getLeft() && x < handles[i].getRight()) dragged = i;
				downX = x;
				return dragged >= 0;
			case MotionEvent.ACTION_MOVE:
				if (dragged >= 0)
				{
					float dx = x - downX;
					// Each handle moves only toward the middle. With downX 10 and the finger at 4,
					// dx is -6, so the left handle stays at 0 while the right one would move 6
					// pixels left.
					handles[dragged].setTranslationX(dragged == 0 ? Math.max(dx, 0) : Math.min(dx, 0));
				}
				return true;
			case MotionEvent.ACTION_UP:
				int handle = dragged;
				// The distance is measured in the dragged handle's direction. With no handle
				// dragged, the handle check below ignores this value.
				float far = (handle == 0) ? x - downX : downX - x;
				// getWidth() / 2 is integer division, so on a 601 pixel slider the handle must
				// travel more than 300 pixels.
				if (handle >= 0 && far > getWidth() / 2 && onTriggerListener != null)
					onTriggerListener.onTrigger(this, handle);
				else
					resetView();
				return true;
			case MotionEvent.ACTION_CANCEL:
				resetView();
				return true;
		}
		// Other actions fall through to FrameLayout's handling.
		return super.onTouchEvent(event);
	}

	public void resetView()
	{
		dragged = -1;
		for (TextView handle : handles)
			handle.setTranslationX(0);
	}
}
