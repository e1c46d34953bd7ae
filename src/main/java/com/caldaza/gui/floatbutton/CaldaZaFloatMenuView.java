/*
 * Shows a full-screen transparent overlay window that holds a grid of menu items built from the
 * game config, placed beside a floating icon. The constructor attaches the window, builds the rows
 * and hides it. show or showInReverse then place the menu to the right or left of the icon at its
 * height, and a touch outside the items hides it again. Notification badges are shared ImageViews
 * looked up by menu or sub-menu id, refreshed on each build and show. updateCountdownTimer runs a
 * countdown on one chosen item and pulses its background color.
 */
package com.caldaza.gui.floatbutton;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.MobMenu;
import com.caldaza.model.MobMenuItem;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;

public class CaldaZaFloatMenuView {
	View rootView;
	View layoutMenu;
	View timerView;
	/**
	 * Icon height in dp. Every use multiplies it by density cast to an int, so at density 2.75 it
	 * becomes 44 × 2 = 88 px.
	 */
	private static int MENU_HEIGHT = 44; // DP
	private static final String TAG = null;
	float density;
	Activity activity;
	float screenHeight;
	EventListener eventListener;
	private View menuItemCountdownTimer;
	private ValueAnimator colorAnimator;
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, ImageView> ntfImageViews = new HashMap<Integer, ImageView>();
	private OnClickOutsideListener clickOutsideListener;

	public void setClickOutsideListenter(OnClickOutsideListener clickOutsideListener) {
		this.clickOutsideListener = clickOutsideListener;
	}

	/**
	 * density and screenHeight are set before attachView and initView run, because show reads
	 * them. initView also needs the rootView that attachView inflates.
	 */
	public CaldaZaFloatMenuView(Activity activity) {
		this.activity = activity;
		this.density = DeviceUtils.getDensity(activity);
		this.screenHeight = DeviceUtils.getScreenHeightInPixels(activity);
		attachView();
		initView();
	}

	@SuppressLint("InflateParams")
	public void attachView() {
		try {
			this.rootView = LayoutInflater.from(activity).inflate(R.layout.float_menu, null);
			WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			// From Android O onward overlays must use TYPE_APPLICATION_OVERLAY, and older versions
			// use TYPE_PHONE. Both windows cover the whole screen without taking key focus.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final WindowManager.LayoutParams layoutParams =
						new WindowManager.LayoutParams
								(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
										PixelFormat.TRANSPARENT);
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

				windowManager.addView((rootView), layoutParams);
			} else {
				final WindowManager.LayoutParams layoutParams =
						new WindowManager.LayoutParams
								(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.TYPE_PHONE,
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
										PixelFormat.TRANSPARENT);

				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				windowManager.addView(rootView, layoutParams);
			}

		} catch (Exception e) {
			// A failed addView, for example without overlay permission, is only logged, so
			// rootView stays inflated but is not attached.
			e.printStackTrace();
		}

	}

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public void initView() {
		try {
			// Item views consume their own clicks, so touches that reach the root fall outside the
			// items. Returning true consumes them.
			rootView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hide();

					CaldaZaOverlayView.setNtf(true);
					if (clickOutsideListener != null) {
						clickOutsideListener.onClickOutSide();
					}
					return true;
				}
			});
			layoutMenu = rootView.findViewById(R.id.layout_menu);
			// The rows are built before hide so that hide has a layoutMenu whose alpha it can
			// reset.
			updateMenu();
			hide();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	interface EventListener {
		void onHide();

		void onClick(View view, MobMenuItem mobMenuItem);

		void onShow();
	}

	public void show(int iconMargin, int rootY, boolean isAnimate) {
		try {
			// onShow fires only when the view goes from not visible to visible, so calling show
			// again while it is open does not repeat it.
			if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
				eventListener.onShow();
			}
			rootView.setVisibility(View.VISIBLE);

			// Update Layout
			WindowManager windowManager =
					(WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
			// Shifts the whole window right by one icon width so the menu opens to the right of
			// the icon.
			params.x = MENU_HEIGHT * (int) density;
			windowManager.updateViewLayout(rootView, params);

			// The menu is centered on the icon, then snapped to an edge if that runs off screen.
			// With an 88 px icon, a 200 px menu and rootY 10, the centered top is (88-200)/2+10 =
			// -46. The clamp gives 0, which is greater, so topMargin becomes rootY and the tops
			// align. With rootY 1850 on a 1920 px screen, the centered top of 1794 is clamped to
			// 1720, which is smaller, so topMargin becomes 1850+88-200 = 1738 and the bottoms
			// align.
			int topMargin = (MENU_HEIGHT * (int) density - layoutMenu.getHeight()) / 2 + rootY;
			int clampedTop = Math.min((int) (screenHeight - layoutMenu.getHeight()), Math.max(0, topMargin));
			if (clampedTop < topMargin) {
				topMargin = rootY + MENU_HEIGHT * (int) density - layoutMenu.getHeight();
			} else if (clampedTop > topMargin) {
				topMargin = rootY;
			}

			RelativeLayout.LayoutParams menuParams =
					(RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
			menuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			// Leaves an extra 8 px per density unit between the icon and the menu.
			menuParams.leftMargin = iconMargin + 8 * (int) density;
			menuParams.topMargin = topMargin;
			if (isAnimate) {
				// hide left alpha at 0, so this fade is what makes the menu visible again.
				layoutMenu.animate().setDuration(400).alpha(100);
			}
			updateMenuNtf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInReverse(int iconMargin, int rootY, boolean isAnimate) {
		try {
			if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
				eventListener.onShow();
			}
			rootView.setVisibility(View.VISIBLE);
			// Update Layout
			WindowManager windowManager =
					(WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
			// The window stays at the left edge, and the menu is pinned to the parent's right edge
			// instead, mirroring show.
			params.x = 0;
			windowManager.updateViewLayout(rootView, params);

			int topMargin = (MENU_HEIGHT * (int) density - layoutMenu.getHeight()) / 2 + rootY;
			int clampedTop = Math.min((int) (screenHeight - layoutMenu.getHeight()), Math.max(0, topMargin));
			if (clampedTop < topMargin) {
				topMargin = rootY + MENU_HEIGHT * (int) density - layoutMenu.getHeight();
			} else if (clampedTop > topMargin) {
				topMargin = rootY;
			}

			RelativeLayout.LayoutParams menuParams =
					(RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
			menuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			menuParams.rightMargin = iconMargin + 8 * (int) density;
			menuParams.topMargin = topMargin;
			if (isAnimate) {
				layoutMenu.animate().setDuration(400).alpha(100);
			}
			updateMenuNtf();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void hide() {
		try {
			// onHide fires only on the change from visible, so hiding an already hidden menu stays
			// silent.
			if (eventListener != null && rootView.getVisibility() == View.VISIBLE) {
				eventListener.onHide();
			}
			rootView.setVisibility(View.INVISIBLE);
			layoutMenu.setAlpha(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void dismiss() {
		try {
			rootView.setVisibility(View.GONE);
			WindowManager windowManager =
					(WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			// After removal, a later show fails in updateViewLayout, and that failure is only
			// caught and logged.
			windowManager.removeView(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("InflateParams")
	void updateMenu() {
		try {
			((ViewGroup) layoutMenu).removeAllViews();
			MobMenu mobMenu = GameConfigManager.getInstance().getMobMenu();
			if (mobMenu == null) {
				return;
			}

			ArrayList<MobMenuItem> menuItems = mobMenu.getMenuItems();
			Stack<View> itemViews = new Stack<View>(); // menu item views, pushed in reverse order
			// Walking backward and pushing onto the stack means that popping later gives the items
			// back in config order.
			for (int i = menuItems.size() - 1; i >= 0; i--) {
				final MobMenuItem menuItem = menuItems.get(i);

				// Items not flagged for horizontal display get no view and no badge entry.
				if (menuItem.shouldShowHorizontal()) {
					final View view = LayoutInflater.from(activity).inflate(R.layout.float_menu_item, null);
					TextView title = (TextView) view.findViewById(R.id.title);
					ImageView image = view.findViewById(R.id.image);
					ImageView ntfImg = view.findViewById(R.id.img_notification);
					// Overwritten for each item. The loop below reassigns it, ending on the first
					// item in display order.
					timerView = view.findViewById(R.id.countdown_timer_layout);

					if (menuItem.isTab()) {
						for (int subMenuId : menuItem.getSubMenuIds()) {
							ntfImageViews.put(subMenuId, ntfImg);
						}
						ntfImageViews.put(menuItem.getId(), ntfImg);
					} else {
						ntfImageViews.put(menuItem.getId(), ntfImg);
					}
					Log.d("acb", "go here!");
					String label = menuItem.getLabelHorizontal();
					title.setText(label);
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

					UrlImageViewHelper.setUrlDrawable(image, menuItem.getIconUrlHorizontal());
					Log.d(TAG, "FloatButtonTimerHelper.isRuningTimer():" + FloatButtonTimerHelper.isRuningTimer());
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (eventListener != null) {
								eventListener.onClick(v, menuItem);
							}
						}
					});
					// The item whose horizontal label matches one of these three strings, ignoring
					// case, gets the countdown. If several match, the last one visited wins, and
					// because the loop runs backward that is the earliest in config order.
					if ("tin tức".equalsIgnoreCase(label)) {
						menuItemCountdownTimer = view;
					}
					if ("News".equalsIgnoreCase(label)) {
						menuItemCountdownTimer = view;
					}
					if ("新闻".equalsIgnoreCase(label)) { //chinese
						menuItemCountdownTimer = view;
					}
					itemViews.push(view);
				}
			}

			for (int i = 0; i < itemViews.size(); i++) {
				Log.d("acb", "go here!" + itemViews.size() + " " + i);
				timerView = itemViews.get(i).findViewById(R.id.countdown_timer_layout);

				if (FloatButtonTimerHelper.isRuningTimer()) {
					// Stack index 0 holds the last config item, and higher indices are popped
					// first. So the indices above size-5 are the four items popped first, which
					// fill the first row. With 6 items, indices 2 to 5 show the timer and indices
					// 0 and 1 hide it.
					if (itemViews.size() <= 4) {
						//not scroll
						timerView.setVisibility(View.VISIBLE);
					} else if (i > itemViews.size() - 5) {
						//scroll
						timerView.setVisibility(View.VISIBLE);
					} else {
						//scroll
						timerView.setVisibility(View.GONE);
					}
				} else {
					timerView.setVisibility(View.GONE);
				}
			}
			// Pops up to four views per TableRow, so 6 items give rows of 4 and 2.
			while (!itemViews.isEmpty()) {
				TableRow tableRow = new TableRow(activity);
				tableRow.setGravity(Gravity.CENTER_VERTICAL);
				for (int j = 0; j < 4; j++) {
					if (!itemViews.isEmpty()) {
						View itemView = itemViews.pop();
						tableRow.addView(itemView);
					} else {
						break;
					}
				}
				((ViewGroup) layoutMenu).addView(tableRow);
			}

			updateMenuNtf();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateMenuNtf() {
		try {
			if (ntfImageViews == null) {
				return;
			}
			// Clears every badge first, so only ids in the current notification list end up shown.
			ArrayList<ImageView> values = new ArrayList<ImageView>(ntfImageViews.values());
			for (int i = 0; i < values.size(); i++) {
				ImageView ntfView = values.get(i);
				if (ntfView != null) {
					ntfView.setVisibility(View.GONE);
				}
			}

			// timerView is the first item's, which is in the first row. It exists once any item
			// has a badge view.
			if (!values.isEmpty()) {
				if (FloatButtonTimerHelper.isRuningTimer()) {
					timerView.setVisibility(View.VISIBLE);
				} else {
					timerView.setVisibility(View.GONE);
				}
			}

			// Ids with no mapped badge, such as those of items hidden horizontally, are skipped.
			ArrayList<Integer> ntfs = NotificationUtils.getNtfs(activity);
			if (ntfs == null) {
				return;
			}
			for (int i = 0; i < ntfs.size(); i++) {
				Log.d(TAG, "ntfs size:" + ntfs.size());
				Log.d(TAG, "ntfs value:" + ntfs.get(i));
				ImageView ntfView = ntfImageViews.get(ntfs.get((i)));
				if (ntfView != null) {
					ntfView.setVisibility(View.VISIBLE);
				}
				// Ids 2 and 3 keep their badge hidden while the timer runs, even though the loop
				// just showed it.
				if (ntfView != null && FloatButtonTimerHelper.isRuningTimer()
						&& (ntfs.get(i) == 2 || ntfs.get(i) == 3)) {
					ntfView.setVisibility(View.GONE); // Vì timer đang chạy
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateCountdownTimer(long timeLeftInMilis) {
		Log.d(TAG, "updateCountdownTimer: " + timeLeftInMilis);
		try {
			if (menuItemCountdownTimer == null) {
				return;
			}
			final CountdownChronometer countDownTimer =
					(CountdownChronometer) menuItemCountdownTimer.findViewById(R.id.countdown_timer);
			final View timerView = menuItemCountdownTimer.findViewById(R.id.countdown_timer_layout);
			countDownTimer.setCountdownListener(new CountdownChronometer.CountdownListener() {

				@Override
				public void done() {
					if (countDownTimer != null) {
						countDownTimer.setVisibility(View.GONE);
						timerView.setVisibility(View.GONE);
					}

				}
			});

			// Less than one whole second left, for example 999 ms, rounds down to 0 and hides the
			// countdown without starting it.
			if ((timeLeftInMilis / 1000) <= 0) {
				countDownTimer.setVisibility(View.GONE);
				timerView.setVisibility(View.GONE);
				return;
			} else {
				// Cancelling the previous animator stops two pulses from driving the same
				// background.
				if (colorAnimator != null) {
					colorAnimator.cancel();
				}
				colorAnimator = new ValueAnimator();
				// One 1000 ms cycle per whole second left. The repeat count adds that many runs
				// after the first, so 5500 ms gives repeat 5 and about 6 s of pulsing.
				int repeat = (int) (timeLeftInMilis / 1000);
				colorAnimator.setIntValues(Color.parseColor("#ee4242"), Color.parseColor("#ad2020"));
				colorAnimator.setEvaluator(new ArgbEvaluator());
				ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						countDownTimer.setBackgroundColor((Integer) animator.getAnimatedValue());
					}
				};
				colorAnimator.addUpdateListener(listener);
				colorAnimator.setRepeatCount(repeat);
				colorAnimator.setDuration(1000);
				colorAnimator.start();

				timerView.setVisibility(View.VISIBLE);
				countDownTimer.setVisibility(View.VISIBLE);
			}

			// The base is the current wall-clock time plus the time remaining.
			countDownTimer.setBase(Calendar.getInstance().getTimeInMillis() + timeLeftInMilis);
			countDownTimer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshFloatMenu() {
		// Rebuilds the rows from the latest config and refreshes the badges.
		updateMenu();
	}

	public interface OnClickOutsideListener {
		public void onClickOutSide();
	}
}
