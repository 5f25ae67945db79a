/*
 * Replaces CrashReport.initCrashReport under Robolectric with a method that does nothing, so
 * starting the application performs no crash-report setup and sends nothing.
 */
package com.velleto.xcam.shadows;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the crash-report service: under Robolectric the app's Bugly start does
 * nothing, so no run reaches the outside crash server and no crash handler is installed.
 */
@Implements(CrashReport.class)
public class ShadowCrashReport {

    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean isDebug,
                                          CrashReport.UserStrategy strategy) {
    }
}
