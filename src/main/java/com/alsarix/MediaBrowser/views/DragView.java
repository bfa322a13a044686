package com.alsarix.MediaBrowser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.parceler.MediaItem;

/**
 * The layer over the screen that carries a dragged item to a drop target
 */
public class DragView extends FrameLayout {
    public static final int DROP_NONE = 0;
    public static final int DROP_COPY = 1;
    public static final int DEFAULT_DROP_EFFECT = DROP_NONE;

    /** A view that takes dropped items */
    public interface DropTarget {
        int getDropEffect(View draggedView, MediaItem item);

        boolean acceptDrop(View draggedView, MediaItem item);
    }

    private MediaItem item;
    private View source;
    /** The picture of the dragged view, under the finger */
    private ImageView picture;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return whether touches go to the drag rather than to the views below */
    public boolean consumeTouch() {
        return isDragging();
    }

    public boolean isDragging() {
        return item != null;
    }

    /**
     * Starts dragging an item from the source view; the image follows the finger
     *
     * @param image the view whose look is dragged
     */
    public void startDrag(Activity activity, View source, MediaItem item, View image, int x, int y, boolean move, Object data) {
        this.item = item;
        this.source = source;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, image.getWidth()), Math.max(1, image.getHeight()), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        picture = new ImageView(getContext());
        picture.setImageBitmap(bitmap);
        picture.setAlpha(0.7f);
        addView(picture, bitmap.getWidth(), bitmap.getHeight());
        moveTo(x, y);
    }

    private void moveTo(float x, float y) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        picture.setX(x - location[0] - picture.getLayoutParams().width / 2f);
        picture.setY(y - location[1] - picture.getLayoutParams().height / 2f);
    }

    /** Hands the item to the drop target under the finger when it is lifted */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (item == null)
            return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE)
            moveTo(event.getRawX(), event.getRawY());
        if (action == MotionEvent.ACTION_UP) {
            DropTarget target = targetAt(getRootView(), (int) event.getRawX(), (int) event.getRawY());
            if (target != null && target.getDropEffect(source, item) != DROP_NONE)
                target.acceptDrop(source, item);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            item = null;
            source = null;
            removeView(picture);
            picture = null;
        }
        return true;
    }

    private static DropTarget targetAt(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (view.getVisibility() != VISIBLE || x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight())
            return null;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                DropTarget target = targetAt(group.getChildAt(i), x, y);
                if (target != null)
                    return target;
            }
        }
        return view instanceof DropTarget ? (DropTarget) view : null;
    }
}
