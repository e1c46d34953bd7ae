/*
 * Draws a draggable floating button over other apps in a full-screen overlay window. Touch
 * handling is left to CaldaZaFloatGestureView, and a pop-up menu is shown by CaldaZaFloatMenuView.
 * While the button is dragged, layoutFloat follows the finger and a bottom dismiss zone appears.
 * Releasing the button over that zone hides it and saves preferences; releasing it anywhere else
 * snaps it to an edge and re-reads the stored timers. idleHandler runs a two-stage idle cycle:
 * after IDLE_TIME the button slides half off its edge, and DIM_TIME later it dims, while touches,
 * menu changes and show restart the cycle. A countdown chronometer, fed by stored timer objects,
 * pulses next to the button, and the notification badge stays hidden while a timer runs.
 */
package com.caldaza.gui.floatbutton;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAnalyticsManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.TimerData;
import com.caldaza.model.TimerObject;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The constructor attaches the overlay window and hides it. show makes the button visible and
 * starts the idle cycle, hide removes the button and menu from view, and dismiss removes the
 * window. The static fields activity, floatButtonNtf, startShowMenu and isShowingMenu are shared
 * by every instance, and the static methods read them.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class CaldaZaOverlayView {
    private static final String TAG = CaldaZaOverlayView.class.getSimpleName();
    // Delay after the last interaction before mIdleRunnable runs. onTouchUp, both menu callbacks
    // and show post it again.
    private static final int IDLE_TIME = 6 * 1000; // 6000 milliseconds
    // Delay between the slide-aside and the dim. Because it is posted on the same idleHandler, any
    // removeCallbacksAndMessages(null) cancels it along with the idle runnable.
    private static final int DIM_TIME = 2 * 1000; // 2000 milliseconds
    // Also used as the duration of the slide-aside animation and of dim, not only of a fade-out.
    private static final int ANIMAION_TIME_FADE_OUT = 400; // 400 miliseconds
    private static final int ANIMAION_TIME_FADE_IN = 400; // 400 miliseconds
    private static final int ANIMAION_TIME_ROTATE = 800; // 800 miliseconds

    // Overlay width and height in pixels. Both start at 0 and are set only in onGlobalLayout, so
    // any code that runs before the first layout pass works with zeros.
    private int boundWidth;
    private int boundHeight;
    // Display scale factor from DeviceUtils. It multiplies the fixed 100, 120, 125 and 150 offsets
    // that place the dismiss area and the bottom layout.
    private float density;
    private int statusBarHeight;
    // Screen Y of the overlay's top edge (location[1]). It is subtracted to turn raw screen Y
    // values into overlay coordinates.
    private int relativePositionOnScreen;

    // Makes sure the first onGlobalLayout centres the button only once.
    private boolean isInit;
    // Records which side of the bottom-area boundary the last drag event was on. showLayoutBottom
    // and hideLayoutBottom then run only when a drag crosses the boundary, not on every move.
    private boolean isOutsideBottomArea;
    // Bound to the thread that constructs the object. Both the idle and the dim runnables run on
    // it.
    private Handler idleHandler = new Handler();
    // Static, so setNtf can use it without an instance. Each constructor call overwrites it.
    private static Activity activity;

    private View rootView;
    private CaldaZaFloatGestureView floatArea;
    private CaldaZaFloatMenuView floatMenu;

    private View layoutBottom;
    private View layoutFloat;
    private View animationLayout;
    private ImageView floatButton;
    // Static for the same reason as activity. Each initView call replaces it, so it refers to the
    // badge of the most recently built overlay.
    private static ImageView floatButtonNtf;
    private TextView txtDismiss;
    // Becomes true as soon as showMenu starts and false in hideMenu, so it changes before
    // isShowingMenu does. isShowingMenu flips only when the rotation animation ends.
    private static boolean startShowMenu = false;
    // First idle stage. If the menu is closed, the button slides aside, which also queues the dim.
    // If the menu is open, the menu is closed and this runnable reposts itself, so the slide comes
    // one full IDLE_TIME later.
    private Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isShowingMenu) {
                    slideAside(true);
                } else {
                    hideMenu();
                    idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
                }
                // Brings back the countdown that showMenu made INVISIBLE. When the chronometer is
                // not running, this hides it instead.
                showCountdownTimer(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Second idle stage, posted by slideAside: dims the button DIM_TIME after it slid aside.
    private Runnable mDimRunnable = new Runnable() {
        @Override
        public void run() {
            dim(true);
        }
    };


    // True from slideAside until the next drag resets the slide.
    private boolean slidAside;
    // Loaded from preferences when the button is dropped on the dismiss area, inverted by the
    // dialog checkbox, and written back by onConfirmClick.
    private boolean isShowDialogAgain;

    // Receives gesture callbacks from floatArea: down, move, up, click, and the position the
    // dragged button should take.
    private CaldaZaFloatGestureView.EventListener mButtonEventListener = new CaldaZaFloatGestureView.EventListener() {
        @Override
        public void onTouchDown(MotionEvent event) {
            // Starting as outside means the first move into the bottom area triggers
            // showLayoutBottom. fadeIn also cancels the pending idle and dim callbacks, so the
            // button does not slide or dim during the drag.
            isOutsideBottomArea = true;
            updateFloatButtonNotf();
            fadeIn(false);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onTouchMove(MotionEvent event) {
            try {
                // Raw coordinates are screen coordinates and are compared directly against the
                // overlay-sized areas.
                if (isInBottomArea(event.getRawX(), event.getRawY())) {
                    if (isOutsideBottomArea) {
                        showLayoutBottom();
                    }
                    isOutsideBottomArea = false;
                } else {
                    if (!isOutsideBottomArea) {
                        hideLayoutBottom();
                    }
                    isOutsideBottomArea = true;
                }
                // The highlight of the dismiss target is updated on every move, separately from
                // the bottom-area crossing check.
                if (isInDismissArea(event.getRawX(), event.getRawY())) {

                    txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.float_hide_active, 0, 0);
                    txtDismiss.setTextColor(Color.rgb(194, 39, 45));

                } else {
                    txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.float_hide_normal, 0, 0);
                    txtDismiss.setTextColor(Color.WHITE);

                }
                // Any drag movement closes an open menu.
                hideMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTouchUp(MotionEvent event) {
            try {
                updateFloatButtonNotf();
                // Clears the pending idle and dim callbacks, then starts a full IDLE_TIME again
                // from the moment of release.
                idleHandler.removeCallbacksAndMessages(null);
                idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
                hideLayoutBottom();

                // The button snaps to an edge even when it is about to be hidden by the dismiss
                // branch below.
                floatArea.moveToEdge(true);
                // A null event skips the dismiss check but still reschedules the idle cycle and
                // calls startTimer.
                if (event != null && isInDismissArea(event.getRawX(), event.getRawY())) {
                    // Defaults to true, so the confirm dialog appears the first time. The button
                    // is hidden and the hide preference is saved right away, whether or not the
                    // dialog is shown.
                    isShowDialogAgain = Preference.getBoolean(activity, "shared_pref_float_button_show_dialog", true);
                    if (isShowDialogAgain) {
                        showConfirmDialog();
                    }
                    layoutFloat.setVisibility(View.GONE);
                    floatArea.hide();
                    Preference.save(activity, "shared_pref_hide_float_button", true);
                    hideMenu();
                    // Saved as epoch milliseconds.
                    long dismissTime = Calendar.getInstance().getTimeInMillis();
                    Preference.save(activity, "shared_pref_float_button_dismiss_time", dismissTime);
                }
                // Runs on every release, re-reading the stored timers each time.
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(MotionEvent event) {
            try {
                // Pulls the button fully back on-screen from a half-hidden slideAside position before
                // toggling the menu.
                animationLayout.setX(0);
                // Toggles based on isShowingMenu, which only changes when a rotation ends. A
                // second click during the 800 ms rotation therefore acts on the previous state.
                if (isShowingMenu) {
                    hideMenu();
                } else {
                    showMenu();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called with the top-left position the dragged button should take. That position is
        // clamped into the overlay before layoutFloat is moved.
        @Override
        public void onMove(int toX, int toY) {
            try {
                // Keeps the whole button inside horizontally. For example, with boundWidth 1080
                // and size 150, toX stays in 0..930.
                toX = Math.max(0, Math.min(boundWidth - floatArea.getSizeInPixels(), toX));
                // Same clamp vertically, in overlay coordinates. For example, with boundHeight
                // 1800, offset 60 and size 150, the largest toY is 1590.
                toY = Math.max(0, Math.min(boundHeight - relativePositionOnScreen - floatArea.getSizeInPixels(), toY));

                // While the countdown is visible, the measured height of timerLayout is also kept
                // free at the bottom. With a timer height of 80, the largest toY in the example
                // above drops from 1590 to 1510.
                if (countdownTimer != null && countdownTimer.getVisibility() == View.VISIBLE) {
                    int y = boundHeight - relativePositionOnScreen - floatArea.getSizeInPixels() - timerLayout.getMeasuredHeight();
                    toY = Math.max(0, Math.min(y, toY));
                }

                layoutFloat.setX(toX);
                layoutFloat.setY(toY);

                // The first drag after a slideAside undoes the half-off-edge slide once.
                if (animationLayout != null && slidAside) {
                    animationLayout.setX(0);
                    slidAside = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // Looked up in initView. The methods that use it check it for null first.
    private CountdownChronometer countdownTimer;
    // Set only in onAnimationEnd of the menu rotations, so it describes the state after the last
    // finished rotation.
    private static boolean isShowingMenu;
    private View timerLayout;
    // Kept in a field so the next startTimer call can cancel the running colour pulse before
    // starting a new one.
    private ValueAnimator colorAnimation;

    // Menu callbacks. Showing and hiding the menu both restart the idle cycle and rotate the
    // button, to 90 and back to 0 degrees.
    private CaldaZaFloatMenuView.EventListener mMenuEventListener = new CaldaZaFloatMenuView.EventListener() {
        @SuppressLint("NewApi")
        @Override
        public void onShow() {
            try {
                idleHandler.removeCallbacksAndMessages(null);
                idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
                // isShowingMenu turns true only in onAnimationEnd. The other listener methods are
                // empty.
                floatButton.animate().setDuration(ANIMAION_TIME_ROTATE).setInterpolator(new OvershootInterpolator(1)).rotation(90).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        isShowingMenu = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onHide() {
            try {
                idleHandler.removeCallbacksAndMessages(null);
                idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
                // On close, the bottom layout is also hidden and the button snapped to an edge
                // before it rotates back.
                hideLayoutBottom();
                floatArea.moveToEdge(true);
                floatButton.animate().setDuration(ANIMAION_TIME_ROTATE).setInterpolator(new OvershootInterpolator(1)).rotation(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        isShowingMenu = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v, MobMenuItem menuItem) {
            try {
                // The menu closes before the command is sent.
                hideMenu();
                // Sends an analytics event labelled with the menu item's label.
                GoogleAnalyticsManager.getInstance().trackEvent("Float icon", "button_press", menuItem.getLabel(), 1L);

                // A local broadcast with action "com.caldaza.broadcast", carrying the item's
                // command as "category" and its params as "data". LocalBroadcastManager delivers
                // it only to receivers registered inside the same app process.
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", menuItem.getCommand());
                intent.putExtra("data", menuItem.getParams());
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Handles the buttons of the dismiss confirmation dialog. Both buttons hide the button, save
    // the hide preference and close the dialog; only confirm also saves the show-dialog choice.
    private CaldaZaFloatConfirmDialog.EventListener mConfirmDialogClick = new CaldaZaFloatConfirmDialog.EventListener() {

        @Override
        public void onConfirmClick(View confirmBtn) {
            try {
                // Stores the inverted checkbox state. If the box was never ticked, true is written
                // and the dialog will appear again next time.
                Preference.save(activity, "shared_pref_float_button_show_dialog", isShowDialogAgain);
                Preference.save(activity, "shared_pref_hide_float_button", true);

                layoutFloat.setVisibility(View.GONE);
                floatArea.hide();
                hideMenu();

                hideConfirmDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelClick(View cancelBtn) {
            try {
                Preference.save(activity, "shared_pref_hide_float_button", true);

                layoutFloat.setVisibility(View.GONE);
                floatArea.hide();
                hideMenu();

                hideConfirmDialog();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A ticked box means "don't show again", so the stored flag is its opposite.
            isShowDialogAgain = !isChecked;
        }
    };
    // Start, end and id of the timer startTimer picked last. The variables of the same name in
    // enableTimer are locals and do not touch these fields.
    long startTime, endTime;
    int timerId;
    // Inflates float_overlay_view and adds it as a full-screen window at the top left. The window
    // is not focusable, not touch-modal and not touchable, so it only draws; drags reach this
    // class through floatArea's listener instead.
    public void attachView() {
        try {
            rootView = LayoutInflater.from(activity).inflate(R.layout.float_overlay_view, null);
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // From Android O on, overlays have to use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                // Assigning flags replaces the FLAG_NOT_FOCUSABLE passed to the constructor with
                // the full set of three flags.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                windowManager.addView(rootView, params);
            } else {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                windowManager.addView(rootView, params);
            }

            // Runs after the first layout pass. It records the overlay size and screen offset,
            // hands the size to floatArea, centres the button once, and then unregisters itself,
            // so later size changes are not picked up.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // dismiss sets rootView to null, so a callback that arrives after dismiss
                    // stops here.
                    if (rootView == null) {
                        return;
                    }
                    boundWidth = rootView.getWidth();
                    boundHeight = rootView.getHeight();
                    floatArea.setMovableWidth(boundWidth);
                    floatArea.setMovableHeight(boundHeight);

                    int location[] = new int[2];
                    rootView.getLocationOnScreen(location);
                    relativePositionOnScreen = location[1];

                    if (!isInit) {
                        isInit = true;
                        // Puts the button on the left edge, halfway down; for example y 900 when
                        // boundHeight is 1800.
                        floatArea.moveTo(0, boundHeight / 2);
                    }

                    // Before Jelly Bean the only removal method is the deprecated
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The order matters. The static activity is stored first, because enableTimer and attachView
    // read it. attachView then creates rootView, which initView needs. Finally hide leaves the
    // button invisible until show or viberate is called.
    public CaldaZaOverlayView(final Activity activity) {
        CaldaZaOverlayView.activity = activity;
        // Only updates FloatButtonTimerHelper's running flag, so it can run before any view
        // exists.
        enableTimer();
        floatMenu = new CaldaZaFloatMenuView(activity);
        // Tapping outside the menu brings back the countdown timer.
        floatMenu.setClickOutsideListenter(new CaldaZaFloatMenuView.OnClickOutsideListener() {
            @Override
            public void onClickOutSide() {
                Log.d(TAG, "Float menu click outside");

                showCountdownTimer(View.VISIBLE);
            }
        });
        floatArea = new CaldaZaFloatGestureView(activity);
        density = DeviceUtils.getDensity(activity);
        statusBarHeight = DeviceUtils.getStatusBarHeightInPixels(activity);
        attachView();
        initView();
        hide();
    }

    // Sets the helper's running flag to true if any stored timer covers the current time, and
    // stops at the first match. It sets the flag to false when no timer matches, when the list is
    // empty, or when there is no data. For example, with now 1000 and timers 500–900 and 950–1200,
    // the first gives false and the second sets true and returns.
    public void enableTimer() {
        TimerData timerData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
        if (timerData != null) {
            long nowTime = Calendar.getInstance().getTimeInMillis();
            long startTime = 0, endTime = 0;
            ArrayList<TimerObject> timerObjects = timerData.getListTimerObject();
            for (int i = 0; i < timerObjects.size(); i++) {
                TimerObject timerObject = timerObjects.get(i);
                startTime = timerObject.getStartTime();
                endTime = timerObject.getEndTime();
                // Half-open interval: a timer whose endTime equals now no longer counts as
                // running.
                if (startTime <= nowTime && endTime > nowTime) {
                    FloatButtonTimerHelper.setisRuningTimer(true);
                    return;
                } else {
                    FloatButtonTimerHelper.setisRuningTimer(false);

                }
            }
        } else FloatButtonTimerHelper.setisRuningTimer(false);

    }

    // Looks up the child views in rootView and wires both listeners. It must run after attachView.
    public void initView() {
        try {
            layoutBottom = rootView.findViewById(R.id.layout_bottom);
            layoutFloat = rootView.findViewById(R.id.layout_float);
            txtDismiss = (TextView) rootView.findViewById(R.id.txt_dismiss);
            floatButton = (ImageView) rootView.findViewById(R.id.img_float);
            floatButtonNtf = (ImageView) rootView.findViewById(R.id.img_float_ntf);
            animationLayout = rootView.findViewById(R.id.animation_layout);
            timerLayout = rootView.findViewById(R.id.timer_layouts);
            floatButton.setImageResource(Res.drawableResource(activity, R.drawable.float_button));

            floatMenu.setEventListener(mMenuEventListener);
            floatArea.setEventListener(mButtonEventListener);
            // Uses whatever boundHeight holds at this point. The first onGlobalLayout centres the
            // button again with the measured height.
            floatArea.moveTo(0, boundHeight / 2);
            txtDismiss.setText(Res.string(activity, R.string.dismiss));
            // The shown position of the bottom layout, 125*density above the overlay bottom. For
            // example, boundHeight 1800, statusBarHeight 50, offset 0 and density 2 give 1600.
            layoutBottom.setY(boundHeight + statusBarHeight - relativePositionOnScreen - 125 * density);

            countdownTimer = (CountdownChronometer) rootView.findViewById(R.id.countdown_timer);
            // With no running timer, the timer strip starts GONE.
            if (!FloatButtonTimerHelper.isRuningTimer()) {
                timerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Slides the button half off the nearer edge, records that with slidAside, and schedules the
    // dim. Earlier idle callbacks are not cleared here.
    public void slideAside(boolean animation) {
        try {
            // Besides returning the target X, this call moves the badge to the inner side of the
            // button.
            int newX = updateFloatButtonNotf();
            Log.d(TAG, "boundWidth: " + boundWidth + " - new X: " + newX);
            if (animation) {
                Log.d(TAG, "GO HERE 1 ");
                animationLayout.clearAnimation();
                // Moves animationLayout, which sits inside layoutFloat, over 400 ms with a slight
                // overshoot. The end callback only logs and clears leftover view animations.
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_OUT).setInterpolator(new OvershootInterpolator(1)).x(newX).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Log.d(TAG, "AnimationLayout X: " + animationLayout.getX());
                        Log.d(TAG, String.format("float layout: %sx%s - animate: %sx%s", layoutFloat.getX(), layoutFloat.getY(), animationLayout.getX(), animationLayout.getY()));
                        layoutFloat.clearAnimation();
                        animationLayout.clearAnimation();
                        layoutFloat.refreshDrawableState();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                });
            } else {
                Log.d(TAG, "GO HERE 2 ");
                animationLayout.setX(newX);
            }
            // Set right away, before the animation ends, so a drag during the slide still resets
            // X.
            slidAside = true;

            // Queues the second idle stage on the same handler, so fadeIn or a
            // removeCallbacksAndMessages call cancels it as well.
            idleHandler.postDelayed(mDimRunnable, DIM_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Moves the notification badge to the side facing the screen centre and
    // returns the X offset that slides the button half off the nearest edge.
    private int updateFloatButtonNotf() {
        // Stays 0 if an exception is thrown, which leaves the button in place.
        int newX = 0;
        try {
            int viewSize = floatArea.getSizeInPixels();
            newX = boundWidth - viewSize / 2;
            // The side is chosen from the horizontal position of layoutFloat. With boundWidth 1080
            // and size 150: X 400 is at most 540, so the badge goes right and the result is -75; X
            // 800 puts the badge left and gives +75.
            if (layoutFloat.getX() <= boundWidth / 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
                // addRule with 0 removes a rule and RelativeLayout.TRUE sets it, so the badge
                // sits on the side facing the screen centre.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                floatButtonNtf.setLayoutParams(params);
                newX = -viewSize / 2;

            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                floatButtonNtf.setLayoutParams(params);
                newX = viewSize / 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newX;
    }

    // Second idle stage: half transparency, reversed by fadeIn.
    public void dim(boolean animation) {
        try {
            if (animation) {
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_OUT).setInterpolator(new OvershootInterpolator(1)).alpha(0.5f);
            } else {
                animationLayout.setAlpha(0.5f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fadeIn(boolean animation) {
        try {
            // Cancels every pending idle and dim callback. Callers that want the idle cycle to go
            // on must post it again, as onTouchUp and show do.
            idleHandler.removeCallbacksAndMessages(null);

            if (animation) {
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_IN).setInterpolator(new OvershootInterpolator(1)).alpha(1);
            } else {
                animationLayout.setAlpha(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void showCountdownTimer(final int visibility) {
        try {
            if (countdownTimer == null) {
                return;
            }
            if (!countdownTimer.isRunning()) {
                if (countdownTimer.getVisibility() == View.VISIBLE) {
                    countdownTimer.setVisibility(View.GONE);
                    timerLayout.setVisibility(View.GONE);
                }
                return;
            }

            TimerData timerData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
            if (timerData != null && timerData.getListTimerObject().isEmpty()) {
                return;
            }
            countdownTimer.setVisibility(visibility);
            timerLayout.setVisibility(visibility);
            if (rootView != null) {
                // Asks for a redraw on the next animation frame so the visibility change shows at
                // once.
                rootView.postInvalidateOnAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    // Opens the menu beside the button, on the left or the right depending on which half the
    // button is in. The countdown is made INVISIBLE while the menu is open.
    public void showMenu() {
        try {
            startShowMenu = true;
            int height = 0;
            // The timer's height is read before it is made INVISIBLE. It is added to y below
            // unless the button is at the very top.
            if (countdownTimer != null && countdownTimer.getVisibility() == View.VISIBLE) {
                height = countdownTimer.getMeasuredHeight();
            }
            showCountdownTimer(View.INVISIBLE);
            if (!FloatButtonTimerHelper.isRuningTimer()) {
                floatButtonNtf.setVisibility(View.GONE);
            }
            fadeIn(true);
            // floatArea reports screen Y, so the overlay's screen offset is removed. For example,
            // 500 - 60 = 440, plus a timer height of 80 gives 520, and min(1800-60-150, 520) keeps
            // 520.
            int y = floatArea.getY();
            y -= relativePositionOnScreen;

            if (y < 0) {
                y = 0;
            }
            if (y > 0) {
                y += height;
            }
            int offsetX = floatArea.getSizeInPixels();
            y = Math.min(boundHeight - relativePositionOnScreen - floatArea.getSizeInPixels(), y);

            if (floatMenu == null){
                floatMenu = new CaldaZaFloatMenuView(activity);
            }
            // A button in the right half opens the menu in reverse.
            if (floatArea.getX() > boundWidth / 2) {
                floatMenu.showInReverse(offsetX, y, true);
            } else {
                floatMenu.show(offsetX, y, true);
            }
            // The menu gets the countdown's running time only when the float button timer is
            // enabled.
            if (!FloatButtonTimerHelper.isEnableFloatButtonTimer(activity)) {

                return;
            }

            if (countdownTimer != null){
                floatMenu.updateCountdownTimer(countdownTimer.getRunningTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes the menu and shows the countdown again. The badge comes back only when no timer is
    // running and there are unread notifications.
    public void hideMenu() {
        try {
            startShowMenu = false;
            if (floatMenu != null) {
                floatMenu.hide();
            }
            showCountdownTimer(View.VISIBLE);
            if (!FloatButtonTimerHelper.isRuningTimer()) {
                if(NotificationUtils.hasNtf(activity)) {

                    floatButtonNtf.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Shows the badge only when no timer is running, there are unread notifications and the menu
    // is closed. It never hides the badge. It needs a constructor to have run, since it reads the
    // static activity and badge.
    public static void setNtf(boolean visible) {
        try {
            if(!FloatButtonTimerHelper.isRuningTimer()) {

                if(NotificationUtils.hasNtf(activity) && !isShowingMenu) {

                    floatButtonNtf.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void updateMenu() {
        try {
            if (floatMenu != null) {
                floatMenu.updateMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True for the lowest 150*density pixels of the overlay, or for any point in the dismiss area.
    // For example, with height 1800 and density 2, that is y of 1500 or more.
    private boolean isInBottomArea(float x, float y) {
        boolean result = false;
        try {
            if (y >= (int) (boundHeight - 150 * density) || isInDismissArea(x, y)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // The dismiss area is a circle around (boundWidth/2, boundHeight-100*density) plus the strip
    // straight below its centre. The radius is the smaller of 120*density and boundWidth/5
    // (integer division). For example, width 1080, height 1800 and density 3 give radius 216 and
    // centre (540,1500), so the point (700,1600) is inside.
    private boolean isInDismissArea(float x, float y) {
        boolean result = false;
        try {
            int centerX = boundWidth / 2;
            int centerY = (int) (boundHeight - 100 * density);

            double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
            double maxDistance = Math.min(120 * density, boundWidth / 5);

            if (distance <= maxDistance || (y >= centerY && (x >= centerX - maxDistance && x <= centerX + maxDistance))) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Slides the bottom layout up to 125*density above the overlay bottom in 200 ms.
    private void showLayoutBottom() {
        try {
            layoutBottom.setVisibility(View.VISIBLE);
            layoutBottom.animate().setDuration(200).y(boundHeight + statusBarHeight - relativePositionOnScreen - 125 * density);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLayoutBottom() {
        try {
            // Slides the bottom layout back down to the bottom edge but keeps it VISIBLE; only
            // show and hide set it to GONE.
            layoutBottom.animate().setDuration(200).y(boundHeight + statusBarHeight - relativePositionOnScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The dialog that is currently open. It is cleared only by a successful dismiss in
    // hideConfirmDialog.
    DialogFragment dialog = null;

    public void showConfirmDialog() {
        try {
            dialog = new CaldaZaFloatConfirmDialog(activity, mConfirmDialogClick);
            dialog.show(activity.getFragmentManager(), "tag_fragment_confirm");
        } catch (Exception e) {
            // If showing the dialog fails, this clears a dialog that was already added.
            hideConfirmDialog();
        }
    }

    public void hideConfirmDialog() {
        try {
            // A dialog that was never added stays referenced.
            if (dialog != null && dialog.isAdded()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // isTimer set to true keeps the badge hidden. moveToCenter set to true puts the button back at
    // the left edge, halfway down. Either way any dialog is closed, the button is fully opaque,
    // and a fresh idle cycle starts.
    public void show(boolean isTimer, boolean moveToCenter) {

        try {

            layoutFloat.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.GONE);

            floatArea.show();
            if (moveToCenter) {
                floatArea.moveTo(0, boundHeight / 2);
            }
            hideConfirmDialog();
            fadeIn(false);
            idleHandler.removeCallbacksAndMessages(null);
            idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
            // With no unread notifications, the badge is hidden and the hide preference is reset
            // to false.
            if (NotificationUtils.hasNtf(activity)) {
                 if (!isTimer && !isShowingMenu) {
                        Log.d(TAG, "Vao day 5");
                        floatButtonNtf.setVisibility(View.VISIBLE);
                        updateFloatButtonNotf();

                }else{
                 Log.d(TAG, "Vao day 1");
                 floatButtonNtf.setVisibility(View.GONE);

             }
             } else {
                Log.d(TAG, "Vao day 4");
                floatButtonNtf.setVisibility(View.GONE);
                Preference.save(activity, "shared_pref_hide_float_button", false);

             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes the menu and hides the button, the bottom layout and the gesture view. It does not
    // remove the window, which dismiss does.
    public void hide() {
        try {
            hideMenu();
            layoutFloat.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            floatArea.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Unless the user hid the button, it is shown again (centred only if it was hidden) and the
    // menu refreshed. The shake animation then plays in every case, the unread flag is cleared,
    // and the button is pulled back from any slide-aside.
    public void viberate() {
        try {
            if (!Preference.getBoolean(activity, "shared_pref_hide_float_button", false)) {
                Log.d(TAG, "AAA : " + FloatButtonTimerHelper.isRuningTimer());
                show(FloatButtonTimerHelper.isRuningTimer(), !isShowing());
                floatMenu.refreshFloatMenu();
            }
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.viberate);
            floatButton.startAnimation(animation);
            GameConfigManager.getInstance().setHasUnreadNotifications(false);

            animationLayout.setX(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reports layoutFloat's visibility. Returns false if that throws, for example before initView
    // has run.
    public boolean isShowing() {
        try {
            return layoutFloat.getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isShowingConfirmDialog() {
        try {
            // isVisible is stricter than the isAdded check in hideConfirmDialog: the dialog must
            // be added and actually showing.
            return dialog != null && dialog.isVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Removes the overlay window and dismisses the menu and gesture views. Nulling rootView makes
    // a late layout callback return early.
    public void dismiss() {
        try {
            rootView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(rootView);


            if (floatMenu != null) {
                floatMenu.dismiss();
            }
            if (floatArea != null) {
                floatArea.dismiss();
            }

            rootView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Screen coordinates taken from floatArea; 0 if that call throws.
    public int getFloatButtonX() {
        try {
            return floatArea.getX();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getFloatButtonY() {
        try {
            return floatArea.getY();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Replaced by the stored list each time startTimer runs.
    ArrayList<TimerObject> listTimers = new ArrayList<>();
    // Picks one stored timer and, if it is running now, starts the pulse and the countdown toward
    // its end. An expired timer is removed and the method runs again. When the countdown finishes,
    // the running flags are cleared, the badge can come back, and startTimer runs again 1500 ms
    // later for the next timer.
    public void startTimer() {
        Log.d(TAG, "startTimer");
        try {
            long now = Calendar.getInstance().getTimeInMillis();
            TimerData timerData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
            if (timerData!=null) {

                listTimers =  timerData.getListTimerObject();

                Log.i(TAG, "Now: ");

                if (listTimers.isEmpty()) {
                    Log.d(TAG, "Queue timer is empty!");

                    return;
                }

                if (countdownTimer != null){
                    // Keeps the chronometer's visibility in step with whether it is running before
                    // a new timer is chosen.
                    countdownTimer.setVisibility(countdownTimer.isRunning() ? View.VISIBLE : View.GONE);
                }

                // The first entry is the default when no timer has started yet.
                startTime = listTimers.get(0).getStartTime();
                endTime = listTimers.get(0).getEndTime();
                timerId = listTimers.get(0).getId();
                Log.i(TAG, "start: " + startTime + " , end :" + endTime + " , " + now);
                for (int i = 0; i < listTimers.size(); i++) {
                    // Takes the first entry whose start is strictly before now. For example, with
                    // entries (2000–3000) and (500–1500) and now 1000, the second is chosen.
                    if (listTimers.get(i).getStartTime() < now) {
                        startTime = listTimers.get(i).getStartTime();
                        endTime = listTimers.get(i).getEndTime();
                        timerId = listTimers.get(i).getId();
                        break;
                    }
                }


                // After removeData, an empty list ends the chain; otherwise startTimer re-reads
                // the stored data and chooses again.
                if (endTime < now) {
                    Log.d(TAG, "End time < Now, restart timer :endTime "+endTime + " , now:"+now);
                    try {
                        TimerObject removeTimerObject = new TimerObject(timerId, startTime, endTime);
                        timerData.removeData(activity, removeTimerObject, listTimers);
                        if (listTimers.isEmpty()){
                            return;
                        }
                        startTimer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                Log.i(TAG, "Countdown time: " + startTime + " ," + endTime);
                // A chosen timer that has not started yet leaves nothing running.
                if (startTime <= now && endTime > now) {
                    // INVISIBLE hides the badge but keeps its space in the layout.
                    floatButtonNtf.setVisibility(View.INVISIBLE);
                    long timeLeft = endTime - now;
                    FloatButtonTimerHelper.setisRuningTimer(true);
                    Log.i(TAG, "Countdown time: " + timeLeft / 1000 + "s");
                    // One 2000 ms colour cycle per two whole seconds left, e.g. 90500 ms left
                    // gives 45 repeats. A pulse from an earlier call is cancelled first.
                    int loop = (int) (timeLeft / 2000);
                    if (colorAnimation != null) {
                        colorAnimation.cancel();
                    }
                    colorAnimation = new ValueAnimator();
                    colorAnimation.setIntValues(Color.parseColor("#ee4242"),Color.parseColor("#ad2020"));
                    colorAnimation.setEvaluator(new ArgbEvaluator());
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            countdownTimer.setBackgroundColor((Integer) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.setRepeatCount(loop);
                    colorAnimation.setDuration(2000);
                    colorAnimation.start();
                    countdownTimer.setVisibility(View.VISIBLE);
                    // The timer strip is shown only while the menu is closed.
                    if (!isShowingMenu) {
                        timerLayout.setVisibility(View.VISIBLE);

                    }
                    // now + timeLeft is endTime, so the chronometer counts down to the timer's end.
                    countdownTimer.setBase(Calendar.getInstance().getTime().getTime() + timeLeft);
                    countdownTimer.setCountdownListener(new CountdownChronometer.CountdownListener() {
                        @Override
                        public void done() {
                            Log.d(TAG,"Countdown done!");
                            try {
                                if (countdownTimer != null) {
                                    countdownTimer.setVisibility(View.GONE);
                                    timerLayout.setVisibility(View.GONE);

                                    FloatButtonTimerHelper.setcanRunTimer(false);
                                    FloatButtonTimerHelper.setisRuningTimer(false);

                                    floatMenu.refreshFloatMenu();
                                    countdownTimer.clearAnimation();
                                    countdownTimer.clearComposingText();
                                    countdownTimer.clearFocus();

                                }
                                if(NotificationUtils.hasNtf(activity)){
                                    floatButtonNtf.setVisibility(View.VISIBLE);
                                }

                                // The new Handler belongs to the thread that calls done.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startTimer();
                                    }
                                }, 1500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    countdownTimer.start();
                    Log.d(TAG,"Start countdown");

                } else {
                    Log.d(TAG,"Events have not started yet!");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isStartShowMenu() {
        return startShowMenu;
    }
}
