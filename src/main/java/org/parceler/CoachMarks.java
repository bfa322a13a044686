/*
 * Shows queued hints one at a time on a dark overlay added to the window's decor view, each with a
 * light box over the view it points at; a tap on the overlay replaces it with the next hint. When
 * the queue runs out the preference is saved and the activity, which must be a
 * BrowserBaseActivity, is told. create() returns null once the preference is set, so the hints
 * appear only until they have all been shown once.
 */
package org.parceler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.activity.BrowserBaseActivity;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Coach marks: hints over the screen, one after the other, each pointing at a view; a tap shows
 * the next one. They are shown on the app's first start only.
 */
public class CoachMarks {
    private static final String PREF_SHOWN = "coachmarks_shown";

    private final Activity activity;
    /**
     * Each entry holds the target view, or null, and the hint text.
     */
    private final Queue<Object[]> marks = new ArrayDeque<>();
    private FrameLayout overlay;

    private CoachMarks(Activity activity) {
        this.activity = activity;
    }

    /** @return the coach marks, or null when they were shown before */
    public static CoachMarks create(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Callers must handle null here.
        if (prefs.getBoolean(PREF_SHOWN, false))
            return null;
        return new CoachMarks(activity);
    }

    /**
     * Adds a mark
     *
     * @param view the view that it points at, or null for none
     */
    public void add(View view, String text) {
        marks.add(new Object[]{view, text});
        // The first mark is shown at once; later ones wait in the queue until taps reach them.
        if (overlay == null)
            showNext();
    }

    private void showNext() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (overlay != null)
            root.removeView(overlay);
        Object[] mark = marks.poll();
        // The queue is empty: the flag is saved so create() returns null next time, and the
        // activity is told.
        if (mark == null) {
            overlay = null;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_SHOWN, true).apply();
            ((BrowserBaseActivity) activity).onCoachMarksDone();
            return;
        }
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xB0000000);
        // Clickable, so taps go to the overlay and not to the views below.
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        View target = (View) mark[0];
        if (target != null) {
            Rect rect = new Rect();
            // Window coordinates, which match the overlay's because it fills the decor view; the
            // margins place the highlight over the target.
            target.getGlobalVisibleRect(rect);
            View highlight = new View(activity);
            highlight.setBackgroundColor(0x60FFFFFF);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            overlay.addView(highlight, params);
        }
        TextView text = new TextView(activity);
        // The hint text and the label of the tap prompt fill the string's two placeholders.
        text.setText(activity.getString(R.string.coachmark_text, mark[1], activity.getString(R.string.coachmark_next)));
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        overlay.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
