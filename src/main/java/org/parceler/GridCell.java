package org.parceler;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A cell of the browser's grid: the thumbnail, a badge for videos and music, the title and a
 * subtitle (the source of a folder, the date of a media item). Without a thumbnail the cell shows
 * a plain colour for its kind.
 */
public class GridCell extends FrameLayout {
    /** Colours of the text background, the title and the subtitle, from the theme */
    public static int textBackgroundColor, titleColor, subtitleColor;

    private static final int FOLDER_COLOR = 0xFF8D6E63, IMAGE_COLOR = 0xFF546E7A, VIDEO_COLOR = 0xFF6A1B9A, AUDIO_COLOR = 0xFF00796B;

    private final ImageView image;
    private final ImageView badge;
    private final TextView title;
    private final TextView subtitle;

    public GridCell(Context context) {
        super(context);
        setFocusable(true);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badge = new ImageView(context);
        int size = (int) (context.getResources().getDisplayMetrics().density * 24);
        addView(badge, new LayoutParams(size * 2, size, Gravity.TOP | Gravity.END));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setBackgroundColor(textBackgroundColor);
        title = new TextView(context);
        title.setTextColor(titleColor);
        title.setSingleLine();
        subtitle = new TextView(context);
        subtitle.setTextColor(subtitleColor);
        subtitle.setSingleLine();
        subtitle.setTextSize(11);
        text.addView(title);
        text.addView(subtitle);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Shows the item, with the colour of its kind until the thumbnail comes */
    public void bind(MediaItem item) {
        title.setText(item.title);
        subtitle.setText(item.isFolder() ? item.source.getName(getContext()) : DateFormat.getDateFormat(getContext()).format(item.timestamp));
        image.setImageDrawable(null);
        image.setBackgroundColor(item.isFolder() ? FOLDER_COLOR : item.hasAnyType(2 | 32) ? VIDEO_COLOR : item.hasAnyType(4) ? AUDIO_COLOR : IMAGE_COLOR);
        badge.setImageDrawable(item.hasAnyType(2 | 32) ? new Badge("VIDEO", false) : item.hasAnyType(4) ? new Badge("MUSIC", false) : null);
    }

    /** Shows the thumbnail, or the colour of the kind for null */
    public void setThumbnail(Bitmap thumbnail) {
        image.setImageBitmap(thumbnail);
    }

    /** Square cells */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
