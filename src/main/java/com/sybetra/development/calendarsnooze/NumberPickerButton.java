/*
 * Image button that tells its attached NumberPicker2 when a press ends, so the picker stops its
 * repeating step. A release comes from a touch or trackball ACTION_UP or ACTION_CANCEL, or from
 * key-up of DPAD_CENTER or ENTER. The view id decides the call: R.id.increment stops incrementing
 * and R.id.decrement stops decrementing. setNumberPicker must be called before a release on either
 * id, or numberPicker is null when dereferenced.
 */
package com.sybetra.development.calendarsnooze;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton {
	private NumberPicker2 numberPicker;

	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerButton(Context context) {
		super(context);
	}
	
	public void setNumberPicker(NumberPicker2 picker) {
		numberPicker = picker;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleMotion(event);
		// The event still goes to the base class, so normal press and click handling are kept.
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		handleMotion(event);
		return super.onTrackballEvent(event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			dispatchPickerAction();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void handleMotion(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			dispatchPickerAction();
	}
	
	// tells the picker that the button was released
	private void dispatchPickerAction() {
		// Buttons with any other id ignore releases.
		if(R.id.increment == this.getId())
			this.numberPicker.stopIncrement();
		else if(R.id.decrement == this.getId())
			this.numberPicker.stopDecrement();
	}
}
