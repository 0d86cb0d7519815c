package com.zalvovan.emailauth;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The email-auth platform logs (log id 1): 54 mail sent, 55 sign-in, 56 password changed,
 * 57 recovery email set. The web pages send 54, 56 and 57 through nm{gameCode}://nmwebview/sendlog.
 */
public class EmailAuthLog {
    private static final int LOG_ID = 1;
    private static final int SEND_EMAIL = 54;
    private static final int SIGN_IN = 55;
    private static final int CHANGE_PASSWORD = 56;
    private static final int SET_RECOVERY_EMAIL = 57;

    private static Map<String, Object> description(int resultCode, String trackingId) {
        Map<String, Object> description = new HashMap<>();
        description.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        description.put("resultCode", resultCode);
        if (trackingId != null) {
            description.put("trackingId", trackingId);
        }
        return description;
    }

    /**
     * The sign-in API's result (no login screen).
     */
    public static void signIn(int resultCode) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SIGN_IN, description(resultCode, null));
    }

    /**
     * The login screen's result; loginType as the page reports it (4 when no page answered).
     */
    public static void signIn(int resultCode, int loginType, String trackingId) {
        Map<String, Object> description = description(resultCode, trackingId);
        description.put("loginType", loginType);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SIGN_IN, description);
    }

    /**
     * A verification mail sent: sendType 1 sign-up, 2 password change.
     */
    public static void sendEmail(int sendType, String authorizationCode) {
        sendEmail(sendType, authorizationCode, null);
    }

    public static void sendEmail(int sendType, String authorizationCode, String trackingId) {
        Map<String, Object> description = description(0, trackingId);
        description.put("sendType", sendType);
        description.put("authorizationCode", authorizationCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SEND_EMAIL, description);
    }

    public static void changePassword(int resultCode, String trackingId) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, CHANGE_PASSWORD, description(resultCode, trackingId));
    }

    public static void setRecoveryEmail(int resultCode, String trackingId) {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SET_RECOVERY_EMAIL, description(resultCode, trackingId));
    }
}
