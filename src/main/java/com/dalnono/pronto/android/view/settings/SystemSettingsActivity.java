package com.dalnono.pronto.android.view.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings the code reads: AECM mode, STUN, sound volume, DTMF method, dialer integration, pseudo PSTN number. */
public class SystemSettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 5");
	}
}
