package com.dalnono.pronto.android.view.customcontrols;

import android.content.Context;
import android.widget.Button;

/** One action of an ActionOverlay: its code and text. */
public class ActionItem extends Button
{
	final int code;

	public ActionItem(Context context, int code, int textId)
	{
		super(context);
		this.code = code;
		setText(textId);
	}
}
