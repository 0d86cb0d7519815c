package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashReportManager;

/**
 * Public entry of the crash reporter. The host calls initialize once, with its Activity, before
 * anything else; every other call does nothing until then.
 */
public class CrashReporter {

    public interface OnCrashListener {
        void onCrash();
    }

    public interface OnGetListener {
        void onGet(boolean isSuccess, boolean agreementAvailable);
    }

    private CrashReporter() {
    }

    public static void initialize(Context context, String gameCode, CrashReportConfig config) {
        CrashReportManager.getInstance().initialize(context, gameCode, config);
    }

    public static void setUserKey(String userKey) {
        CrashReportManager.getInstance().setUserKey(userKey);
    }

    public static void setCrashListener(OnCrashListener listener) {
        CrashReportManager.getInstance().setCrashListener(listener);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        CrashReportManager.getInstance().leaveBreadcrumb(breadcrumb);
    }

    public static void logHandledException(Throwable throwable) {
        CrashReportManager.getInstance().logHandledException(throwable);
    }

    /**
     * Reports a platform API failure; other kits call this by reflection.
     */
    public static void reportPlatformLog(String apiName, String location, int code, String message) {
        CrashReportManager.getInstance().reportPlatformLog(apiName, location, code, message);
    }

    public static void setAgreementFlag(boolean agreed) {
        CrashReportManager.getInstance().setAgreementFlag(agreed);
    }

    public static void getAgreementFlag(OnGetListener listener) {
        CrashReportManager.getInstance().getAgreementFlag(listener);
    }
}
