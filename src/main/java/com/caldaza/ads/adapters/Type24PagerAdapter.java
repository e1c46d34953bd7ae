/*
 * Backs the popup ad's pager. Each page is an ImageView made in instantiateItem from the item's
 * downloaded banner bytes, added to the container and returned as its own key, which
 * isViewFromObject and destroyItem rely on. The dialog supplies the context for views and
 * resources.
 */
package com.caldaza.ads.adapters;

import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldaza.ads.dialogs.BaseDialog;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;

import java.util.ArrayList;

/**
 * One banner image a page. The banners arrive as plain image bytes, so isEncrypted changes nothing.
 */
public class Type24PagerAdapter extends PagerAdapter {

    private final ArrayList<MAdItem> items;

    private final BaseDialog dialog;

    public Type24PagerAdapter(ArrayList<MAdItem> items, boolean isEncrypted, BaseDialog dialog) {
        // The caller's list is kept by reference, so the pager picks up later changes to it only
        // after notifyDataSetChanged.
        this.items = items;
        this.dialog = dialog;
    }

    /**
     * The item shown on the page at position, or null outside the list.
     */
    public MAdItem getCurrentItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(dialog.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        boolean isLandscape = DeviceUtils.getScreenOrientation(dialog.getContext()) == Configuration.ORIENTATION_LANDSCAPE;
        // The size GifUtils returns is unused here, because FIT_CENTER fits the image to the page.
        // Null banner data leaves the page blank.
        GifUtils.loadBytesToGifImage(dialog.getContext(), items.get(position).getBannerData(), imageView, isLandscape);

        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
