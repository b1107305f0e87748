/*
 * Keeps the family's package ids in two fixed lists, ALL and ESSENTIALS, and builds an App value
 * on demand from resources through one switch keyed by package id. Bundle lists and lookups for
 * the running app all go through getApp. Each call therefore reads strings afresh from the given
 * Context, and nothing is cached.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.text.TextUtils;

import com.jalnetra.wearlibrary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The family of wear apps: package ids, names, icons, features and what's new, and which apps each bundle holds.
 */
public class JalnetraWearApps
{
    public static final String MAIL = "com.jalnetra.wearmail";
    public static final String BROWSER = "com.jalnetra.wearbrowser";
    public static final String MESSAGES = "com.jalnetra.wearmessages";
    public static final String WIFI = "com.jalnetra.wearwifi";
    public static final String TUBE = "com.jalnetra.weartube";
    public static final String PHOTOS = "com.jalnetra.wearphotos";
    public static final String DOCUMENTS = "com.jalnetra.weardocuments";
    public static final String VIDEOS = "com.jalnetra.wearvideos";

    /**
     * This order is kept by getFlatBundleApps and getAllAppIds.
     */
    private static final List<String> ALL = Arrays.asList(MAIL, BROWSER, MESSAGES, WIFI, TUBE, PHOTOS, DOCUMENTS, VIDEOS);
    /**
     * A subset of ALL. getEssentialsBundleAppIds returns this list itself, and a list from
     * Arrays.asList rejects add and remove.
     */
    private static final List<String> ESSENTIALS = Arrays.asList(MAIL, BROWSER, MESSAGES, WIFI);

    /**
     * One family member with its name and description already resolved; features and whatsNew stay
     * array resource ids that are read on each call.
     */
    public static class App
    {
        public final String packageName;
        public final int icon;
        public final String name;
        public final String description;
        /**
         * The only constructor sets this to true, so every App built here reports released.
         */
        public final boolean isReleased;
        private final int features;
        /**
         * 0 means the app has no what's-new list.
         */
        private final int whatsNew;

        App(Context context, String packageName, int icon, int name, int description, int features, int whatsNew)
        {
            this.packageName = packageName;
            this.icon = icon;
            // Resolved once, in the locale of the Context passed at construction.
            this.name = context.getString(name);
            this.description = context.getString(description);
            this.isReleased = true;
            this.features = features;
            this.whatsNew = whatsNew;
        }

        public List<String> getFeaturesLines(Context context)
        {
            return Arrays.asList(context.getResources().getStringArray(features));
        }

        public String getFeaturesText(Context context)
        {
            // One feature per line: entries "A" and "B" give "A\nB".
            return TextUtils.join("\n", getFeaturesLines(context));
        }

        public List<String> getWhatsNewLines(Context context)
        {
            // 0 yields an empty list, so getWhatsNewText gives "" for every app except mail, the
            // only one given a what's-new array.
            return whatsNew == 0 ? Collections.<String>emptyList() : Arrays.asList(context.getResources().getStringArray(whatsNew));
        }
    }

    private static App getApp(Context context, String packageName)
    {
        // A switch on a String compares with equals and throws NullPointerException for a null
        // name.
        switch (packageName)
        {
            case MAIL:
                return new App(context, MAIL, R.drawable.ic_launcher_wear, R.string.app_mail_name, R.string.app_mail_description, R.array.app_mail_features, R.array.app_mail_whats_new);
            case BROWSER:
                return new App(context, BROWSER, R.drawable.app_icon_browser, R.string.app_browser_name, R.string.app_browser_description, R.array.app_browser_features, 0);
            case MESSAGES:
                return new App(context, MESSAGES, R.drawable.app_icon_messages, R.string.app_messages_name, R.string.app_messages_description, R.array.app_messages_features, 0);
            case WIFI:
                return new App(context, WIFI, R.drawable.app_icon_wifi, R.string.app_wifi_name, R.string.app_wifi_description, R.array.app_wifi_features, 0);
            case TUBE:
                return new App(context, TUBE, R.drawable.app_icon_tube, R.string.app_tube_name, R.string.app_tube_description, R.array.app_tube_features, 0);
            case PHOTOS:
                return new App(context, PHOTOS, R.drawable.app_icon_photos, R.string.app_photos_name, R.string.app_photos_description, R.array.app_photos_features, 0);
            case DOCUMENTS:
                return new App(context, DOCUMENTS, R.drawable.app_icon_documents, R.string.app_documents_name, R.string.app_documents_description, R.array.app_documents_features, 0);
            case VIDEOS:
                return new App(context, VIDEOS, R.drawable.app_icon_videos, R.string.app_videos_name, R.string.app_videos_description, R.array.app_videos_features, 0);
        }
        // Reached by any package outside the family.
        return null;
    }

    private static List<App> getApps(Context context, List<String> packageNames)
    {
        List<App> apps = new ArrayList<>();
        for (String packageName : packageNames)
            apps.add(getApp(context, packageName));
        return apps;
    }

    public static Set<String> getAllAppIds()
    {
        // A fresh mutable copy on each call, in ALL's order, so callers may change it.
        return new LinkedHashSet<>(ALL);
    }

    /**
     * The apps the essentials bundle bought in the given app unlocks (none for a package outside the family).
     */
    public static Collection<String> getEssentialsBundleAppIds(String ownerPackageName)
    {
        // Every family app, even one outside ESSENTIALS such as TUBE, maps to the same four ids:
        // MAIL, BROWSER, MESSAGES and WIFI.
        return ALL.contains(ownerPackageName) ? ESSENTIALS : Collections.<String>emptyList();
    }

    public static List<App> getEssentialsBundleApps(Context context)
    {
        return getApps(context, ESSENTIALS);
    }

    public static List<App> getFlatBundleApps(Context context)
    {
        return getApps(context, ALL);
    }

    public static App getThisApp(Context context)
    {
        // Null when the running package is not one of the family ids.
        return getApp(context, context.getPackageName());
    }

    public static int getAppIcon(Context context)
    {
        // Needs the running package to be a family member, because getThisApp gives null
        // otherwise; getFeaturesText and getWhatsNewText below have the same precondition.
        return getThisApp(context).icon;
    }

    public static String getFeaturesText(Context context)
    {
        return getThisApp(context).getFeaturesText(context);
    }

    public static String getWhatsNewText(Context context)
    {
        return TextUtils.join("\n", getThisApp(context).getWhatsNewLines(context));
    }

    /**
     * The encrypted Play licence key of an app. No keys are shipped with this build, so there is none and
     * no purchase passes verification.
     */
    public static byte[] getPublicKey(String packageName)
    {
        return null;
    }
}
