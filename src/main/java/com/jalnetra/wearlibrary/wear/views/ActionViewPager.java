/*
 * Hosts content pages followed by action pages in one ViewPager, and tints its background black
 * with an alpha that follows the scroll. A page index below the content count is a content view,
 * and index contentCount + i is action view i; the show methods and the inner adapter both rely on
 * this layout. onPageScrolled stores the left page and the scroll fraction, and updateTransparency
 * blends them into the background colour. Replacing either list calls notifyDataSetChanged, and
 * because the adapter reports POSITION_NONE, every page is then rebuilt.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ViewPager with disabled OverScrollMode that holds content views followed by action views,
 * ability to show specified action view
 */
public class ActionViewPager extends ViewPager {

    /**
     * Index of the page at the left edge during a scroll, as reported by onPageScrolled.
     */
    private int pagePosition;
    /**
     * Fraction from 0 to 1 of the way from pagePosition toward the next page.
     */
    private float pageOffset;

    /**
     * Alpha bounds on the 0 to 0xFF scale used for the black background; setBackgroundAlpha
     * replaces them.
     */
    private int minAlpha = 0x1E;
    private int maxAlpha = 0x8C;

    public ActionViewPager(Context context) {
        super(context);
        init();
    }

    public ActionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("WeakerAccess")
    private void init() {
        // Keeps up to ten pages on each side attached, so nearby content and action views are not
        // removed and re-added while swiping.
        setOffscreenPageLimit(10);
        // The adapter must be in place before updateTransparency below, because getAlphaForView
        // reads pages through it.
        setAdapter(new ActionPagerAdapter(this));
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Converts 20 dp to pixels, so a density of 2.0 gives a 40 px gap between pages.
        int margin = (int) (20 * getResources().getDisplayMetrics().density);
        setPageMargin(margin);
        pagePosition = 0;
        pageOffset = 0;
        // At offset 0 the blend reduces to page 0's alpha, which is minAlpha for the blank default
        // content page.
        updateTransparency();
    }

    /**
     * Updates transparency of pager by action view alpha offset
     */
    public void updateTransparency() {
        int pageAlpha = getAlphaForView(pagePosition);
        int nextPageAlpha = getAlphaForView(pagePosition + 1);
        // Linear blend between the two pages. For example, 30 and 140 at offset 0.5 give 85.
        int alpha = (int) (pageAlpha + (nextPageAlpha - pageAlpha) * pageOffset);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    /**
     * Content pages, and positions past the last page (getPageAt returns null), get the base
     * minAlpha. An ActionView maps its alpha offset onto minAlpha..maxAlpha, so offset 1 gives maxAlpha.
     */
    private int getAlphaForView(int position) {
        View page = getPagerAdapter().getPageAt(position);
        if (page instanceof ActionView) {
            return (int) (minAlpha + (maxAlpha - minAlpha) * ((ActionView) page).getAlphaOffset());
        } else {
            return minAlpha;
        }
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // ViewPager passes the left page and the fraction toward the next one, and the background
        // is recomputed on every scroll step.
        this.pageOffset = positionOffset;
        this.pagePosition = position;
        updateTransparency();
    }

    /**
     * Matches by identity, scrolls to the matching action page and then calls click on it. A view
     * that is not in the list does nothing, and one listed twice is shown and clicked once per
     * entry.
     */
    public void clickActionView(ActionView actionView) {
        for (int i = 0; i < getPagerAdapter().getActionViews().size(); i++) {
            if (getPagerAdapter().getActionViews().get(i) == actionView) {
                showActionView(i);
                actionView.click();
            }
        }
    }

    public void showActionView(ActionView actionView) {
        for (int i = 0; i < getPagerAdapter().getActionViews().size(); i++) {
            if (getPagerAdapter().getActionViews().get(i) == actionView) {
                showActionView(i);
            }
        }
    }

    public void showActionView(int i) {
        // Action index i sits after every content page, so with 2 content views action 1 is page
        // 3.
        setCurrentItem(getPagerAdapter().getContentViews().size() + i);
    }

    public void showContentView() {
        showContentView(0);
    }

    /**
     * Compares by identity and stops at the first match; a view that is not in the list leaves the
     * current page unchanged.
     */
    public void showContentView(View view) {
        int i = 0;
        for (View v : getPagerAdapter().getContentViews()) {
            if (view == v) {
                setCurrentItem(i);
                break;
            }
            i++;
        }
    }

    public void showContentView(int i) {
        setCurrentItem(i);
    }

    public void setActionViews(ActionView... actionViews) {
        setActionViews(Arrays.asList(actionViews));
    }

    public void setActionViews(List<? extends ActionView> actionViews) {
        // Each action view gets a reference back to this pager before the adapter takes the list.
        // A null entry fails the instanceof test and is skipped, but it is still passed on.
        for (View view : actionViews) {
            if (view instanceof ActionView) {
                ((ActionView) view).setActionViewPager(this);
            }
        }
        getPagerAdapter().setActionViews(actionViews);
    }

    public void setBackgroundAlpha(float minAlpha, float maxAlpha) {
        // Takes fractions from 0 to 1 and scales them to 0 to 0xFF, so 0.5 gives 127. The
        // background is not redrawn here; the new range applies from the next updateTransparency
        // call.
        this.minAlpha = (int) (minAlpha * 0xFF);
        this.maxAlpha = (int) (maxAlpha * 0xFF);
    }

    public void setContentView(View view) {
        setContentViews(view);
    }

    public void setContentViews(View... views) {
        getPagerAdapter().setContentViews(Arrays.asList(views));
    }

    public void setContentViews(List<? extends View> views) {
        getPagerAdapter().setContentViews(views);
    }

    public View getContentView() {
        // Returns the first content page and throws IndexOutOfBoundsException if the content list
        // is empty.
        return getPagerAdapter().getContentViews().get(0);
    }

    public List<? extends View> getContentViews() {
        return getPagerAdapter().getContentViews();
    }

    public List<? extends ActionView> getActionViews() {
        return getPagerAdapter().getActionViews();
    }

    private ActionPagerAdapter getPagerAdapter() {
        return (ActionPagerAdapter) getAdapter();
    }

    /**
     * Adapter whose pages are the supplied views themselves, with content views first and action
     * views after them.
     */
    private static class ActionPagerAdapter extends PagerAdapter {

        private final ViewPager pager;
        private final Context context;

        private List<? extends View> contentViews;
        private List<? extends ActionView> actionViews;

        @SuppressWarnings("WeakerAccess")
        public ActionPagerAdapter(ViewPager pager) {
            this.pager = pager;
            this.context = pager.getContext();
            // Starts with one blank view so the pager has a page before any content is set.
            this.contentViews = Arrays.asList(new View(context));
            this.actionViews = new ArrayList<>();
        }

        public void setContentViews(List<? extends View> contentViews) {
            this.contentViews = contentViews;
            notifyDataSetChanged();
        }

        public void setActionViews(List<? extends ActionView> actionViews) {
            this.actionViews = actionViews;
            // After the rebuild is requested, every calendar content layout is marked not visible
            // until setPrimaryItem marks the shown one again.
            notifyDataSetChanged();

            for (View contentView : contentViews) {
                if (contentView instanceof CalendarViewActivityLayout) {
                    ((CalendarViewActivityLayout) contentView).setIsUserVisibleHint(false);
                }
            }
        }

        public List<? extends View> getContentViews() {
            return contentViews;
        }

        public List<? extends ActionView> getActionViews() {
            return actionViews;
        }

        /**
         * Maps a pager index onto the two lists. With 2 content and 3 action views, index 4 is
         * action view 2 and index 5 gives null.
         */
        public View getPageAt(int position) {
            if (position < contentViews.size()) {
                return contentViews.get(position);
            }

            position -= contentViews.size();
            if (position < actionViews.size()) {
                return actionViews.get(position);
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return contentViews.size() + actionViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is treated as gone, so each notifyDataSetChanged destroys and
            // re-instantiates all pages and replaced lists take effect.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so a page matches only
            // its own view.
            return view.equals(object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public void restoreState(Parcelable container, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Only the calendar layout that is the primary item gets a visible hint of true; all
            // other calendar content layouts get false.
            for (View contentView : contentViews) {
                if (contentView instanceof CalendarViewActivityLayout) {
                    ((CalendarViewActivityLayout) contentView).setIsUserVisibleHint(object == contentView);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            if (position < contentViews.size()) {
                // Adds the stored view itself rather than a new one and returns it as the page
                // key.
                collection.addView(contentViews.get(position), 0);
                return contentViews.get(position);
            }

            position -= contentViews.size();

            // Relies on the pager asking only for positions below getCount, so this index falls
            // inside the action list.
            View view = actionViews.get(position);
            collection.addView(view, 0);
            return view;
        }
    }
}
