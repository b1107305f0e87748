/*
 * Registers a crash listener on the application's CrashReport instance; each crash it receives is
 * sent on with reportToPlayStore, and the CrashInfo itself is not used.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Application;

import fr.nicolaspomepuy.androidwearcrashreport.mobile.CrashInfo;
import fr.nicolaspomepuy.androidwearcrashreport.mobile.CrashReport;

public class WearCrashReportingPhone {

    public static void init(final Application app) {
        CrashReport.getInstance(app).setOnCrashListener(new CrashReport.IOnCrashListener() {
            @Override
            public void onCrashReceived(final CrashInfo crashInfo) {
            CrashReport.getInstance(app).reportToPlayStore(app);
            }
        });
    }
}
