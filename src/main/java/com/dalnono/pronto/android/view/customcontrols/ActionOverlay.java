package com.dalnono.pronto.android.view.customcontrols;

import android.content.Context;
import android.widget.FrameLayout;

/** An overlay that offers a titled choice of actions and reports the chosen one. */
public class ActionOverlay extends FrameLayout
{
	public interface ActionResultListener
	{
		void actionConfirmed(int code);
		void actionCancelled();
	}

	private ActionResultListener resultListener;

	public ActionOverlay(Context context)
	{
		super(context);
	}

	public void setActionResultListener(ActionResultListener listener)
	{
		resultListener = listener;
	}

	public void showAction(int titleId, boolean cancelable, ActionItem... items) { throw new UnsupportedOperationException("issue 8"); }
}
