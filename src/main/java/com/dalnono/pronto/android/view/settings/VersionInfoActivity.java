/*
 * Shows version strings in a preference screen: the app's versionName and versionCode, the ximss
 * Session version and the media Plugin version. They are read again on each resume into the
 * summaries of preferences looked up by key. If the app or plugin version cannot be read,
 * "unknown" is shown instead.
 */
package com.dalnono.pronto.android.view.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalnono.media.Plugin;
import com.dalnono.media.PluginException;
import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.ximss.Session;

public class VersionInfoActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be added here before readInfo looks them up by key.
		addPreferencesFromResource(R.xml.version_info_settings);
		setContentView(R.layout.system_settings);
		initEvents();
	}

	private void initEvents() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		readInfo();		
	}

	void readInfo() {
		String data;
		try {
			// Example: versionName 2.1 and versionCode 21 give "2.1 (21)".
			data = String.format("%s (%s)", 
				getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
				getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		}	
		catch (Exception err) {
			DebugLog.err("failed to read app version", err);
			data = "unknown";
		}
		findPreference("vinfo_pronto").setSummary(data);
		
		findPreference("vinfo_ximss").setSummary(Session.getVersion());
		
		try {
			data = Plugin.getVersion();
		}
		catch (PluginException err) {
			DebugLog.err("failed to read Plugin version", err);
			data = "unknown";					
		}
		findPreference("vinfo_plugin").setSummary(data);
		
	}
}
