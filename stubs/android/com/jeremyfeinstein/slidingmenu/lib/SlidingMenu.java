/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry here
 * serves; only the members this app calls. A small real view: the menu lies behind the content,
 * showing it moves the content aside by all but the behind offset, and a swipe to the right opens
 * it (from anywhere in full-screen mode, from the left edge in margin mode), a swipe back or a tap
 * on the content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private int touchMode = TOUCHMODE_MARGIN;
    private boolean menuShowing = false;
    private OnOpenedListener openedListener;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind);
        addView(above);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    /** Only the left menu exists here. */
    public void setMode(int mode) {
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    /** The menu shows at once, with no slide to fade across. */
    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
        touchMode = mode;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        if (menuShowing) return;
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        above.setTranslationX(getWidth() - behindOffset);
        invalidate();
        if (openedListener != null) openedListener.onOpened();
    }

    public void showContent() {
        if (!menuShowing) return;
        menuShowing = false;
        behind.setVisibility(View.GONE);
        above.setTranslationX(0);
        invalidate();
    }

    public void toggle() {
        if (menuShowing) showContent();
        else showMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return menuShowing && downX > getWidth() - behindOffset;
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE && (opens(ev) || closes(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (opens(ev)) showMenu();
        else if (closes(ev)) showContent();
        return true;
    }

    private boolean opens(MotionEvent ev) {
        boolean fromEdge = touchMode == TOUCHMODE_FULLSCREEN || downX < getWidth() / 10;
        return !menuShowing && fromEdge && ev.getX() - downX > touchSlop;
    }

    /** A swipe back, or a tap on the content beside the menu. */
    private boolean closes(MotionEvent ev) {
        return menuShowing && (ev.getX() - downX < -touchSlop
                || (ev.getAction() == MotionEvent.ACTION_UP && downX > getWidth() - behindOffset));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadow != null) {
            int left = (int) above.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }
}
