// Stand-in for the watch crash-report library (mobile side): CrashReport. Nothing in this build sends
// watch crashes, so the listener is only kept; there is no Play Store to report to.
package fr.nicolaspomepuy.androidwearcrashreport.mobile;

import android.app.Application;

public class CrashReport {
    public interface IOnCrashListener {
        void onCrashReceived(CrashInfo crashInfo);
    }

    private static CrashReport instance;
    private IOnCrashListener listener;

    public static synchronized CrashReport getInstance(Application application) {
        if (instance == null) {
            instance = new CrashReport();
        }
        return instance;
    }

    public void setOnCrashListener(IOnCrashListener listener) {
        this.listener = listener;
    }

    public void reportToPlayStore(Application application) {
    }
}
