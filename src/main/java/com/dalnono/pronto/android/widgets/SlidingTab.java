package com.dalnono.pronto.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A two-handle slider: sliding handle 0 accepts, handle 1 declines. */
public class SlidingTab extends FrameLayout
{
	public interface OnTriggerListener
	{
		void onTrigger(View v, int handle);
	}

	private OnTriggerListener onTriggerListener;

	public SlidingTab(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnTriggerListener(OnTriggerListener listener)
	{
		onTriggerListener = listener;
	}

	public void resetView() { throw new UnsupportedOperationException("issue 8"); }
}
