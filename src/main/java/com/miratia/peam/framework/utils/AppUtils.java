/*
 * Small app-level helpers that rely on the application context held by PeamApplication. The
 * density conversion sizes the out-of-area guide dialog. That dialog inflates a layout, sizes its
 * ViewPager from the screen width and fills it with two generated cards, each an image with text
 * over it. A boolean preference is shared state between calls: the guide checks it first and sets
 * it once the user cancels or confirms, so later calls return without showing anything. The other
 * helpers read the package version name and send an in-process out-of-memory broadcast.
 */
package com.miratia.peam.framework.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.peam.PeamApplication;
import com.miratia.peam.R;
import com.miratia.peam.framework.PreferenceHelper;

public class AppUtils {

    /**
     * Converts density-independent pixels to pixels with the application's display metrics rather
     * than a caller's context; at density 2.0, 20dp gives 40.0px.
     */
    public static float dpToPx(float dip) {
        Resources r = PeamApplication.getAppContext().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Returns the versionName of this app's own package, or an empty string if the package lookup
     * throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process for the
     * same action string get it; the resource id is turned into text here and carried as a string
     * extra.
     */
    public static void sendOutOfMemoryBroadcast(int resid) {
        Intent intent = new Intent("OUT_OF_MEMORY_NOTI_ACTION");
        intent.putExtra("OUT_OF_MEMORY_NOTI_MSG", PeamApplication.getAppContext().getString(resid));
        LocalBroadcastManager.getInstance(PeamApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void showOutOfAreaGuide(final Context context) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context.getApplicationContext());
        // Once this flag is true the method returns at once and the guide is not shown again.
        if (preferenceHelper.getBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE")) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_out_of_range_guide, null);
        ViewPager viewPager = view.findViewById(R.id.popup_out_of_range_guide_viewpager);
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The card is three quarters of the screen width with a fixed 1.64 height ratio; on a
        // 1080px-wide screen this gives 810 by 1328 after the int casts.
        int cardViewWidth = displayWidth * 3 / 4;
        int cardViewHeight = (int) (1.64F * cardViewWidth);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cardViewWidth, cardViewHeight);
        viewPager.setLayoutParams(layoutParams);
        int cardViewPadding = (int) dpToPx(20);
        viewPager.setPadding(cardViewPadding, cardViewPadding, cardViewPadding, cardViewPadding);
        viewPager.setPageMargin(cardViewPadding / 2);
        // With clipping off, neighbouring pages can draw inside the 20dp padding, and the page
        // margin of half the padding keeps them apart.
        viewPager.setClipToPadding(false);
        viewPager.setAdapter(new PagerAdapter() {
            // Images and texts are parallel arrays indexed by page position; getCount uses only
            // the image array, so both arrays must keep the same length.
            int[] mImageIds = new int[]{
                    R.drawable.out_of_area2,
                    R.drawable.out_of_area1
            };
            int[] mContentIds = new int[]{
                    R.string.out_of_area2,
                    R.string.out_of_area1
            };

            @Override
            public int getCount() {
                return mImageIds.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the card view itself
                // as the page key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FrameLayout cardView = new FrameLayout(container.getContext());
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                int space = (int) dpToPx(20);
                params.setMargins(space, space, space, space);
                cardView.setLayoutParams(params);
                cardView.setBackgroundColor(Color.WHITE);
                cardView.setElevation(dpToPx(5));

                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(mImageIds[position]);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                cardView.addView(imageView, imageParams);

                // FrameLayout stacks children in the order they are added, so the centred red text
                // is drawn over the full-size image.
                TextView textView = new TextView(container.getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                textView.setTextColor(Color.RED);
                textView.setText(mContentIds[position]);
                textView.setGravity(Gravity.CENTER);
                cardView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                container.addView(cardView);
                return cardView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        builder.setView(view);
        // The flag is written only here and in the confirm button handler, so closing the dialog
        // any other way leaves the guide to show again on the next call.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context.getApplicationContext());
                preferenceHelper.putBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE", true);
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context.getApplicationContext());
                preferenceHelper.putBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE", true);
            }
        });
        builder.show();
    }
}
