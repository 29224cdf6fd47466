/*
 * Shows a splash screen with a looping animation and the app's version, then hands off to the next
 * screen. On each resume it checks whether Core is connected to the server and starts the main
 * screen if so, or the login screen otherwise. It copies the current intent's extras onto the new
 * intent and then finishes itself. Its options menu can send a crash report.
 */
package com.dalnono.pronto.android.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.ximss.Session;

public class SplashActivity extends BaseActivity {
	
	public static final String EXTRA_FORWARD_CALL = "callTo"; 
	
	private boolean mCanceled;
	private boolean mPaused;
	private AnimationDrawable animator;
	
	public SplashActivity() {
		mCanceled = false;
		mPaused = true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Logs the app, package and protocol library versions before the layout is set up.
		printAppVersion();
		DebugLog.info("Splash create:" + getIntent().toString());
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The background of the splash_animation view must be an AnimationDrawable, or this cast
        // throws.
        animator = (AnimationDrawable) findViewById(R.id.splash_animation).getBackground();
        // Makes the animation loop until onPause stops it.
        animator.setOneShot(false);
        
        // Shows the version as "versionName (versionCode)", for example "2.1 (37)". Any failure is
        // only printed, so the splash still appears.
        try {
			((TextView) findViewById(R.id.version_number)).setText(String.format("%s (%s)", getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName, getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));
		} catch (Throwable err){
			err.printStackTrace();
		}
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCanceled = true;
	}	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that startApp forwards the newest intent's extras rather
		// than those of the intent that created the activity.
		setIntent(intent);
		DebugLog.info("Splash: onNewIntent:" + (intent == null ?null: intent.toString()));
	}
	@Override
	protected void onProntoServiceConnected() {
		
	}
	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		// The "logging in" label is shown only while there is no server connection.
		findViewById(R.id.logging_in_label).setVisibility(Core.isConnectedToServer() ? View.GONE : View.VISIBLE);
		animator.start();
		this.startApp();
	}
	@Override
	protected void onPause() {
		super.onPause();
		animator.stop();
    	mPaused = true;
	}

	@Override
	public void onClick(View v) {
		
	}
	public void startApp() {
		DebugLog.info("SPLASH: startApp. intent shortcut=" + getIntent().getStringExtra(MainActivity.Extra.jumpTo));
		// All extras are copied, including the jumpTo shortcut that was logged above.
		this.startActivity(new Intent(this, Core.isConnectedToServer()?MainActivity.class:LoginActivity.class).putExtras(getIntent()));
		// Finishing removes the splash from the back stack, so Back does not return to it.
		finish();
		DebugLog.info("SPLASH: ended");
	}
	
	private void printAppVersion() {
		String applicationName = "";
		String versionName= null;
		String packageName= null;
		String protoVersion= "";
		applicationName = getString(R.string.applicationName);
		protoVersion = Session.getVersion();
		boolean isProtoAwareOfXMLNamespaces = false;

		// On failure the version, package and namespace values keep their defaults, and the log
		// line is still written.
		try{
			ComponentName comp = new ComponentName(this, getClass());
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
			packageName = pinfo.packageName;
			isProtoAwareOfXMLNamespaces = Session.isXMLNamespaceAware();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i("AndroidApplicationDeveloper", 
				"Starting Application " + applicationName + 
				" v." + versionName + "(" + packageName + ")" +
				" XIMSSLib v." + protoVersion + "(" + (isProtoAwareOfXMLNamespaces ? "with": "no") + " namespaces)");
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_screen_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case R.id.loginMenuReport:
			try {
				// Errors while sending the report are only printed, and the item still counts as
				// handled.
				DebugLog.sendCrashReport(this, false, null);
			} catch (Throwable err) {
				err.printStackTrace();
			}
			break;
        default:
        	// Returning false for other items lets the default menu handling proceed.
        	result = false;
        	break;
        }
        return result;
    }
}
