/*
 * A ScrollView whose touch scrolling can be switched off and which reports each scroll position
 * change to at most one listener.
 */
package chat.colombia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    /**
     * While false, both touch handlers return false and drags pass through, but scrolls made from
     * code still happen and are still reported.
     */
    private boolean scrollingEnabled = true;
    private ScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    /**
     * Returning false leaves the touch stream with the children instead of taking it over for a
     * drag.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isScrollingEnabled()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Called after each scroll position change, from touch or from code; x and y are the new
     * offsets, oldX and oldY the previous ones.
     */
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        if(scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if(isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setEnableScrolling(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
}
