/*
 * Puts a square transparent view, SIZE dp wide, in its own overlay window and turns its touches
 * into listener calls: down; move once the finger passes the touch slop; up after a drag; click
 * otherwise. Every position change goes through moveTo, which updates the window and reports the
 * new x and y through onMove so the visible button can follow. Set the listener before the first
 * touch, and set the movable width and height before dragging or moveToEdge, since both stay 0
 * until set. dismiss removes the window, while hide and show only toggle the view.
 */
package com.caldaza.gui.floatbutton;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.caldaza.utils.DeviceUtils;

/**
 * The float button's touch area: a small transparent window of its own, kept over the button,
 * since the button's full-screen window lets every touch through. Positions are this window's x
 * and y, in the same frame as the button's window.
 */
@SuppressLint("ClickableViewAccessibility")
public class CaldaZaFloatGestureView {
    private static final int SIZE = 50; // DP
    private static final int ANIMATION_TIME_EDGE = 250;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final View view;
    private final int size;
    private final int touchSlop;
    private int movableWidth;
    private int movableHeight;
    private EventListener eventListener;

    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;

    public CaldaZaFloatGestureView(Activity activity) {
        // At density 3, the 50 dp square becomes 150 px.
        size = (int) (SIZE * DeviceUtils.getDensity(activity));
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // From API 26 (O), overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used
        // only on older versions.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, params.x and params.y are offsets from the screen's top-left
        // corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        view = new View(activity);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchEvent(event);
                // Returning true claims the whole gesture, so the move and up events keep arriving
                // at this view.
                return true;
            }
        });
        // If the window cannot be added, the error is printed and the object is still built. Later
        // layout updates and removals then fail inside their own catch blocks.
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The window position at touch-down is saved, so each move adds the total finger
                // offset to it instead of adding up per-event steps.
                downX = params.x;
                downY = params.y;
                dragging = false;
                eventListener.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // With a slop of 24 px, a finger offset of 6 and 8 gives hypot 10, so the gesture
                // stays a click. Once the offset passes the slop, dragging stays on for the rest
                // of the gesture.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Both axes are clamped to 0 through (movable minus size). For example, with
                    // width 1080, size 150, downX 900 and dx 100, x becomes min(930, 1000) = 930.
                    moveTo(Math.max(0, Math.min(movableWidth - size, downX + (int) dx)),
                            Math.max(0, Math.min(movableHeight - size, downY + (int) dy)));
                    eventListener.onTouchMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    eventListener.onTouchUp(event);
                } else {
                    eventListener.onClick(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is reported as an up with a null event, so onTouchUp must
                // accept null.
                eventListener.onTouchUp(null);
                break;
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void moveTo(int x, int y) {
        try {
            params.x = x;
            params.y = y;
            windowManager.updateViewLayout(view, params);
            if (eventListener != null) {
                // onMove fires for every position change, including each frame of the edge
                // animation.
                eventListener.onMove(x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the nearer side edge, keeping y.
     */
    public void moveToEdge(boolean animate) {
        // The square's centre is compared with the middle of the movable width. With width 1080
        // and size 150: x 400 gives centre 475, which is at most 540, so it goes to 0. x 500 gives
        // centre 575, so it goes to 930.
        int toX = params.x + size / 2 <= movableWidth / 2 ? 0 : movableWidth - size;
        if (!animate) {
            moveTo(toX, params.y);
            return;
        }
        // Each animation frame calls moveTo with the current y, so the window and the listener
        // follow frame by frame.
        ValueAnimator animator = ValueAnimator.ofInt(params.x, toX);
        animator.setDuration(ANIMATION_TIME_EDGE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue(), params.y);
            }
        });
        animator.start();
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void dismiss() {
        try {
            // removeView throws if the view is not attached, for example after a failed addView or
            // a second dismiss. The error is caught and printed.
            windowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMovableWidth(int movableWidth) {
        this.movableWidth = movableWidth;
    }

    public void setMovableHeight(int movableHeight) {
        this.movableHeight = movableHeight;
    }

    public int getSizeInPixels() {
        return size;
    }

    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    public interface EventListener {
        void onTouchDown(MotionEvent event);

        void onTouchMove(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void onClick(MotionEvent event);

        void onMove(int toX, int toY);
    }
}
