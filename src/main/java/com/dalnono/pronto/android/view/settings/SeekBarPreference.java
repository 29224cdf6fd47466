/*
 * A preference row whose float value is set with a seek bar that always runs from 0 to 100. Range,
 * step and display format come from XML attributes in the android namespace and a custom one.
 * onProgressChanged maps progress to the real range, snaps it to the step, clamps it, offers it to
 * the change listener and persists it as a float. updateView maps the current value back to
 * progress.
 */
package com.dalnono.pronto.android.view.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.util.DebugLog;

/**
 * The class create a new uniquely decorated preference which looks like a
 * regular preference view but instead of one line or two lines label it
 * contains a seek bar which allows user to change some value.
 * 
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Namespace for min, interval and formatValue; it must match the xmlns used in the preference
	 * XML, or those attributes fall back to their defaults.
	 */
	private static final String DALNONO_SETTINGS_NS = "http://com.dalnono.pronto.android.view.settings";
	private SeekBar mSeekBar;
	private TextView mPrefValue;
	/**
	 * Kept in real units, not in seek bar progress.
	 */
	private float currentValue;
	/**
	 * Defaults apply until initPreferenceAttributes reads the XML.
	 */
	private float realMaxValue = 100;
	private float realMinValue= 0;
	private float realInterval = 1;
	private String formatValue;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreferenceAttributes(context , attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreferenceAttributes(context , attrs);
	}
	
	// Read attributes from the xml file.
	private void initPreferenceAttributes(Context context, AttributeSet attrs) {
		// defaultValue and max are read as integers, min and interval as floats; absent attributes
		// fall back to 6, 100, 0 and 1.
		currentValue = attrs.getAttributeIntValue(ANDROID_NS ,"defaultValue", 6);
		realMaxValue = attrs.getAttributeIntValue(ANDROID_NS ,"max", 100);
		realMinValue = attrs.getAttributeFloatValue(DALNONO_SETTINGS_NS ,"min", 0);
		realInterval = attrs.getAttributeFloatValue(DALNONO_SETTINGS_NS, "interval", 1);
		// Applied with String.format to a single float, so a custom format must take one float
		// argument.
		formatValue = attrs.getAttributeValue(DALNONO_SETTINGS_NS, "formatValue") != null ? attrs.getAttributeValue(DALNONO_SETTINGS_NS, "formatValue") : "%.2f"; 
	}
	
	@Override 
    protected View onCreateView(ViewGroup parent){
		RelativeLayout layout = null;
        try {
	         LayoutInflater mInflater = (LayoutInflater)
	         getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
	         layout = (RelativeLayout)mInflater.inflate(R.layout.seekbar_preference, parent, false);
			} catch(Exception e) {
			      DebugLog.err("Error creating seek bar preference", e);
		}
		// If inflation fails, layout is null, updateView's catch logs the resulting error and null
		// is returned.
		updateView(layout);
        return layout;
    }
	
    /** 
     * Update a SeekBarPreference view with our current state
     * @param view 
     **/
    protected void updateView(View view) {  	       	
        try {
            RelativeLayout layout = (RelativeLayout)view;
            mSeekBar = (SeekBar)view.findViewById(R.id.seekBarPref);
            mSeekBar.setOnSeekBarChangeListener(this);
            // Progress is a percentage of the real range; the step is applied in
            // onProgressChanged, not through the bar's max.
            mSeekBar.setMax(100);
            mPrefValue = (TextView)layout.findViewById(R.id.seekBarPrefValue);        
            mPrefValue.setText(String.format(formatValue, currentValue));
            // Example: min 0, max 10 and value 6 give progress 60.
            mSeekBar.setProgress(Math.round(100 * (currentValue - realMinValue)/ (realMaxValue - realMinValue)));
        } catch (Exception e) {
            DebugLog.err("Error updating seek bar preference", e);
        }
    }
    
	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Example with min 0, max 10, interval 0.5 and progress 37: the real value is 3.7, snapped
		// to 3.5, within range, and mapped back to progress 35.
		float newRealValue = realMinValue + (realMaxValue - realMinValue) * newValue / 100;
		newRealValue = Math.round(newRealValue / realInterval) * realInterval;
		if (newRealValue > realMaxValue)
			newRealValue = realMaxValue;
		else if (newRealValue < realMinValue)
			newRealValue = realMinValue;
		newValue =  Math.round(100 *(newRealValue - realMinValue) / (realMaxValue - realMinValue));
		
		// The listener receives the snapped progress as an Integer, not the real value. On
		// rejection the bar is put back at currentValue's position, which fires onProgressChanged
		// again.
		if (!callChangeListener(newValue)) {
			// Roll back to the current value if the change was rejected
			seek.setProgress( Math.round((currentValue - realMinValue) * 100 / (realMaxValue - realMinValue)));
		} else {
			currentValue = newRealValue;
			// Change current value
			mPrefValue.setText(String.format(formatValue, newRealValue));
			// Save current value
			persistFloat(newRealValue);
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The hierarchy is told to refresh only when the drag ends; every intermediate step was
		// already persisted in onProgressChanged.
		notifyChanged();
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
	     if (restore) {
	         try {
	             // The XML default held in currentValue is used only when nothing is persisted; on
	             // failure that default is kept.
	             currentValue = getPersistedFloat(currentValue);
	         } catch (Exception e) {
	             DebugLog.err("Error onSetInitialValue", e);
	         }
	     } else {
	         persistFloat((Float) defaultValue);
	         this.currentValue = (Float) defaultValue;
	     }
	 }
}
