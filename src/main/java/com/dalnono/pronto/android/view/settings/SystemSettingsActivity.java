package com.dalnono.pronto.android.view.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;

/** The settings the code reads: AECM mode, STUN, sound volume, DTMF method, dialer integration, pseudo PSTN number. */
public class SystemSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.system_settings);
		setContentView(R.layout.system_settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	// Values read at their use (STUN, DTMF, dialer, PSTN number) need nothing here.
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("prefs_aecm_mode".equals(key)) {
			Core.setAECMMode();
		}
		else if (AppSettings.KEY_SOUND_VOLUME.equals(key)) {
			AppSettings.applyPluginSoundVolume();
		}
	}
}
