/*
 * Makes a RecyclerView usable as a DragView drop target by forwarding the drop-effect and accept
 * questions to an optional DropEventListener. Without a listener it reports
 * DragView.DEFAULT_DROP_EFFECT and refuses every drop. Only the three-argument constructor changes
 * the scroll-bar fade duration, setting it to 15 seconds.
 */
package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.parceler.MediaItem;

public class MyRecyclerView extends RecyclerView implements DragView.DropTarget
{

    private MyRecyclerView.DropEventListener dropListener;

    public MyRecyclerView(Context context)
    {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setScrollBarFadeDuration(15_000);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    public final int getDropEffect(@SuppressWarnings("unused") View draggedView, MediaItem mediaItem)
    {
        // The listener, once set, decides the effect; the dragged view is passed through as
        // received.
        if (dropListener != null)
            return dropListener.getDropEffect(draggedView, mediaItem);

        return DragView.DEFAULT_DROP_EFFECT;
    }

    @Override
    public final boolean acceptDrop(View draggedView, MediaItem mediaItem)
    {
        // canDrop receives only the media item, not the dragged view.
        if (dropListener != null)
            return dropListener.canDrop(mediaItem);

        return false;
    }

    public void setDropEventListener(MyRecyclerView.DropEventListener listener)
    {
        dropListener = listener;
    }

    public interface DropEventListener
    {
        int getDropEffect(View draggedView, MediaItem mediaItem);

        boolean canDrop(MediaItem mediaItem);
    }
}
