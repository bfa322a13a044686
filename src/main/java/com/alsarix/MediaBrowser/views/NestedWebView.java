/*
 * A WebView that acts as a nested scrolling child, so that a nested scrolling parent can react to
 * the page being dragged, for example by collapsing an app bar. Each touch move is offered to the
 * parent before and after the WebView scrolls, and any shift of this view in its window caused by
 * the parent is tracked so the WebView sees steady coordinates. D-pad up and down also expand or
 * collapse an optional AppBarLayout. The NestedScrollingChild methods delegate to a
 * NestedScrollingChildHelper with the touch scroll type.
 */
package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild
{

    private AppBarLayout coordinatingAppBar;
    /**
     * Total vertical shift of this view in its window during the current gesture; it is added to
     * each copied event so the WebView sees coordinates in a fixed frame, and it is reset at
     * ACTION_DOWN.
     */
    private int accumulatedOffset;
    /**
     * Output arrays reused across helper calls so that no array is allocated on each move event.
     */
    private final int[] consumedScroll = new int[2];
    private final int[] offsetInWindow = new int[2];
    private NestedScrollingChildHelper nestedHelper;
    /**
     * Y of the previous touch event, adjusted by any window offset the parent applied; the next
     * move's scroll delta is measured from it.
     */
    private int lastTouchY;

    public NestedWebView(Context context)
    {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        nestedHelper = new NestedScrollingChildHelper(this);
        // Enabled here so the helper dispatches nested scroll calls and dispatchKeyEvent's app bar
        // handling is active from the start.
        setNestedScrollingEnabled(true);
    }

    private void setAppBarExpanded(boolean expanded)
    {
        if (coordinatingAppBar != null)
        {
            coordinatingAppBar.setExpanded(expanded, true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_DOWN is acted on, so a press toggles the app bar once rather than again on
        // release; every key event still reaches the WebView.
        if (nestedHelper.isNestedScrollingEnabled())
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        setAppBarExpanded(true);
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setAppBarExpanded(false);
                        break;
                }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        // Only the touch type is queried, matching startNestedScroll and stopNestedScroll below.
        return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;
        // The WebView receives an offset copy so its coordinates can be shifted without altering
        // the event passed in.
        MotionEvent vtev = MotionEvent.obtain(event);
        int action = vtev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
            accumulatedOffset = 0;

        // The scroll delta is computed from the event's own y, not from the offset copy.
        int currentTouchY = (int)event.getY();
        vtev.offsetLocation(0, accumulatedOffset);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(vtev);

                lastTouchY = currentTouchY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(vtev);

                stopNestedScroll();
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up: going from 500 to 480 gives 20
                // pixels of downward content scroll.
                int touchYDelta = (lastTouchY - currentTouchY);
                if (dispatchNestedPreScroll(0, touchYDelta, consumedScroll, offsetInWindow))
                {
                    // The parent took part of the delta first; if it consumed 12 of 20, for
                    // example while collapsing an app bar, 8 remain for the WebView and the later
                    // scroll dispatch.
                    touchYDelta -= consumedScroll[1];

                    // The parent moved this view by offsetInWindow[1], so the next delta and the
                    // copy are corrected by that amount and the move is not counted as finger
                    // movement.
                    lastTouchY = currentTouchY - offsetInWindow[1];
                    vtev.offsetLocation(0, -offsetInWindow[1]);

                    accumulatedOffset += offsetInWindow[1];
                }

                result = super.onTouchEvent(vtev);
                // After the WebView handles the event, the leftover delta is reported to the
                // parent as unconsumed; if the parent moves the view again, the same offset
                // corrections are applied.
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, touchYDelta, offsetInWindow))
                {
                    vtev.offsetLocation(0, offsetInWindow[1]);
                    accumulatedOffset += offsetInWindow[1];

                    lastTouchY -= offsetInWindow[1];
                }

                break;
        }

        return result;
    }

    public void setCoordinatingAppBar(AppBarLayout appBarLayout)
    {
        coordinatingAppBar = appBarLayout;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll()
    {
        nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
