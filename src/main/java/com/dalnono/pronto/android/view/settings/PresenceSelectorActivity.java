/*
 * Lets the user pick their own presence from five buttons and marks the one currently in effect.
 * onCreate saves each button's layout background and gives every button a plain white selector
 * instead. updateButtonsStatus, run on every resume and after a click, hands the saved background
 * back only to the button whose id matches Presence.getUserPresence(), so that button stands out.
 * Clicking a state button stores it through Presence.setUserPresence and closes the screen.
 */
package com.dalnono.pronto.android.view.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/**
 * The activity shows list of available presence states. Also makes available the
 * changes of presence.
 * 
 */
public class PresenceSelectorActivity extends BaseCallAwareActivity {

	/**
	 * Parallel to presenceIds: index i of both arrays describes the same button, so the two must
	 * keep the same order and length.
	 */
	static final int[] buttonResIds = { R.id.presence_set_online, R.id.presence_set_away, R.id.presence_set_be_back, R.id.presence_set_busy, R.id.presence_set_offline };
	static final String[] presenceIds = { "online", "away", "be-back", "busy", "offline" };

	/**
	 * Layout backgrounds indexed like buttonResIds, kept so the selected button can get its own
	 * background back.
	 */
	Drawable backgrounds[] = new Drawable[buttonResIds.length];
	/**
	 * -1 means no button is highlighted, which is also the result when the current presence
	 * matches no id.
	 */
	private int selectedIndex = -1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.presence_selector);

		setOnClickListeners(new int[] { R.id.presence_back_button });
		setOnClickListeners(buttonResIds);
		for (int i = 0; i < backgrounds.length; i++) {
			View theButton = findViewById(buttonResIds[i]);
			backgrounds[i] = theButton.getBackground();
			theButton.setBackgroundResource(R.drawable.button_white_background_selector);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateButtonsStatus();
	}

	@Override
	public void onProntoServiceConnected() {
	}

	private void updateButtonsStatus() {
		String currentPresence = Presence.getUserPresence();
		int newIndex = presenceIds.length;
		// Scans from the end and stops at the matching index, or falls through to -1: presence
		// "away" gives 1, while null or an unknown string gives -1.
		while ((--newIndex >= 0) && !presenceIds[newIndex].equals(currentPresence))
			;
		// If the selected button has changed.
		if (newIndex != selectedIndex) {
			// Change ex selected button.
			if (selectedIndex >= 0) 
				findViewById(buttonResIds[selectedIndex]).setBackgroundResource(R.drawable.button_white_background_selector);
			selectedIndex = newIndex;
			// Change new selected button.
			if (selectedIndex >= 0) 
				findViewById(buttonResIds[selectedIndex]).setBackgroundDrawable(backgrounds[selectedIndex]);
		}
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
	}	

	@Override
	public void onClick(View v) {

		// The bound is backgrounds.length, which equals buttonResIds.length by construction.
		for (int i = 0; i < backgrounds.length; i++) {
			if (buttonResIds[i] == v.getId()) {
				Presence.setUserPresence(presenceIds[i]);
				updateButtonsStatus();
				finish();
				return;
			}
		}
		switch (v.getId()) {
		case R.id.presence_back_button:
			finish();
			break;
		}
	}

}
