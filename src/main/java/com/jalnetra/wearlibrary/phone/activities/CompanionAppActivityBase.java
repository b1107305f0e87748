/*
 * Base phone activity that builds a shared screen and lets subclasses add to it. A subclass calls
 * setContent once after onCreate; it inflates a layout with or without a navigation drawer, sets
 * up the toolbar, creates the hidden floating button, starts the rotating watch image and adds the
 * status, apps and version cards. Two offsets, one from scrolling and one from the drawer slide,
 * feed updateBarAlpha, so the toolbar and status bar turn opaque when either one is far enough
 * along. License changes arrive through a listener registered in onCreate and refresh the menu,
 * the subtitle and two of the cards, while shop actions go through the InAppShop singleton
 * whenever it exists.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityAppsCard;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityStatusCard;
import com.jalnetra.wearlibrary.phone.marketing.CompanionAppActivityVersionCard;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.util.BitmapHelper;
import com.jalnetra.wearlibrary.phone.util.ListenerScrollView;
import com.jalnetra.wearlibrary.phone.util.InPlaceDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Base class for companion app activities on the phone side. This simply provides common functionality
 * to all activities, such as the toolbar and a layout that needs to be consistent across all activities.
 */
public class CompanionAppActivityBase extends ActionBarActivity {
    /**
     * Set in setContent from R.id.appToolbar in either layout; setBarAlpha recolors it, so any bar
     * update needs setContent to have run first.
     */
    private Toolbar toolbar;
    /**
     * Assigned only when setContent got a non-zero drawer layout; addDrawerAction relies on it and
     * can only be used in that case.
     */
    private Toolbar drawerToolbar;
    private FloatingActionButton primaryButton;
    /**
     * Like drawerToolbar, this is set only for the drawer layout, so openDrawer needs setContent
     * to have been given one.
     */
    private DrawerLayout drawer;
    private CompanionAppActivityStatusCard statusCard;
    private CompanionAppActivityAppsCard appsCard;
    private CompanionAppActivityVersionCard versionCard;
    /**
     * Scroll progress in the range 0 to 1, written by the scroll listener in setContent; see the
     * formula there.
     */
    private float mainScrollOffset;
    /**
     * Drawer slide offset in the range 0 to 1 as reported by DrawerLayout, where 0 is closed and 1
     * is fully open.
     */
    private float mainDrawerOffset;

    /**
     * Add a stub for when the license state changes while in this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isDestroyed check drops license callbacks that arrive after this activity is gone,
        // when its views and cards can no longer be updated.
        LicenseState.setOnUpdateLicensedListenerListener(this, new LicenseState.OnUpdateLicensedListener() {
            @Override
            public void onUpdateLicensed() {
                if (!isDestroyed()) {
                    CompanionAppActivityBase.this.onUpdateLicensed();
                }
            }
        });
    }

    /**
     * Set the content of this activity.
     * @param drawerContentLayout layout for drawer content. Provide 0 if no drawer.
     * @param drawerToolbarTitle Title for the drawer toolbar, if a drawer is specified.
     * @param appName App name.
     * @param appAssetForIcon App asset for icon.
     * @param appAssetForInstallTime App asset for install time.
     * @param screenshots Drawables with watch screenshots for the companion app.
     */
    protected void setContent(int drawerContentLayout, int drawerToolbarTitle, int appName, int appAssetForIcon,
                              int appAssetForInstallTime, int[] screenshots) {

        // A non-zero layout id picks the drawer layout and 0 picks the plain one. Both layouts
        // must provide appToolbar, appScrollView, the watch image views, appCardContainer and
        // appMain, because the rest of this method and the button builder look them up.
        if (drawerContentLayout != 0) {
            // basic layout has a drawer
            super.setContentView(R.layout.activity_app_drawer);

            // initialize toolbar
            toolbar = (Toolbar) findViewById(R.id.appToolbar);
            setSupportActionBar(toolbar);

            // initialize drawer
            drawer = (DrawerLayout) findViewById(R.id.appDrawerLayout);
            // Feeds the drawer slide fraction into the shared bar opacity, so opening the drawer
            // over a page scrolled to the top still makes the bar opaque.
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    mainDrawerOffset = slideOffset;
                    updateBarAlpha();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }
            });

            // create default drawer toggle
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toggle drives the navigation icon in the toolbar; syncState then matches that
            // icon to the drawer's current open or closed state.
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            // initialize drawer content
            LinearLayout drawerContent = (LinearLayout) findViewById(R.id.appDrawerContent);
            // Any views already in appDrawerContent are removed first, so the subclass layout
            // becomes its only content.
            drawerContent.removeAllViews();
            LayoutInflater.from(this).inflate(drawerContentLayout, drawerContent);

            // set drawer title
            drawerToolbar = (Toolbar) findViewById(R.id.appDrawerToolbar);
            // drawerToolbarTitle is used as a string resource id here, so it must be valid
            // whenever a drawer layout is given.
            drawerToolbar.setTitle(drawerToolbarTitle);
        } else {
            // simple layout has a toolbar with simple content, but no drawer
            super.setContentView(R.layout.activity_app);

            // initialize toolbar
            toolbar = (Toolbar) findViewById(R.id.appToolbar);
            setSupportActionBar(toolbar);
        }

        // set version information in toolbar
        setVersionSubtitle();

        // dynamically construct the floating action button
        primaryButton = FloatingActionButton.create(this);

        // listen for scroll events
        final View watchImage = findViewById(R.id.appWatchImageBackground);
        // Assumes appScrollView is a ListenerScrollView; the cast fails if a layout uses a plain
        // scroll view instead.
        ListenerScrollView scrollView = (ListenerScrollView) findViewById(R.id.appScrollView);
        scrollView.setOnScrollListener(new ListenerScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int scrollY) {
                // The watch image moves at half the scroll speed for a parallax effect, while the
                // button moves with the content. -scrollY / 2 is integer division, so odd values
                // round toward zero.
                watchImage.setTranslationY(-scrollY / 2);
                primaryButton.setTranslationY(-scrollY);
                // Converts the scroll to dp and reaches full opacity at 127.5 dp. At density 2 and
                // scrollY 255, 255 / 2 * 2 / 255 = 1.0, and any further scrolling stays capped at
                // 1.
                mainScrollOffset = Math.min(scrollY / getResources().getDisplayMetrics().density * 2 / 255f, 1f);
                updateBarAlpha();
            }
        });
        // Both offsets start at 0, so this first call makes the bar fully transparent before any
        // scroll or drawer event arrives.
        updateBarAlpha();

        // log phone properties for analytics
        Analytics.logPhoneProperties(this);

        // The first frame is built from the icon and name resources, and the screenshots follow it
        // in the rotation.
        startWatchImageAnimation(screenshots, appAssetForIcon, appName);

        // Cards are appended in call order, so they appear top to bottom as status, apps, version;
        // only the status card receives the install-time asset and the app name.
        statusCard = new CompanionAppActivityStatusCard(this);
        addCard(statusCard);
        statusCard.update(this, appAssetForInstallTime, appName);

        appsCard = new CompanionAppActivityAppsCard(this);
        addCard(appsCard);
        appsCard.update(this);

        versionCard = new CompanionAppActivityVersionCard(this);
        addCard(versionCard);
        versionCard.update(this);
    }

    /**
     * Add a card to the main container.
     * @param view View to add.
     */
    private void addCard(View view) {
        // Inflated without a parent. The layout params come from addView.
        ViewGroup wrap = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_app_card, null);
        // The card view goes into appCardContent inside a freshly inflated card frame, and that
        // frame is appended at full width to appCardContainer; both use wrap-content height.
        ViewGroup content = (ViewGroup) wrap.findViewById(R.id.appCardContent);
        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup container = (ViewGroup)findViewById(R.id.appCardContainer);
        container.addView(wrap, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Conditionally show a card.
     * @param view View (passed to addCard) to show or hide.
     * @param visible Whether to show or hide.
     */
    public void showCard(View view, boolean visible) {
        ((View) view.getParent().getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Update the top bar's opacity.
     */
    private void updateBarAlpha() {
        // Takes the larger of the two offsets, so scroll 0.3 with drawer 0.8 gives 0.8; the bar
        // only fades back when both are low.
        setBarAlpha(Math.max(mainScrollOffset, mainDrawerOffset));
    }

    /**
     * Set the top bar's opacity.
     * @param f Opacity between 0 and 1.
     */
    private void setBarAlpha(float f) {
        // get toolbar color
        int baseColor = getResources().getColor(R.color.colorPrimary);

        // create a version with reduced opacity and set it
        int alphaColor = Color.argb((int) (255 * f), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        // Keeps the primary color's RGB and replaces its alpha, so f = 0.5 gives an alpha of 127
        // after the int cast.
        toolbar.setBackgroundColor(alphaColor);

        // update the status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the status bar is blended channel by channel from
            // appBackground1 at f = 0 to colorPrimaryDark at f = 1, instead of using alpha. For
            // example, red channels of 0 and 255 at f = 0.25 give 0 * 0.25 + 255 * 0.75 = 191.
            int wColor = getResources().getColor(R.color.appBackground1);
            int bColor = getResources().getColor(R.color.colorPrimaryDark);

            int sColor = Color.rgb(
                    (int) (Color.red(bColor) * f + Color.red(wColor) * (1 - f)),
                    (int) (Color.green(bColor) * f + Color.green(wColor) * (1 - f)),
                    (int) (Color.blue(bColor) * f + Color.blue(wColor) * (1 - f)));

            getWindow().setStatusBarColor(sColor);
        }
    }

    /**
     * Set the version subtitle text and add a click listener to it.
     * Not guaranteed to work in all themes.
     */
    public void setVersionSubtitle() {
        // set version in subtitle
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        // The toolbar is looked up again rather than taken from the field, so this also works when
        // called before the field is set, as long as appToolbar is in the layout.
        toolbar.setSubtitle(getVersionString());

        // if possible, set a listener on the version text in the subtitle
        TextView sub = null;
        TextView title = null;
        // The TextView whose text equals the version string is taken as the subtitle, and any
        // other TextView is taken as the title, with the last one found winning. If no child is a
        // TextView, no listener is attached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                if (tv.getText().equals(getVersionString())) {
                    sub = tv;
                } else {
                    title = tv;
                }
            }
        }

        if (sub != null) {
            setTitleOnClickListener(sub);
        }
        if (title != null) {
            setTitleOnClickListener(title);
        }
    }

    /**
     * Set on click listener, so it links to the shop.
     * @param tv TextView to set listener on.
     */
    private void setTitleOnClickListener(TextView tv) {
        // The license check runs at click time, so a purchase made later turns off the shop link
        // without reattaching listeners.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LicenseState.isFullVersion(CompanionAppActivityBase.this)) {
                    showShop("titlebar");
                }
            }
        });
    }

    /**
     * Get the version string.
     * @return Version string.
     */
    public String getVersionString() {
        // Checked in priority order: flat bundle, then essentials bundle, then full version, else
        // free. A user who owns both a bundle and the full version sees the bundle string.
        return LicenseState.isFlatBundle(this) ?
                getApplicationContext().getString(R.string.version_flat) :
                LicenseState.isEssentialsBundle(this) ?
                        getApplicationContext().getString(R.string.version_essentials) :
                        isFullVersion() ?
                                getApplicationContext().getString(R.string.version_full) :
                                getApplicationContext().getString(R.string.version_free);
    }

    /**
     * Build and show an about dialog.
     */
    protected void showAboutDialog(final String assetName) {
        // The WebView and the dialog are built inside onCreateDialog, each time the fragment asks
        // for its dialog.
        InPlaceDialogFragment.Content dialog = new InPlaceDialogFragment.Content() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                WebView wv = new WebView(getActivity());
                wv.getSettings().setJavaScriptEnabled(true);
                try {
                    // Reads the whole asset as HTML and replaces every $appname and $currentyear
                    // placeholder. On an IOException the stack trace is printed and the dialog
                    // still appears, with an empty WebView.
                    InputStream in = getAssets().open(assetName);
                    if (in != null) {
                        String html = IOUtils.toString(in);
                        in.close();
                        String appname = getApplicationName();
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        html = html.replace("$appname", appname);
                        html = html.replace("$currentyear", "" + year);
                        // Loads the text inline with a null base URL, labelled as UTF-8 HTML.
                        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                        // padding scaled by screen density
                        int pad = (int) (5 * getActivity().getResources().getDisplayMetrics().density);
                        // Applies 5 dp of padding, which is 10 px at density 2.
                        wv.setPadding(pad, pad, pad, pad);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The single OK button only dismisses the dialog; the fragment is shown under the
                // tag "about".
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(wv)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                return builder.create();
            }
        };
        dialog.show(getFragmentManager(), "about");
    }

    /**
     * Get the application name.
     * @return Application name.
     */
    private String getApplicationName() {
        // labelRes is the application label's string resource, so getString resolves it for the
        // current locale.
        int stringId = getApplicationInfo().labelRes;
        return getString(stringId);
    }

    /**
     * Builds every bitmap up front: index 0 is the generated icon-and-name face, then one round
     * bitmap per screenshot in array order.
     */
    private void startWatchImageAnimation(final int screenshots[], final int icon, final int name) {
        final List<Bitmap> watchImages = new ArrayList<>();
        {
            watchImages.add(createStartWatchImage(icon, name));
            for (int i = 0; i < screenshots.length; i++) {
                watchImages.add(BitmapHelper.createRoundBitmap(this, screenshots[i]));
            }
        }

        ImageView iv2 = (ImageView) findViewById(R.id.appWatchImage2);
        // appWatchImage2 is the view that fades in on each later step; the first frame is shown
        // here at once, without a fade.
        iv2.setImageBitmap(watchImages.get(0));

        // With no screenshots the list holds only the generated face, so it stays static and no
        // timer is started.
        if (watchImages.size() > 1) {
            continueWatchImageAnimation(watchImages, 0);
        }
    }

    /**
     * Draws a 230 dp square face. At density 2 that is 460 px, with a 110 px icon at x 80 px
     * centered vertically (y 175 to 285) and the name starting at x 200 px.
     */
    private Bitmap createStartWatchImage(int icon, int name) {
        float density = getResources().getDisplayMetrics().density;

        // watch face size
        final int watchSize = (int) (230 * density);

        // icon size and position
        final int iconHeight = (int) (55 * density);
        final int iconX = (int) (40 * density);
        final int textX = (int) (100 * density);

        // text size
        final int textSize = (int) (18 * density);

        // Cleared to transparent so the area outside the clipped circle stays see-through.
        Bitmap image = Bitmap.createBitmap(watchSize, watchSize, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(image);

        // round white background
        {
            Path path = new Path();
            RectF rect = new RectF(0, 0, watchSize, watchSize);
            // A rounded rectangle whose corner radius is half its side is a circle, so clipping to
            // it makes the white fill and everything drawn afterwards round.
            path.addRoundRect(rect, watchSize / 2, watchSize / 2, Path.Direction.CW);
            canvas.clipPath(path);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, watchSize, watchSize, paint);
        }

        // bitmap
        {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Scales the whole icon into the square destination regardless of its aspect ratio;
            // FILTER_BITMAP_FLAG smooths the scaling.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), icon);
            canvas.drawBitmap(bmp,
                    new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(iconX, watchSize / 2 - iconHeight / 2, iconX + iconHeight, watchSize / 2 + iconHeight / 2),
                    paint);
        }

        // name
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xFF333333);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
            // Puts the baseline half a text size below the center, which roughly centers the text
            // beside the icon. Long names are not wrapped and are cut off only by the circular
            // clip.
            canvas.drawText(getString(name),
                    textX,
                    watchSize / 2 + textSize / 2,
                    paint);
        }

        return image;
    }

    /**
     * Schedules one step 2 seconds ahead on the calling thread's looper. Each step posts the next
     * one, so the loop is a chain of posts rather than recursion on the stack.
     */
    private void continueWatchImageAnimation(final List<Bitmap> watchImages, final int i) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // determine next image to show
                    int showNext;
                    // Wraps around after the last image, so with 3 images the indices run 0, 1, 2,
                    // 0 and so on.
                    if (i == watchImages.size() - 1) {
                        showNext = 0;
                    } else {
                        showNext = i + 1;
                    }

                    ImageView iv1 = (ImageView) findViewById(R.id.appWatchImage1);
                    ImageView iv2 = (ImageView) findViewById(R.id.appWatchImage2);
                    // The current image stays in appWatchImage1 while the next one fades in over
                    // 500 ms in appWatchImage2, giving a cross-fade between frames.
                    iv1.setImageBitmap(watchImages.get(i));
                    iv2.setImageBitmap(watchImages.get(showNext));
                    iv2.setAlpha(0f);
                    iv2.animate()
                            .alpha(1)
                            .setDuration(500)
                            .start();

                    // continue to next image if there are more
                    continueWatchImageAnimation(watchImages, showNext);
                } else {
                    // delete images if the view no longer exists
                    for (Bitmap watchImage : watchImages) {
                        // Once the activity is destroyed, the chain stops and every bitmap is
                        // recycled, so the list must not be drawn afterwards.
                        watchImage.recycle();
                    }
                }
            }
        }, 2000);
    }

    /**
     * Open the navigation drawer from outside.
     */
    protected void openDrawer() {
        // Works only after setContent was given a drawer layout; the drawer opens from the start
        // edge, which is the left in left-to-right locales.
        drawer.openDrawer(Gravity.START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // let the in app shop consume the activity result, in case we are performing a purchase.
        if (InAppShop.getInstance() != null) {
            // Every result is forwarded, whatever its request code, whenever a shop instance
            // exists.
            InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when the license state changes and we are still active. Updates version and menu items.
     */
    protected void onUpdateLicensed() {
        // Rebuilds the options menu and the version subtitle for the new license. This needs
        // setContent to have run first, because appsCard and versionCard are created there.
        invalidateOptionsMenu();
        setVersionSubtitle();

        appsCard.update(this);
        versionCard.update(this);
    }

    /**
     * location is a label passed on to the shop; the callers here use "titlebar",
     * "fullVersionButton" and "bundleButton". Nothing happens when no shop instance exists.
     */
    public void showShop(String location) {
        if (InAppShop.getInstance() != null) {
            InAppShop.getInstance().showShop(this, location);
        }
    }

    protected void showShopFromFullVersionButton() {
        showShop("fullVersionButton");
    }

    protected void showShopFromBundleButton() {
        showShop("bundleButton");
    }

    protected boolean isFullVersion() {
        return LicenseState.isFullVersion(this);
    }

    /**
     * Delegates to LicenseState, while isFullVersion also decides between the free and full
     * subtitle above.
     */
    protected boolean isSingleFullVersion() {
        return LicenseState.isSingleFullVersion(this);
    }

    /**
     * Add a drawer action item.
     * @param icon Icon to show.
     * @param title Title to show.
     * @param run Action to perform.
     */
    protected void addDrawerAction(int icon, int title, final Runnable run) {
        // Each call appends another item that always shows in the drawer toolbar; the click
        // handler runs the action and returns true to consume the click.
        MenuItem mi = drawerToolbar.getMenu().add(title).setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                run.run();
                return true;
            }
        });
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Add a floating action button.
     * @param icon Icon to show.
     * @param action Listener to call.
     */
    protected void addFloatingButton(int icon, View.OnClickListener action) {
        // Sets the icon and the listener and makes the button visible; calling it again replaces
        // both.
        primaryButton.show(icon, action);
    }

    /**
     * Show a dialog with entries for the Google+ community and the Facebook page.
     */
    protected void showGPlusCommunity() {
        // The list has exactly two fixed entries, supplied by an adapter whose count is 2 and
        // whose item and id are the position.
        InPlaceDialogFragment.Content dialog = new InPlaceDialogFragment.Content() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                ListView lv = new ListView(CompanionAppActivityBase.this);
                lv.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public Object getItem(int position) {
                        return position;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null) {
                            // A recycled row is reused when one is offered, and only its text and
                            // icon are reset for the position.
                            view = LayoutInflater.from(CompanionAppActivityBase.this).inflate(R.layout.dialog_community_entry, null);
                        }

                        TextView tv = (TextView) view.findViewById(R.id.communityName);
                        ImageView iv = (ImageView) view.findViewById(R.id.communityIcon);
                        switch (position) {
                            case 0: {
                                tv.setText(R.string.community_gplus);
                                iv.setImageResource(R.drawable.community_google_plus);
                                break;
                            }
                            case 1: {
                                tv.setText(R.string.community_facebook);
                                iv.setImageResource(R.drawable.community_facebook);
                                break;
                            }
                        }

                        return view;
                    }
                });
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0: {
                                // Both entries open a web page with ACTION_VIEW. NO_HISTORY keeps
                                // the opened activity out of the back stack once the user leaves
                                // it, and NEW_DOCUMENT asks for its own entry in recents.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String code = "000000000000000000000";
                                intent.setData(Uri.parse("https://plus.google.com/communities/" + code));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                startActivity(intent);
                                break;
                            }
                            case 1: {
                                Intent openFacebook = new Intent(Intent.ACTION_VIEW);
                                openFacebook.setData(Uri.parse("https://www.facebook.com/examplewearapps/"));
                                openFacebook.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                startActivity(openFacebook);
                                break;
                            }
                        }
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(lv);

                return builder.create();
            }
        };
        // The fragment is shown under the tag "community".
        dialog.show(getFragmentManager(), "community");
    }

    /**
     * A circular button drawn by hand with a drop shadow. It starts hidden and becomes visible
     * only through show, which also supplies the icon bitmap that onDraw needs.
     */
    private static class FloatingActionButton extends View {
        static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
        static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

        Bitmap mBitmap;
        Paint mButtonPaint;
        Paint mDrawablePaint;
        boolean mHidden = false;
        Context context;

        /**
         * Builds a 64 dp button in the primary color, anchored top right inside appMain with a 316
         * dp top margin and a 10 dp right margin. It is left GONE so nothing is drawn before show
         * sets the icon.
         */
        public static FloatingActionButton create(Activity context) {
            FloatingActionButton btn = new Builder(context)
                    .withButtonColor(context.getResources().getColor(R.color.colorPrimary))
                    .withGravity(Gravity.TOP | Gravity.RIGHT)
                    .withMargins(0, 316, 10, 0)
                    .create();
            btn.setVisibility(View.GONE);
            return btn;
        }

        public FloatingActionButton(Context context) {
            super(context);
            this.context = context;

            // Opaque white. The builder replaces it with the configured color.
            init(Color.WHITE);
        }

        public void setFloatingActionButtonColor(int FloatingActionButtonColor) {
            init(FloatingActionButtonColor);
        }

        public void setFloatingActionButtonDrawable(Drawable FloatingActionButtonDrawable) {
            // Accepts only BitmapDrawable instances; the bitmap is kept as given and drawn scaled
            // in onDraw.
            mBitmap = ((BitmapDrawable) FloatingActionButtonDrawable).getBitmap();
            invalidate();
        }

        public void init(int FloatingActionButtonColor) {
            setWillNotDraw(false);
            // A software layer lets the canvas render the shadow layer set on the button paint.
            // Each call replaces both paints, so the color set by the builder replaces the white
            // from the constructor.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mButtonPaint.setColor(FloatingActionButtonColor);
            mButtonPaint.setStyle(Paint.Style.FILL);
            // button shadow
            mButtonPaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

            mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            setClickable(true);
            // The radius is width / 2.6, smaller than half the view, which leaves room for the 10
            // px shadow blur and 3.5 px offset. At 128 px width the radius is about 49 px, and the
            // icon fills the central 40 percent, from 38.4 to 89.6 px.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), mButtonPaint);
            canvas.drawBitmap(mBitmap,
                    new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    new RectF(getWidth() * 0.3f,
                            getHeight() * 0.3f,
                            getWidth() * 0.7f,
                            getHeight() * 0.7f),
                    mDrawablePaint);
        }

        // dynamically set alpha on touch
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Pressing dims the button to 60 percent and releasing restores it. The super call
            // still handles the click, so the listener from show fires on release.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setAlpha(1.0f);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setAlpha(0.6f);
            }
            return super.onTouchEvent(event);
        }

        public void show(int icon, View.OnClickListener action) {
            // Decodes the icon resource again on every call.
            setFloatingActionButtonDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getContext().getResources(), icon)));
            setOnClickListener(action);
            setVisibility(View.VISIBLE);
        }

        public static class Builder {
            private FrameLayout.LayoutParams params;
            /**
             * Defaults are bottom-right gravity and white, and the size is fixed at 64 dp by the
             * constructor.
             */
            int gravity = Gravity.BOTTOM | Gravity.RIGHT;
            int color = Color.WHITE;
            int size = 0; //size in pixels
            float scale = 0.f;
            private final Activity activity;

            public Builder(Activity context) {
                scale = context.getResources().getDisplayMetrics().density;
                // For example, density 1.5 gives 64 * 1.5 + 0.5 = 96.5, which is truncated to 96
                // px for both width and height.
                size = convertToPixels(64, scale); //64 dp
                params = new FrameLayout.LayoutParams(size, size);
                params.gravity = gravity;
                activity = context;
            }

            /**
             * Sets the gravity for where the button should appear in its parent container
             *
             * @param gravity A value corresponding to Gravity.{location}
             * @return This builder.
             */
            public Builder withGravity(int gravity) {
                // Only stored here; create copies it into the layout params, overwriting the
                // default gravity set in the constructor.
                this.gravity = gravity;
                return this;
            }

            /**
             * Sets floating action button margins
             *
             * @param dp_left   Left margin length in DP
             * @param dp_top    Top margin length in DP
             * @param dp_right  Right margin length in DP
             * @param dp_bottom Bottom margin length in DP
             * @return This builder.
             */
            public Builder withMargins(int dp_left, int dp_top, int dp_right, int dp_bottom) {
                // Converted at once, using the density read in the constructor.
                params.setMargins(convertToPixels(dp_left, scale),
                        convertToPixels(dp_top, scale),
                        convertToPixels(dp_right, scale),
                        convertToPixels(dp_bottom, scale)
                );
                return this;
            }

            /**
             * Sets colour of the button
             *
             * @param color Colour to set as paint for the button's background
             * @return This builder.
             */
            public Builder withButtonColor(int color) {
                this.color = color;
                return this;
            }


            /**
             * Creates the button and adds it to the Activity's view hierarchy
             *
             * @return The floating action button for manual adjustments (hiding/showing, etc.)
             */
            public FloatingActionButton create() {
                FloatingActionButton button = new FloatingActionButton(activity);
                button.setFloatingActionButtonColor(color);
                params.gravity = gravity;
                // appMain must already be in the activity's layout, so setContentView has to run
                // first; the button is added there with FrameLayout params.
                ViewGroup root = (ViewGroup) activity.findViewById(R.id.appMain);
                root.addView(button, params);
                return button;
            }

            private int convertToPixels(int dp, float scale) {
                // Rounds to the nearest pixel for non-negative values. For example, 10 dp at
                // density 2.625 gives 26.25 + 0.5 = 26.75, which truncates to 26.
                return (int) (dp * scale + 0.5f);
            }
        }
    }
}
