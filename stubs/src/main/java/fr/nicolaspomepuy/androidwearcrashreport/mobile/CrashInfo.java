// Stand-in for the watch crash-report library (mobile side): CrashInfo, a crash a watch reported.
package fr.nicolaspomepuy.androidwearcrashreport.mobile;

public class CrashInfo {
}
