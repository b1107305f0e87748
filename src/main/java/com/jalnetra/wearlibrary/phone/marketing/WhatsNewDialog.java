/*
 * Shows a dialog after an update that combines this app's release notes with the released
 * JalnetraWearApps bundle apps that are not yet installed; tapping a promoted entry opens its
 * store page through PlayStore. showCrossPromoOnce shows it only if at least one released bundle
 * app is missing and the stored ShownVersion differs from the current versionCode. The private
 * show stores the version before building the dialog, so later calls for the same version skip it.
 * The optional callback runs either at once or when the dialog is dismissed.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.util.InPlaceDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewDialog
{
    /**
     * done runs directly when the dialog is skipped, or later from the dialog's onDismiss when it
     * is shown.
     */
    public static void showCrossPromoOnce(final Activity parent, final Runnable done)
    {
        if (!areAllAppsInstalled(parent))
        {
            if (parent.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).getInt("ShownVersion", 0) != getVersionCode(parent))
            {
                show(parent, done);
                return;
            }
        }

        if (done != null)
            done.run();
    }

    /**
     * Falls back to 0 when the lookup fails; the same value is both compared and stored, so the
     * check stays consistent.
     */
    private static int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Empty on lookup failure, so the release notes then start with just a line break.
     */
    private static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /**
     * A failed lookup, signalled by NameNotFoundException, is the only way this reports an app as
     * not installed.
     */
    private static boolean isInstalled(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Apps not yet released are ignored, so an empty or all-unreleased list counts as fully
     * installed and suppresses the dialog.
     */
    private static boolean areAllAppsInstalled(Context context)
    {
        for(JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(context))
        {
            if (app.isReleased && !isInstalled(context, app.packageName))
                return false;
        }
        return true;
    }

    /**
     * Public entry that honours the show_notifications_on_upgrade setting (default true) and,
     * unlike showCrossPromoOnce, skips the installed-apps and version checks.
     */
    public static void show(Activity parent)
    {
        if (PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("show_notifications_on_upgrade", true))
            show(parent, null);
    }

    private static void show(final Activity parent, final Runnable done)
    {
        // Saved with commit before the dialog is shown, so the same version does not trigger it
        // again even if it is never dismissed normally.
        parent.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).edit().putInt("ShownVersion", getVersionCode(parent)).commit();

        InPlaceDialogFragment.Content dialog = new InPlaceDialogFragment.Content()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs done after the fragment's own dismissal handling, whether the dialog is
                // closed by the OK button or in another way.
                super.onDismiss(dialog);
                if (done != null)
                    done.run();
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                ListView list = new ListView(parent);
                final PromotedAppListAdapter adapter = new PromotedAppListAdapter(parent);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                    {
                        // Positions map straight into the adapter's list, so row 0 is the own-app
                        // entry and opens this app's store page.
                        JalnetraWearApps.App app = (JalnetraWearApps.App)adapter.getItem(position);
                        PlayStore.showApp(parent, app, "whatsnew");
                    }
                });

                return new AlertDialog.Builder(parent)
                        .setView(list)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Empty handler: the button only needs to close the dialog, which
                            // AlertDialog does by itself, and that close reaches onDismiss above.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .create();
            }
        };
        dialog.show(parent.getFragmentManager(), "whatsnew");
    }

    /**
     * Builds its list once in the constructor: first the entries whose package is this app, then
     * released bundle apps that are neither this app nor installed. getView relies on that order,
     * treating row 0 as the release-notes row and row 1 as the first promoted app.
     */
    private static class PromotedAppListAdapter extends BaseAdapter
    {
        private Context context;
        private List<JalnetraWearApps.App> apps = new ArrayList<>();

        public PromotedAppListAdapter(Context context)
        {
            this.context = context;

            apps = new ArrayList<>();
            for (JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(context))
            {
                if (app.packageName.equals(context.getPackageName()))
                    apps.add(app);
            }
            for (JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(context))
            {
                if (app.isReleased && !app.packageName.equals(context.getPackageName()) && !isInstalled(context, app.packageName))
                    apps.add(app);
            }
        }

        @Override
        public int getCount()
        {
            return apps.size();
        }

        @Override
        public Object getItem(int i)
        {
            return apps.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            if (v == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.dialog_whatsnew_item, parent, false);
            }

            JalnetraWearApps.App app = apps.get(position);

            TextView headerView = (TextView)v.findViewById(R.id.whatsNewItemHeader);
            // The header shows only on rows 0 and 1, so it reads "What's new" above the notes and
            // "New apps for your smartwatch" once above the promoted apps; every visibility is set
            // on each call because rows are recycled through convertView.
            headerView.setText(position == 0 ? "What's new" : "New apps for your smartwatch");
            headerView.setVisibility(position <= 1 ? View.VISIBLE : View.GONE);

            ImageView iconView = (ImageView)v.findViewById(R.id.whatsNewItemIcon);
            iconView.setImageResource(app.icon);

            TextView titleView = (TextView)v.findViewById(R.id.whatsNewItemTitle);
            titleView.setText(app.name);
            titleView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

            TextView subTitleView = (TextView)v.findViewById(R.id.whatsNewItemSubTitle);
            subTitleView.setText(app.description);
            subTitleView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

            TextView textView = (TextView)v.findViewById(R.id.whatsNewItemText);
            List<String> lines = app.getWhatsNewLines(context);
            // Example: with version name X and lines "Fixed: crash" and "Faster sync" the text
            // becomes "X<br/><b>Fixed:</b> crash<br/>Faster sync"; a colon at index 0 is not
            // bolded.
            String newHtml = getVersionName(context) + "<br/>";
            for(int i = 0; i<lines.size();i++)
            {
                String line = lines.get(i);

                int p = line.indexOf(':');
                if (p > 0)
                    line = "<b>" + line.substring(0, p + 1) + "</b>" + line.substring(p + 1, line.length());

                newHtml += line;
                if (i < lines.size() - 1)
                    newHtml += "<br/>";
            }
            textView.setText(Html.fromHtml(newHtml));
            textView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            return v;
        }
    }
}
