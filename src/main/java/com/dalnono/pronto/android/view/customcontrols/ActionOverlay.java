/*
 * Shows a dimmed full-screen layer over an activity with a title and one button per ActionItem,
 * and reports the tapped item's code, or a cancellation, to the listener; the layer is added to
 * the activity content once and then reused by hiding and refilling it.
 */
package com.dalnono.pronto.android.view.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnono.pronto.android.R;

/** An overlay that offers a titled choice of actions and reports the chosen one. */
public class ActionOverlay extends FrameLayout
{
	public interface ActionResultListener
	{
		void actionConfirmed(int code);
		void actionCancelled();
	}

	private ActionResultListener resultListener;
	private boolean cancelable;

	public ActionOverlay(Context context)
	{
		super(context);
		// The 0x99 alpha dims the screen below without hiding it.
		setBackgroundColor(0x99000000);
		setVisibility(GONE);
		// a touch beside the choices cancels, when cancelable
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (cancelable) close(0, false);
			}
		});
	}

	public void setActionResultListener(ActionResultListener listener)
	{
		resultListener = listener;
	}

	/** Shows the title and the items (and a cancel button when cancelable) over the activity. */
	public void showAction(int titleId, boolean cancelable, ActionItem... items)
	{
		this.cancelable = cancelable;
		// Removing the earlier views detaches the previous items, so the same ActionItem instances
		// can be added again, since a view that still has a parent cannot be.
		removeAllViews();
		LinearLayout box = new LinearLayout(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(getContext());
		title.setText(titleId);
		title.setPadding(16, 16, 16, 16);
		box.addView(title);
		for (final ActionItem item : items)
		{
			item.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					close(item.code, true);
				}
			});
			box.addView(item);
		}
		if (cancelable)
		{
			Button cancel = new Button(getContext());
			cancel.setText(R.string.buttonCancel);
			cancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Cancel reports code 0 with no confirmation, the same as a touch beside the
					// choices.
					close(0, false);
				}
			});
			box.addView(cancel);
		}
		addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The context must be an Activity; the parent check keeps later calls from adding the
		// overlay twice.
		if (getParent() == null)
			((Activity) getContext()).addContentView(this,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(VISIBLE);
	}

	private void close(int code, boolean confirmed)
	{
		// The overlay is hidden and emptied before the listener runs, so the listener may call
		// showAction again at once.
		setVisibility(GONE);
		removeAllViews();
		if (resultListener == null) return;
		if (confirmed)
			resultListener.actionConfirmed(code);
		else
			resultListener.actionCancelled();
	}
}
