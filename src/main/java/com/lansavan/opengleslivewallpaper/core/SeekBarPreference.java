/*
 * Shows a seek bar in the preference's widget frame and stores its position as a float, one tenth
 * of the progress. A locked preference disables the bar. If a change is refused, either because
 * the preference is locked or because the change listener returns false, the bar snaps back to the
 * stored value. ActivityHooks.lockPreference installs such a refusing listener.
 */
package com.lansavan.opengleslivewallpaper.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * A seek bar that persists a float: progress / 10, up to android:max / 10. A locked one refuses
 * changes.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public final int max;
    public float value;
    public boolean locked;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android:max attribute, 100 when absent, which allows values from 0 to 10.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a float, 1 when it cannot be read.
        return a.getFloat(index, 1f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field value is the fallback for a missing persisted float.
        value = restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // notifyChanged makes the list bind the view again, so the bar picks up its new enabled
        // state.
        notifyChanged();
    }

    /**
     * Stores a new value unless the preference is locked or its listener refuses it.
     */
    public boolean setValue(float newValue) {
        if (locked || !callChangeListener(newValue)) {
            return false;
        }
        value = newValue;
        persistFloat(newValue);
        return true;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        frame.removeAllViews();
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        // The stored value times ten, so 1.5 sets the bar to 15.
        seekBar.setProgress(Math.round(value * 10));
        seekBar.setEnabled(!locked);
        seekBar.setOnSeekBarChangeListener(this);
        // The bar is 400 px wide and the frame is made visible, since the frame starts out hidden.
        frame.addView(seekBar, new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.setVisibility(View.VISIBLE);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user are stored, so setProgress below, which is not from the
        // user, cannot come back into setValue.
        if (fromUser && !setValue(progress / 10f)) {
            seekBar.setProgress(Math.round(value * 10));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
