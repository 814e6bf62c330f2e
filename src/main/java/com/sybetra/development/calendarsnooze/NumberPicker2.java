/*
 * Holds an integer between mStart and mEnd, shows it in an EditText, and changes it through the
 * increment and decrement buttons, typed text, or a long press. A click first commits any typed
 * text, then steps by one through changeCurrent, which wraps around at the ends. Typed text is
 * mapped back to a value by getSelectedPos, matching against mDisplayedValues when that array is
 * set. Every accepted change records mPrevious, notifies the listener with the old and new values,
 * and redraws the text through updateView.
 */
package com.sybetra.development.calendarsnooze;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Formatter;

/**
 * A widget that enables the user to select a number from a predefined range.
 * The widget presents an input field and up and down buttons for selecting the
 * current value.
 */
public class NumberPicker2 extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener
{
	/**
	 * Called after every accepted change, from button steps and from validated typed text alike.
	 */
	public interface OnValueChangeListener {
		/**
		 * Called upon a change of the value.
		 *
		 * @param picker
		 *            The NumberPicker2 associated with this listener.
		 * @param oldVal
		 *            The previous value.
		 * @param newVal
		 *            The new value.
		 */
		void onValueChange(NumberPicker2 picker, int oldVal, int newVal);
	}
	/**
	 * The callback interface used to format the values that are displayed to
	 * the user. This is useful when the range of displayed numbers in the
	 * widget differs from the actual values.
	 */
	public interface ValueFormatter {
		/**
		 * Formats the value for display.
		 *
		 * @param value
		 *            The value to format.
		 * @return The formatted string.
		 */
		String format(int value);
	}
	
	private NumberPickerButton mIncrementButton;
	private NumberPickerButton mDecrementButton;
	private EditText mText;
	/**
	 * When set, entry i labels the value mStart + i, so it needs at least mEnd - mStart + 1
	 * entries.
	 */
	private String[] mDisplayedValues;
	protected int mStart;
	protected int mEnd;
	protected int mCurrent;
	protected int mPrevious;

	private OnValueChangeListener mListener;

	private ValueFormatter mFormatter;
	private static final char[] DIGIT_CHARACTERS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private Handler mHandler;
	private Runnable mRunnable;
	
	private long mSpeed;
	
	/**
	 * Set by onLongClick and cleared by stopIncrement and stopDecrement, telling the posted
	 * runnable which way to keep stepping.
	 */
	private boolean mIncrement;
	private boolean mDecrement;


	/**
	 * Keeps the buttons and text field in step with the container's enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIncrementButton.setEnabled(enabled);
		mDecrementButton.setEnabled(enabled);
		mText.setEnabled(enabled);
	}


	/**
	 * Set the listener to be notified on change of the current value.
	 *
	 * @param listener
	 *            The listener.
	 */
	public void setOnChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}


	/**
	 * Set the formatter to be used for formatting the current value.
	 * <p>
	 * Note: If you have provided alternative values for the values this
	 * formatter is never invoked.
	 * </p>
	 *
	 * @param formatter
	 *            The formatter object. If formatter is <code>null</code>,
	 *            {@link String#valueOf(int)} will be used.
	 */
	public void setFormatter(ValueFormatter formatter) {
		mFormatter = formatter;
	}


	/**
	 * Sets the current value of this NumberPicker2.
	 *
	 * @param current
	 *            The current value.
	 */
	public void setCurrent(int current) {
		// Neither wraps nor notifies the listener. With displayed values, current must lie in the
		// range, because updateView indexes by current - mStart.
		this.mCurrent = current;
		updateView();
	}
	
	public void setSpeed(long speed) {
		this.mSpeed = speed;
	}

	@Override
	public void onClick(View v) {
		// Committing typed text first makes a freshly typed number the base for the step.
		validateInput(mText);
		if (!mText.hasFocus())
			mText.requestFocus();

		// now perform the increment/decrement
		if (R.id.increment == v.getId()) {
			changeCurrent(mCurrent + 1);
		} else if (R.id.decrement == v.getId()) {
			changeCurrent(mCurrent - 1);
		}
	}

	private String formatNumber(int value) {
		return (mFormatter != null) ? mFormatter.format(value) : String.valueOf(value);
	}

	/**
	 * For example, with mStart 0 and mEnd 59, 60 becomes 0 and -1 becomes 59. The listener is
	 * notified before the text is redrawn.
	 */
	protected void changeCurrent(int current) {

		// Wrap around the values if we go past the start or end
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		mPrevious = mCurrent;
		mCurrent = current;
		notifyChange();
		updateView();
	}

	protected void notifyChange() {
		if (mListener != null) {
			mListener.onValueChange(this, mPrevious, mCurrent);
		}
	}

	protected void updateView() {
		/* If we don't have displayed values then use the
		 * current number else find the correct value in the
		 * displayed values for the current number.
		 */
		if (mDisplayedValues == null) {
			mText.setText(formatNumber(mCurrent));
		} else {
			// For example, mStart 1 and mCurrent 3 show mDisplayedValues[2].
			mText.setText(mDisplayedValues[mCurrent - mStart]);
		}
		
		// Puts the caret at the end of the new text.
		mText.setSelection(mText.getText().length());			
	}



	private void validateCurrentView(CharSequence str) {
		// Out-of-range values are dropped, and updateView restores the text from mCurrent. The
		// listener fires only when the value actually changes.
		int val = getSelectedPos(str.toString());
		if ((val >= mStart) && (val <= mEnd)) {
			if (mCurrent != val) {
				mPrevious = mCurrent;
				mCurrent = val;
				notifyChange();
			}
		}
		updateView();
	}

	protected NumberPicker2() {
		super(null);
	}

	public void onFocusChange(View v, boolean hasFocus) {

		/*
		 * When focus is lost check that the text field has valid values.
		 */
		if (!hasFocus) {
			validateInput(v);
		}
	}

	private void validateInput(View v) {
		String str = String.valueOf(((TextView) v).getText());
		// Empty text is not accepted, so the field just shows mCurrent again.
		if ("".equals(str)) {
			// Restore to the old value as we don't allow empty values
			updateView();
		} else {
			// Check the new value and ensure it's in range
			validateCurrentView(str);
		}
	}

	public boolean onLongClick(View v) {
		/*
		 * The text view may still have focus so clear it's focus which will
		 * trigger the on focus changed and any typed values to be pulled.
		 */
		mText.clearFocus();
		if (R.id.increment == v.getId()) {
			mIncrement = true;
			mHandler.post(mRunnable);
		} else if (R.id.decrement == v.getId()) {
			mDecrement = true;
			mHandler.post(mRunnable);
		}
		// Returning true consumes the long press, so onClick does not also step the value.
		return true;
	}


	public void stopIncrement() {
		mIncrement = false;
	}


	public void stopDecrement() {
		mDecrement = false;
	}

	/**
	 * With displayed values, the first entry whose lowercase form starts with the lowercased input
	 * wins. For example, f against Jan, Feb and so on with mStart 1 gives 2. Failing that, a typed
	 * number is returned unchecked, and anything else gives mStart. Without displayed values,
	 * non-numeric text throws NumberFormatException.
	 */
	private int getSelectedPos(String in) {
		if (mDisplayedValues == null) {
			return Integer.parseInt(in);
		} else {
			for (int i = 0; i < mDisplayedValues.length; i++) {

				/* Don't force the user to type in jan when ja will do */
				in = in.toLowerCase();
				if (mDisplayedValues[i].toLowerCase().startsWith(in)) {
					return mStart + i;
				}
			}

			/*
			 * The user might have typed in a number into the month field i.e.
			 * 10 instead of OCT so support that too.
			 */
			try {

				return Integer.parseInt(in);
			} catch (NumberFormatException e) {

			}
		}
		return mStart;
	}

	/**
	 * Parses the shown text rather than mCurrent, so it reflects unvalidated typing and throws
	 * when a label is shown. Formatted text such as 07 parses back to 7.
	 */
	public int getCurrent() {
		return Integer.parseInt(mText.getText().toString());
	}

	/**
	 * Pads to two digits, so 5 gives 05 and 123 stays 123. It reuses one builder and argument
	 * array across calls, so only one thread may use it at a time.
	 */
	public static final ValueFormatter TWO_DIGIT_FORMATTER = new ValueFormatter() {
		final StringBuilder mBuilder = new StringBuilder();
		final java.util.Formatter mFmt = new Formatter(mBuilder);
		final Object[] mArgs = new Object[1];
		public String format(int value) {
			mArgs[0] = value;
			mBuilder.delete(0, mBuilder.length());
			mFmt.format("%02d", mArgs);
			return mFmt.toString();
		}
	};


}
