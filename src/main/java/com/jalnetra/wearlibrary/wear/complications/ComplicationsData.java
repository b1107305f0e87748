/*
 * Static store of watch complication content keyed by complication id, persisted through
 * PersistantData under fixed key names and shared by the whole process. The maps are loaded
 * together on first access. Setters compare the new values with the stored ones, and only on a
 * change do they rewrite every map and notify the single package-level listener. Refreshers and
 * their intervals are kept only in memory. refresh throttles them with last-run times that are
 * persisted. Date and time text is stored inside the text as a "SimpleDateFormat{pattern}" marker,
 * which the two pattern getters decode.
 */
package com.jalnetra.wearlibrary.wear.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.util.PersistantData;

import java.util.HashMap;
import java.util.Map;

public class ComplicationsData {
    interface OnComplicationUpdateListener {
        void onComplicationUpdate(String complicationId);
    }

    /**
     * Single listener set from within the package; it receives the id of every complication whose
     * stored data changed.
     */
    private static OnComplicationUpdateListener listener;
    static void setListener(OnComplicationUpdateListener newListener) {
        listener = newListener;
    }

    /**
     * These maps stay null until load runs. load uses texts being null as its "not loaded" test
     * and fills all eight maps at once.
     */
    private static Map<String, String> actions = null;
    private static Map<String, String> actionViewDatas = null;
    private static Map<String, String> texts = null;
    private static Map<String, String> titles = null;
    private static Map<String, Integer> icons = null;
    private static Map<String, Integer> values = null;
    private static Map<String, Integer> minValues = null;
    private static Map<String, Integer> maxValues = null;
    /**
     * Intervals and refreshers are not persisted, so they must be registered again in each new
     * process.
     */
    private static Map<String, Long> refreshIntervals = new HashMap<>();
    private static Map<String, ComplicationRefresher> refreshers = new HashMap<>();
    /**
     * Loaded lazily on the first refresh of a registered id and saved under
     * "ComplicationsRefreshTimes" after each refresh that runs.
     */
    private static Map<String, Long> refreshTimes;


    /**
     * Registering again for the same id replaces the earlier interval and refresher.
     */
    public static void addRefresher(Context context, String complicationId, long updateInterval, ComplicationRefresher refresher) {
        refreshIntervals.put(complicationId, updateInterval);
        refreshers.put(complicationId, refresher);

        // Refresh right away if there is no data for this complication yet
        if (!hasData(context, complicationId)) {
            refresh(context, complicationId);
        }
    }

    static void refresh(Context context, String complicationId) {
        Log.d("Complication", "Refresh requested " + complicationId);

        // Ids without a registered refresher are ignored.
        if (refreshIntervals.containsKey(complicationId)) {
            if (refreshTimes == null) {
                refreshTimes = PersistantData.load(context, "ComplicationsRefreshTimes", new HashMap<String, Long>());
            }
            Long lastUpdateTime = refreshTimes.get(complicationId);
            // An id that has never been refreshed counts as last refreshed at time 0, so its first
            // refresh runs unless the interval exceeds the current epoch time.
            if (lastUpdateTime == null) lastUpdateTime = 0L;
            long interval = refreshIntervals.get(complicationId);
            long now = System.currentTimeMillis();
            // For example, with an interval of 60000 and a last run at 1000000, a call at 1050000
            // is skipped (50000 < 60000) and a call at 1060000 runs.
            if (now - lastUpdateTime >= interval) {
                Log.d("Complication", "Refresh started " + complicationId);
                refreshTimes.put(complicationId, now);
                ComplicationRefresher refresher = refreshers.get(complicationId);
                refresher.refreshComplication();
                PersistantData.save(context, "ComplicationsRefreshTimes", refreshTimes);
            }
        }
    }



    public static void setTapAction(Context context, String complicationId, Class<? extends Activity> action, Uri actionData) {
        load(context);
        // Stores the tap action only if the activity class or the view data differs. A null Uri is
        // stored as "" and read back as null, so null compared with null counts as unchanged.
        if (!action.equals(getActionActivity(context, complicationId)) || !areEqual(actionData, getActionActivityViewData(context, complicationId))) {
            actions.put(complicationId, action.getName());
            actionViewDatas.put(complicationId, actionData == null ? "" : actionData.toString());
            save(context);
            onComplicationUpdate(complicationId);
        }
    }

    public static void setTapAction(Context context, String complicationId, Class<? extends Activity> action) {
        setTapAction(context, complicationId, action, null);
    }


    public static void setImage(Context context, String complicationId, byte[] imagePng) {
        // Each image is stored under its own per-id key, apart from the shared maps; identical
        // bytes cause no write and no notification.
        if (!areEqual(imagePng, getImage(context, complicationId))) {
            PersistantData.save(context, "ComplicationsImages_" + complicationId, imagePng);
            onComplicationUpdate(complicationId);
        }
    }



    private static boolean areEqual(Uri u1, Uri u2) {
        if (u1 == null && u2 == null) return true;
        if (u1 == null || u2 == null) return false;
        return u1.equals(u2);
    }

    /**
     * Element-by-element comparison: two nulls are equal, a single null or a length mismatch is
     * not.
     */
    private static boolean areEqual(byte[] b1, byte[] b2) {
        if (b1 == null && b2 == null) return true;
        if (b1 == null || b2 == null) return false;
        if (b1.length != b2.length) return false;

        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) return false;
        }

        return true;
    }


    /**
     * Like every setter below, this writes all six fields: the unused ones are reset to 0 or "",
     * and max is stored as 0, not as getMaxValue's default of 100.
     */
    public static void setText(Context context, String complicationId, String text) {
        set(context, complicationId, 0, 0, 0, null, text, 0);
    }


    public static void setTitleAndText(Context context, String complicationId, String title, String text) {
        set(context, complicationId, 0, 0, 0, title, text, 0);
    }


    public static void setTextAndIcon(Context context, String complicationId, String text, int icon) {
        set(context, complicationId, 0, 0, 0, null, text, icon);
    }


    /**
     * Text and image are stored separately, so one call can notify the listener twice.
     */
    public static void setTextAndImage(Context context, String complicationId, String text, byte[] imagePng) {
        set(context, complicationId, 0, 0, 0, null, text, 0);
        setImage(context, complicationId, imagePng);
    }


    public static void setRange(Context context, String complicationId, int value, int minValue, int maxValue) {
        set(context, complicationId, value, minValue, maxValue, null, null, 0);
    }

    public static void setRangeAndText(Context context, String complicationId, int value, int minValue, int maxValue, String text) {
        set(context, complicationId, value, minValue, maxValue, null, text, 0);
    }

    public static void setRangeAndTextAndIcon(Context context, String complicationId, int value, int minValue, int maxValue, String text, int icon) {
        set(context, complicationId, value, minValue, maxValue, null, text, icon);
    }

    public static void setIcon(Context context, String complicationId, int icon) {
        set(context, complicationId, 0, 0, 0, null, null, icon);
    }


    public static String makeDateTimeText(String simpleDateFormatPattern) {
        return makeDateTimeText(null, simpleDateFormatPattern);
    }
    /**
     * For example, ("Now ^1", "HH:mm") gives "Now SimpleDateFormat{HH:mm}"; without surrounding
     * text the result is the bare marker.
     */
    public static String makeDateTimeText(String surroundingText, String simpleDateFormatPattern) {
        String dateText = "SimpleDateFormat{" + simpleDateFormatPattern + "}";
        if (surroundingText != null) {
            dateText = surroundingText.replace("^1", dateText);
        }
        return dateText;
    }
    /**
     * Removes the first marker and returns what is left. For example, "Now
     * SimpleDateFormat{HH:mm}" gives "Now ". It returns null when there is no marker or nothing
     * remains.
     */
    public static String getSimpleDateFormatPatternSurroundingText(String text) {
        if (text.contains("SimpleDateFormat{")) {
            int start = text.indexOf("SimpleDateFormat{");
            int end = text.indexOf("}", start);
            text = text.substring(0, start) + text.substring(end + 1, text.length());
            if (text.length() > 0) return text;
        }
        return null;
    }
    /**
     * For example, "Now SimpleDateFormat{HH:mm}" gives "HH:mm". A text with the marker but no
     * later "}" makes substring throw.
     */
    public static String getSimpleDateFormatPattern(String text) {
        String pattern = null;
        if (text.contains("SimpleDateFormat{")) {
            int start = text.indexOf("SimpleDateFormat{");
            int end = text.indexOf("}", start);
            pattern = text.substring(start + "SimpleDateFormat{".length(), end);
        }
        return pattern;
    }


    private static void set(Context context, String complicationId, int value, int minValue, int maxValue, String title, String text, int iconId) {
        load(context);

        // Nulls become "" so they compare equal to getText and getTitle, which return "" for a
        // missing entry.
        if (text == null) text = "";
        if (title == null) title = "";

        // Check if anything has changed
        if (!text.equals(getText(context, complicationId)) || !title.equals(getTitle(context, complicationId)) || iconId != getIcon(context, complicationId) || value != getValue(context, complicationId) || minValue != getMinValue(context, complicationId) || maxValue != getMaxValue(context, complicationId)) {
            texts.put(complicationId, text);
            titles.put(complicationId, title);
            icons.put(complicationId, iconId);
            values.put(complicationId, value);
            minValues.put(complicationId, minValue);
            maxValues.put(complicationId, maxValue);
            save(context);
            onComplicationUpdate(complicationId);
        }
    }


    private static void onComplicationUpdate(String complicationId) {
        Log.d("Complication", "Refresh " + complicationId);
        if (listener != null) listener.onComplicationUpdate(complicationId);
    }


    public static String getText(Context context, String complicationId) {
        load(context);
        String data = texts.get(complicationId);
        if (data == null) data = "";
        return data;
    }

    private static Class getActionActivity(Context context, String complicationId) {
        load(context);
        String className = actions.get(complicationId);
        if (className != null) {
            try {
                // Resolves the stored class name; a class that cannot be found yields null, and
                // getTapActionIntent then falls back to the app's launch intent.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {

            }
        }
        return null;
    }

    private static Uri getActionActivityViewData(Context context, String complicationId) {
        load(context);
        String data = actionViewDatas.get(complicationId);
        return data == null || data.length() == 0 ? null : Uri.parse(data);
    }

    /**
     * With an activity and view data the result is an ACTION_VIEW intent aimed at that activity.
     * With an activity alone it is a plain explicit intent. With no activity it is the package's
     * launch intent from PackageManager.
     */
    public static Intent getTapActionIntent(Context context, String complicationId) {
        Intent action;
        Class activity = getActionActivity(context, complicationId);

        if (activity != null) {
            Uri data = getActionActivityViewData(context, complicationId);
            if (data != null) {
                action = new Intent(Intent.ACTION_VIEW, data);
                action.setComponent(new ComponentName(context, activity));
            } else {
                action = new Intent(context, activity);
            }
        } else {
            action = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        return action;
    }

    public static String getTitle(Context context, String complicationId) {
        load(context);
        String data = titles.get(complicationId);
        if (data == null) data = "";
        return data;
    }

    public static int getIcon(Context context, String complicationId) {
        load(context);
        Integer data = icons.get(complicationId);
        return data == null ? 0 : data.intValue();
    }

    public static int getValue(Context context, String complicationId) {
        load(context);
        Integer data = values.get(complicationId);
        return data == null ? 0 : data.intValue();
    }

    public static int getMinValue(Context context, String complicationId) {
        load(context);
        Integer data = minValues.get(complicationId);
        return data == null ? 0 : data.intValue();
    }

    public static int getMaxValue(Context context, String complicationId) {
        load(context);
        Integer data = maxValues.get(complicationId);
        // The default max is 100 while the other numeric getters default to 0, so an unset range
        // reads as 0 of 0..100.
        return data == null ? 100 : data.intValue();
    }


    public static byte[] getImage(Context context, String complicationId) {
        return PersistantData.load(context, "ComplicationsImages_" + complicationId, (byte[]) null);
    }


    /**
     * Counts as having data if a text entry exists, even an empty one, or a stored image exists.
     */
    private static boolean hasData(Context context, String complicationId) {
        load(context);
        return texts.containsKey(complicationId) || PersistantData.exists(context, "ComplicationsImages_" + complicationId);
    }


    /**
     * Writes all eight maps on every change, even when only one id's entry changed.
     */
    private static void save(Context context) {
        PersistantData.save(context, "ComplicationsActions", actions);
        PersistantData.save(context, "ComplicationsActionDatas", actionViewDatas);
        PersistantData.save(context, "ComplicationsTexts", texts);
        PersistantData.save(context, "ComplicationsTitles", titles);
        PersistantData.save(context, "ComplicationsIcons", icons);
        PersistantData.save(context, "ComplicationsValues", values);
        PersistantData.save(context, "ComplicationsMinValues", minValues);
        PersistantData.save(context, "ComplicationsMaxValues", maxValues);
    }


    /**
     * Reads from storage only once per process; later calls reuse the in-memory maps, so the
     * setters' changes stay visible without reloading.
     */
    private static void load(Context context) {
        if (texts == null) {
            actions = PersistantData.load(context, "ComplicationsActions", new HashMap<String, String>());
            actionViewDatas = PersistantData.load(context, "ComplicationsActionDatas", new HashMap<String, String>());
            texts = PersistantData.load(context, "ComplicationsTexts", new HashMap<String, String>());
            titles = PersistantData.load(context, "ComplicationsTitles", new HashMap<String, String>());
            icons = PersistantData.load(context, "ComplicationsIcons", new HashMap<String, Integer>());
            values = PersistantData.load(context, "ComplicationsValues", new HashMap<String, Integer>());
            minValues = PersistantData.load(context, "ComplicationsMinValues", new HashMap<String, Integer>());
            maxValues = PersistantData.load(context, "ComplicationsMaxValues", new HashMap<String, Integer>());
        }
    }

    public interface ComplicationRefresher {
        void refreshComplication();
    }
}
