// Stands in for the SlidingMenu library, which no registry serves: a left menu drawn over the
// activity's content. It opens and closes at once, without sliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenuFrame;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnOpenListener mOnOpenListener;
    private OnCloseListener mOnCloseListener;
    private OnClosedListener mOnClosedListener;

    // Kept as set; nothing here slides, fades or drags, so they only record the caller's choice.
    private int mTouchModeAbove;
    private int mTouchmodeMarginThreshold;
    private int mAboveOffset;
    private boolean mFadeEnabled;
    private boolean mContentFadeEnabled;
    private float mFadeDegree;
    private float mContentFadeDegree;
    private int mShadowWidthRes;
    private int mShadowDrawable;
    private int mMode;
    private float mBehindScrollScale;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        // Taps on the open menu must not reach the content under it.
        mMenuFrame.setClickable(true);
        mMenuFrame.setVisibility(View.GONE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Takes over the view set by setContentView and stands in its place.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeView(child);
            addView(child, indexOfChild(mMenuFrame));
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mMenuFrame.removeAllViews();
        mMenuFrame.addView(menu);
    }

    public void setBehindWidth(int width) {
        mMenuFrame.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mMenuFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The menu appears at once over the content, while the library slides the content aside to
     * show the menu behind it.
     */
    public void showMenu() {
        if (!isMenuShowing()) {
            mMenuFrame.setVisibility(View.VISIBLE);
            if (mOnOpenListener != null) {
                mOnOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        showContent(true);
    }

    /**
     * animate is ignored and the menu hides at once; the library slides it closed when animate is
     * true.
     */
    public void showContent(boolean animate) {
        if (!isMenuShowing()) {
            return;
        }
        mMenuFrame.setVisibility(View.GONE);
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
        // "Closed" comes after the close, as it would after the slide: callers set the listener
        // right after asking to close.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isMenuShowing() && mOnClosedListener != null) {
                    mOnClosedListener.onClosed();
                }
            }
        });
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            // The animate flag does not reach showMenu here, while the library's toggle animates
            // the opening when it is true.
            showMenu();
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        mTouchmodeMarginThreshold = threshold;
    }

    public void setAboveOffset(int offset) {
        mAboveOffset = offset;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setContentFadeEnabled(boolean enabled) {
        mContentFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setContentFadeDegree(float degree) {
        mContentFadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidthRes = resId;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = resId;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }
}
