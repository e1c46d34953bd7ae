/*
 * Shows a model's ad items as a swipeable, optionally auto-scrolling pager with page indicators, a
 * title label and a coin label. The three clickable areas open the current page's link and then
 * close the dialog. onCreate binds the views, builds the adapter over the model's items and fills
 * the labels from the first item. After that, page selections refresh the labels through
 * updateFeatureTitle. show() then sizes the pager to the first item's banner for the current
 * orientation. Each stage catches and prints its own exceptions, so a failure leaves the dialog
 * partly set up instead of crashing.
 */
package com.caldaza.ads.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldaza.ads.R;
import com.caldaza.ads.adapters.Type24PagerAdapter;
import com.caldaza.ads.helper.autoscrollviewpager.AutoScrollViewPager;
import com.caldaza.ads.models.MAd;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.TouchOutSideDialogContentDetector;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.MobIndicator;

import java.util.ArrayList;

public class Type_2_4_Dialog extends BaseDialog {

    /**
     * Root View
     */
    protected View rootView;

    /**
     * Layout container indicators
     */
    private MobIndicator layoutIndicators;

    /**
     * Button close the full screen view.
     */
    protected ImageButton btnClose;

    /**
     * Textview of the name of games
     */
    protected TextView txtNameGame;

    /**
     * Textview of the coin of games
     */
    protected TextView txtCoin;

    /**
     * View Pager
     */
    protected AutoScrollViewPager viewPager;

    /**
     * Adapter for view pager
     */
    private Type24PagerAdapter adsPagerAdapter;

    /**
     * Items shown in the view pager
     */
    protected ArrayList<MAdItem> adItems;

    /**
     * Clickable layouts
     */
    private LinearLayout layoutGameName;
    private RelativeLayout layoutDownload;

    private TextView txtDownload;
    private Button btnCategoryName;

    /**
     * Always set to true in onCreate and only handed to the pager adapter.
     */
    private boolean isEncrypted;

    private final String TAG = Type_2_4_Dialog.class.getSimpleName();

    /**
     * Make the partial click view will detect the clicked and will close the dialog.
     */
    private GestureDetector gestureDetector;

    /**
     * The gesture detector gets this dialog as its target. A failure here is only printed, which
     * leaves gestureDetector null.
     */
    public Type_2_4_Dialog(Activity context, MAd model) {
        super(context, model);

        try {
            gestureDetector = new GestureDetector(context, new TouchOutSideDialogContentDetector(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Each cast below assumes the layout's view type. A mismatch or a missing layout
            // throws into the catch at the end of onCreate, which skips all remaining setup.
            setContentView(R.layout.dialog_popup_2_4_);

            // get views and layouts
            rootView = findViewById(R.id.layout_root);
            btnClose = (ImageButton) findViewById(R.id.btn_close);
            txtNameGame = (TextView) findViewById(R.id.txt_game_name);
            txtCoin = (TextView) findViewById(R.id.txt_mobcoin);
            viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
            txtDownload = (TextView) findViewById(R.id.txt_download);
            btnCategoryName = (Button)findViewById(R.id.btn_category_game);
            layoutGameName = (LinearLayout) findViewById(R.id.layout_game_name);
            layoutDownload = (RelativeLayout) findViewById(R.id.layout_game_download);

            // event
            layoutGameName.setOnClickListener(onClickListener);
            layoutDownload.setOnClickListener(onClickListener);
            btnCategoryName.setOnClickListener(onClickListener);

            isEncrypted = true;
            adItems = model.getAdItems();

            // The pager
            adsPagerAdapter = new Type24PagerAdapter(adItems, isEncrypted, this);
            viewPager.setAdapter(adsPagerAdapter);

            // Indicators
            layoutIndicators = (MobIndicator) findViewById(R.id.layout_indicators);
            layoutIndicators.setViewPager(viewPager);

            // close
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            };

            // On Touch the root view will call Gesture Dedector event intercept Touch
            rootView.setOnTouchListener(new View.OnTouchListener() {
             @Override
             @SuppressLint("ClickableViewAccessibility")
             public boolean onTouch(View view, MotionEvent motionEvent) {
                 // Every touch on the root view is fed to the detector and then consumed by
                 // returning true, so none of them travels further.
                 gestureDetector.onTouchEvent(motionEvent);
                 return true;
            }
            });


            // The labels start from the first item; the page listener added below keeps them in
            // step with later page changes.
            initCoin_NameGame();
            // set button close
            btnClose.setOnClickListener(closeListener);

            // set right padding for the download text in landscape when the item has coins.
            int orientation = DeviceUtils.getScreenOrientation(activity);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // An empty item list throws here in landscape and skips the auto-scroll and
                // page-listener setup. The test is != 0, so a negative coin also adds the padding.
                if ((txtDownload != null) && (adItems.get(0).getCoin() != 0)) {
                    int padding = Utils.dpToPx(activity, 20);
                    // Only the right edge is padded; left, top and bottom are reset to 0.
                    txtDownload.setPadding(0, 0, padding, 0);
                }
            }

            // set auto scroll timer view pager
            if (model.getAutoSlideTime() > 0) {
                viewPager.setInterval(model.getAutoSlideTime());
                // auto scroll view pager
                viewPager.startAutoScroll();
            }

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Update name of the featured game.
                    updateFeatureTitle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Button event on click
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                // The adapter maps the pager position to an item. A null item just closes the
                // dialog without opening anything.
                MAdItem adItem = adsPagerAdapter.getCurrentItem(viewPager.getCurrentItem());

                if (adItem == null) {
                    dismiss();
                    return;
                }

                // If startActivity throws, for example because no app handles the link, the catch
                // skips dismiss() and the dialog stays open.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, adItem.getExternalUri());
                activity.startActivity(browserIntent);

                dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Initializing the name and coin
     */
    private void initCoin_NameGame() {
        try {

            // Tablets show the full title; other devices get the title passed through
            // Utils.splitString.
            String gameName = activity.getResources().getBoolean(R.bool.isTablet) ? adItems.get(0).getTitle() : Utils.splitString(adItems.get(0).getTitle());
            txtNameGame.setText(gameName);

            // check to see if the item has coins.
            if (adItems.get(0).getCoin() > 0) {
                txtCoin.setVisibility(View.VISIBLE);
                txtCoin.setText("+" + adItems.get(0).getCoin());
            } else {
                txtCoin.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update name of the featured.
     *
     * @param position
     */
    private void updateFeatureTitle(final int position) {
        try {
            for (int i = 0; i < adItems.size(); i++) {

                if (i == position) {
                    String gameName = activity.getResources().getBoolean(R.bool.isTablet) ? adItems.get(i).getTitle() : Utils.splitString(adItems.get(i).getTitle());
                    txtNameGame.setText(gameName);

                    // check to see if the item has coins.
                    if (adItems.get(i).getCoin() > 0) {
                        txtCoin.setVisibility(View.VISIBLE);
                        txtCoin.setText("+" + adItems.get(i).getCoin());
                    } else {
                        txtCoin.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void show() {
        // The base dialog is shown first; the sizing below only adjusts the pager afterwards.
        super.show();

        try {
            // An empty item list throws here, and the catch leaves the pager at its layout size.
            MAdItem ad = adItems.get(0);

            if (ad == null) return;

            byte[] bannerData = ad.getBannerData();

            // Size the pager to the first banner for the current orientation.
            int orientation = DeviceUtils.getScreenOrientation(activity);

            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

            // The returned array is read as width at index 0 and height at index 1.
            float[] size = GifUtils.loadBytesToGifImage(activity, bannerData, null, isLandscape);

            // A width of zero or less leaves the pager at its layout size.
            if ((int) size[0] <= 0) {
                return;
            }

            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            // A result of {480.9, 270.2} gives a pager of 480 by 270 pixels.
            params.width = (int) size[0];
            params.height = (int) size[1];

            // The changed params only take effect once they are set back on the view.
            viewPager.setLayoutParams(params);



        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
