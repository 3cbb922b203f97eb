package com.galveto.yellow.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Stores the time as an "hour:minute" string with no zero padding. Picking 9:05 stores "9:5",
 * which parses back correctly.
 */
public class TimePreference extends DialogPreference {

	/**
	 * The default value of the hour
	 */
	private String hour = "10" ;
	/**
	 * The default value of the minute
	 */
	private String minute = "00" ;
	/**
	 * The time picker used to select the time
	 */
	private TimePicker timePicker = null ;
	/**
	 *	Creates a Preference that allows the user to select a time
	 */
	public TimePreference (Context context, AttributeSet attrs) {
	 
		super(context, attrs) ;
		
		// Set the text of the buttons
		setPositiveButtonText("Set") ;
		
		setNegativeButtonText("Cancel") ;
		
	}
	/**
	 * Gets the hour from the String formatted as HH:MM
	 * @param time		The text with the time in it
	 * @return			The hour	
	 */
	public static String extractHour(String time) {
		
		// time must be non-null. Without a colon, extractMinute() throws
		// ArrayIndexOutOfBoundsException.
		return time.split(":")[0] ;
		
	}
	
	/**
	 * Gets the minute from the String formatted as HH:MM
	 * @param time		The text with the time in it
	 * @return			The minute
	 */
	public static String extractMinute(String time) {
		
		return time.split(":")[1] ;
		
	}
	
	@Override
	/*
	 *	Initializes the Time Picker
	 */
	protected void onBindDialogView(View v) {
		
		super.onBindDialogView(v) ;

		// onCreateDialogView() has already created timePicker by this point.
		timePicker.setCurrentHour(Integer.parseInt(hour)) ;
		
		timePicker.setCurrentMinute(Integer.parseInt(minute)) ;
		
	}
	 
	@Override
	/*
	 * Creates the Time Picker view
	 */
	protected View onCreateDialogView() {
	 
		timePicker = new TimePicker(getContext()) ;
		
		return(timePicker) ;
		
	}
	 
	@Override
	/*
	 * 	What to do when the Dialog is Closed
	 */
	protected void onDialogClosed(boolean positiveResult) {
		
    	super.onDialogClosed(positiveResult);
	 
	    if(positiveResult) {
	    	
	    	// Hour is 0–23 as returned by TimePicker, and both values are unpadded.
	    	hour = String.valueOf(timePicker.getCurrentHour()) ;
	    	
	    	minute = String.valueOf(timePicker.getCurrentMinute()) ;
	    	
	    	String time = hour + ":" + minute ;
	    	
			// hour and minute are already updated even when the listener rejects the value and
			// nothing is persisted.
			if (callChangeListener(time)) {
				
				persistString(time) ;
				
		    }
	    }
	 
	}
	 
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		
		return(a.getString(index)) ;
		
	}
	 
	@Override
	/*
	 *	Sets the initial value - either the persisted time or the default time
	 */
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		String time = null ;
	 
		if (restoreValue) {
			
			if (defaultValue==null) {
				
				// This fallback matches the field defaults "10" and "00".
				time = getPersistedString("10:00");
				
			}
			else {
				
				time = getPersistedString(defaultValue.toString()) ;
				
			}
		}
		else {
			
			// Without a persisted value to restore, a default value must be given, or this throws
			// NullPointerException.
			time = defaultValue.toString() ;
			
		}
	 
	hour = extractHour(time) ;
	minute = extractMinute(time) ;
		
	}
}
