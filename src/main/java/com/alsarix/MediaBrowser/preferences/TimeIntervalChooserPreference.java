/*
 * Shows a preference whose seek bar moves along a cube-root scale, so small steps give fine
 * control at short intervals and coarse control at long ones. Progress p maps to the stored
 * interval (p + minValue)³. The interval is persisted as a decimal string, formatted into the
 * value label, and converted back with a cube root when the view is bound. Enabled state follows
 * both setEnabled and dependency changes.
 */
package com.alsarix.MediaBrowser.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;

import org.parceler.Utils;

public class TimeIntervalChooserPreference
    extends Preference implements SeekBar.OnSeekBarChangeListener
{
    private final String className = this.getClass().getName();
    private int maxValue = 100;
    private int minValue = 0;
    /**
     * Holds the cubed value, which is the one persisted and displayed, not the seek bar position.
     */
    private int interval;
    private SeekBar seekBar;
    private TextView valueView;

    public TimeIntervalChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyAttributes(context, attrs);
        }

    public TimeIntervalChooserPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        maxValue = attrs.getAttributeIntValue(
            "http://schemas.android.com/apk/res/android",
            "max", 100);
        // The limit is kept as a truncated cube root; a max of 100 gives 4, so the largest
        // interval becomes 64.
        maxValue = (int)Math.cbrt(maxValue);
        minValue = attrs.getAttributeIntValue(
            "http://robobunny.com",
            "min", 0);
        // The min attribute lives in its own XML namespace and is cube-rooted the same way; 27
        // becomes 3.
        minValue = (int)Math.cbrt(minValue);

        seekBar = new SeekBar(context, attrs);
        // Progress 0 stands for minValue. With min 0 and max 100, progress runs 0 to 4.
        seekBar.setMax(maxValue - minValue);
        seekBar.setKeyProgressIncrement(1);
        seekBar.setOnSeekBarChangeListener(this);

        // The widget layout must provide the seekBarPrefBarContainer and seekBarPrefValue ids used
        // below.
        setWidgetLayoutResource(R.layout.pref_time_interval_chooser);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // move our seekbar to the new view we've been given
        try {
            // The same SeekBar instance is reused each time a row view is bound. A view can have
            // only one parent, so it is detached from the old row before being added to the new
            // one.
            ViewParent oldContainer = seekBar.getParent();
            ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);

            if (oldContainer != newContainer) {
                // remove the seekbar from the old view
                if (oldContainer != null) {
                    ((ViewGroup)oldContainer).removeView(seekBar);
                }

                // remove the existing seekbar (there may not be one) and add ours
                newContainer.removeAllViews();
                newContainer.addView(seekBar, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        catch(Exception ex) {
            "Error binding view: ".concat(ex.toString());
        }

        // if dependency is false from the beginning, disable the seek bar
        if (view != null && !view.isEnabled()) {
            seekBar.setEnabled(false);
        }

        // set the text value
        try {
            valueView.setText(Utils.formatDuration(interval, true));
            valueView.setMinimumWidth(30);

            // The text and progress are rebuilt from interval. An interval of 27 with min 0 gives
            // progress 3. The catch covers valueView still being null.
            seekBar.setProgress((int)Math.cbrt(interval) - minValue);
        }
        catch(Exception e) {
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        ((LinearLayout)layout).setOrientation(LinearLayout.VERTICAL);

        valueView = (TextView)layout.findViewById(R.id.seekBarPrefValue);
        return layout;
        }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);

        // disable/enable the seek bar depending on if it's dependent or not
        if (seekBar != null) {
            // The seek bar can be null if a dependency callback arrives before applyAttributes has
            // run.
            seekBar.setEnabled(!disableDependent);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An attribute with no value yields 50. That is not a cube, so binding shows progress 3
        // (cube root 3.68 truncated) while 50 stays stored.
        return a.getInt(index, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Progress is shifted back into cube-root units and clamped to the min..max range.
        value += minValue;
        if (value > maxValue)
            value = maxValue;
        else if (value < minValue)
            value = minValue;

        // change rejected, revert to the previous value
        if (!callChangeListener(value)) {
            // Rejection restores the progress derived from the last accepted interval.
            seek.setProgress((int)Math.cbrt(interval) - minValue);
            return;
            }

        // change accepted, store it
        interval = value * value * value;
        valueView.setText(Utils.formatDuration(interval, true));
        // Stored as a string so that onSetInitialValue can parse it with Integer.parseInt.
        persistString(String.valueOf(interval));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            try {
                // A persisted string that fails to parse is logged, and the default path below
                // takes over.
                interval = Integer.parseInt(getPersistedString(String.valueOf(interval)));
                return;
                }
            catch (Exception e) {
                MediaBrowserApp.logException(e);
                }
            }

        // no persisted value could be restored, fall back to the default
        int temp = 0;

        try {
            // A default that is not an Integer leaves temp at 0, and 0 is what gets persisted.
            temp = (Integer)defaultValue;
            }
        catch(Exception ex) {
            "Invalid default value: ".concat(String.valueOf(defaultValue));
            }

        persistString(String.valueOf(temp));
        interval = temp;
        }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Listeners are notified once, when the drag ends, rather than on every progress step.
        notifyChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }
}
