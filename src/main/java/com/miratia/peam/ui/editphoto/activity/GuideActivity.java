/*
 * Runs a paged help tour in which each page is a GuideFragment built from four parallel
 * resource-id arrays held by the inner adapter. The Prev and Next buttons move the ViewPager one
 * page at a time, and Next on the last page closes the activity. While the pager scrolls, a page
 * listener relabels Next as Close on the last page and hides Prev on the first. A
 * ViewPagerIndicatorView is bound to the same pager so that it tracks the current page.
 */
package com.miratia.peam.ui.editphoto.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.miratia.peam.R;
import com.miratia.peam.framework.commonui.ViewPagerIndicatorView;
import com.miratia.peam.ui.editphoto.view.GuideFragment;

public class GuideActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager pager;
    private Button prevButton;
    private Button nextButton;

    private GuidePagerAdapter pagerAdapter;

    @Override
    public void onClick(View v) {
        // -1 stays as a sentinel for clicks from any other view, so the check at the end leaves
        // the page unchanged.
        int pos = -1;

        switch( v.getId() ) {
            case R.id.activity_guide_btn_prev:
                pos = pager.getCurrentItem() - 1;
                // On the first page Prev does nothing, because there is no page 0 - 1.
                if( pos < 0 ) {
                    return;
                }
                break;

            case R.id.activity_guide_btn_next:
                pos = pager.getCurrentItem() + 1;
                // With 11 pages, Next from page 10 gives pos 11, which is not below the count, so
                // the tour closes instead of paging.
                if( pos >= pagerAdapter.getCount() ) {
                    finish();
                    return;
                }
                break;

        }
        if( pos >= 0 ) {
            pager.setCurrentItem(pos);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        pager = findViewById(R.id.activity_guide_vp);
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the scroll, so the label changes while the
                // last page is still sliding in. Prev visibility is only updated for earlier
                // pages, so on the last page it keeps its previous state.
                if (position < pagerAdapter.getCount() - 1) {
                    nextButton.setText(R.string.next);
                    prevButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                } else if (position == pagerAdapter.getCount() - 1) {
                    nextButton.setText(R.string.close);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ViewPagerIndicatorView indicator = findViewById(R.id.activity_guide_indicator_view);
        indicator.setViewPager(pager);

        prevButton = findViewById(R.id.activity_guide_btn_prev);
        nextButton = findViewById(R.id.activity_guide_btn_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Supplies one fragment per index of the four parallel arrays, so every array must hold the
     * same number of entries as textResIds.
     */
    class GuidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * -1 marks a page with no image; together with videoResIds, page 0 and pages 7 to 10 show
         * an image and pages 1 to 6 show a video.
         */
        private final int[] imageResIds = {
                R.drawable.guide_image1
                , -1, -1, -1, -1, -1, -1, R.drawable.guide_image6, R.drawable.guide_image7, R.drawable.guide_image8, R.drawable.guide_image9};

        private final int[] videoResIds = {
                -1, R.raw.transform, R.raw.magic_tool, R.raw.eraser, R.raw.crop_pentool, R.raw.crop_path, R.raw.stamp, -1, -1, -1, -1};

        private final int[] titleResIds = {
                R.string.guide_title1, R.string.guide_title2, R.string.guide_title3, R.string.guide_title4, R.string.guide_title5, R.string.guide_title6
                , R.string.guide_title7, R.string.guide_title8, R.string.guide_title9, R.string.guide_title10, R.string.guide_title11};

        private final int[] textResIds = {
                R.string.guide_text1, R.string.guide_text2, R.string.guide_text3, R.string.guide_text4, R.string.guide_text5, R.string.guide_text6
                , R.string.guide_text7, R.string.guide_text8, R.string.guide_text9, R.string.guide_text10, R.string.guide_text11};

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Fragment에 보여지는 데이터 설정
            Bundle args = new Bundle();
            // -1 values are passed through unchanged under the same keys, so the fragment receives
            // them as no-resource markers.
            args.putInt("EXTRA_IMAGE_RES_ID", imageResIds[position]);
            args.putInt("EXTRA_VIDEO_RES_ID", videoResIds[position]);
            args.putInt("EXTRA_TITLE_RES_ID", titleResIds[position]);
            args.putInt("EXTRA_CONTENTS_RES_ID", textResIds[position]);

            // Fragment.instantiate uses the no-argument constructor and attaches args, so the page
            // data survives when the state adapter destroys and later recreates the fragment.
            return Fragment.instantiate(GuideActivity.this, GuideFragment.class.getName(), args);
        }

        @Override
        public int getCount() {
            // Taken from textResIds (11 entries); a shorter sibling array would make getItem throw
            // for the higher positions.
            return textResIds.length;
        }
    }
}
