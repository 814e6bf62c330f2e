/*
 * Preference shown as a line of note text using the text_field layout. On binding, the preference
 * title is written into the layout's R.id.field view in small, italic, start-aligned type. The
 * layout must contain that id, or the cast view is null when used.
 */
package com.sybetra.development.calendarsnooze;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TextField extends Preference {

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.text_field);
    }

    public TextField(Context context) {
        super(context);
        setLayoutResource(R.layout.text_field);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView field = (TextView)holder.findViewById(R.id.field);
        field.setText(getTitle());

        // The single-argument setTextSize takes scaled pixels, so this is 12 sp.
        field.setTextSize(12);

        // go italic
        field.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

        field.setGravity(Gravity.START);
    }
}
