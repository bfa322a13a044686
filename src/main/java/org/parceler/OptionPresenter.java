package org.parceler;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An option of the leanback browser (a string id): its title on a box that lights up when it is selected
 */
public class OptionPresenter extends androidx.leanback.widget.Presenter {
    /** Colours of the text, the box and the selected box, from the theme */
    public static int textColor, boxColor, selectedBoxColor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        int size = (int) (parent.getResources().getDisplayMetrics().density * 160);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size * 3 / 4));
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setTextColor(textColor);
        view.setBackgroundColor(boxColor);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundColor(hasFocus ? selectedBoxColor : boxColor);
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText((Integer) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
