/*
 * Wraps JNI serializers that turn crash, breadcrumb, binary-file, network and app-load records
 * into byte arrays, plus a verifier for such bytes. Each to...Bytes method calls its native
 * counterpart and returns a shared empty array instead of null, so callers always receive a
 * non-null result. verifyData() passes the numeric code of a LogType to native verification. The
 * natives work only once a loaded native library provides them.
 */
package net.zalvovan.crash.impl;

class FlatbuffersUtils {

    /**
     * verifyData() passes these codes, not the ordinals, to native code, so changing a code
     * changes what the native verifier receives.
     */
    enum LogType {
        BREADCRUMB(1),
        BINARY_FILE(2),
        NETWORK_LOG_DATA(3),
        APPLOAD_LOG(4),
        NETWORK_LOG(5),
        CRASH_LOG(6),
        CRASH_MINIMAL_LOG(7);

        private int code;

        LogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Shared by every wrapper; since it has zero length, nothing a caller does can change its
     * contents.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * The varargs reach native code as a single Object[]; a caller that passes one Object[] hands
     * it over directly rather than wrapped.
     */
    static byte[] toCrashLogBytes(Object... data) {
        byte[] returnValue = serializeCrashLogNative(data);
        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    static byte[] toCrashMinimalLogBytes(String userMapId, String postfix, String debugInfoId, String logHeaderId, int crashLogId, long crashTime, String logDataId) {
        byte[] returnValue = serializeCrashMinimalLogNative(userMapId, postfix, debugInfoId, logHeaderId, crashLogId, crashTime, logDataId);
        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    static byte[] toBreadcrumbBytes(String title, long timestamp, int type) {
        byte[] returnValue = serializeBreadcrumbNative(title, timestamp, type);
        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    static byte[] toBinaryFileInfoBytes(String filePath, String encodedBinary) {
        byte[] returnValue = serializeBinaryFileInfoNative(filePath, encodedBinary);
        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    static byte[] toNetworkLogBytes(Object... data) {
        byte[] returnValue = serializeNetworkLogNative(data);
        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    /**
     * Arguments are passed through in declaration order; since most are Strings, swapping two
     * still compiles but puts values in the wrong fields.
     */
    static byte[] toApploadLogBytes(
            String nmgCode, String nmgName,
            String loginId,
            String networkStatus, String productCategory,
            String secret,
            String gameCode, String osType, String osVersion,
            String modelName, String commitCode, long totalSize,
            String timestamp,
            String exceptionStatus, String exceptionDescription) {
        byte[] returnValue = serializeApploadLogNative(
                nmgCode, nmgName,
                loginId,
                networkStatus, productCategory,
                secret,
                gameCode, osType, osVersion,
                modelName, commitCode, totalSize,
                timestamp,
                exceptionStatus, exceptionDescription);

        if (returnValue == null) {
            return EMPTY_BYTES;
        } else {
            return returnValue;
        }
    }

    /**
     * Example: verifyData(LogType.CRASH_LOG, bytes) passes code 6 to the native verifier.
     */
    static boolean verifyData(LogType logType, byte[] data) {
        return verifyFlatbuffersData(logType.getCode(), data);
    }

    /**
     * These natives have no Java body; the JVM binds each on its first call and throws
     * UnsatisfiedLinkError if no loaded library exports it.
     */
    native static boolean verifyFlatbuffersData(int logType, byte[] data);
    native static byte[] serializeCrashLogNative(Object[] data);
    native static byte[] serializeCrashMinimalLogNative(String userMapId, String postfix, String debugInfoId, String logHeaderId, int crashLogId, long crashTime, String logDataId);
    native static byte[] serializeNetworkLogDataNative(String url, String port, String method, String protocol, int responseCode, String responseMessage, int requestSize, long contentLength, long date, String headerId, long networkType, String imagesId, String bodyId);
    native static byte[] serializeBreadcrumbNative(String title, long timestamp, int type);
    native static byte[] serializeBinaryFileInfoNative(String filePath, String encodedBinary);
    native static byte[] serializeApploadLogNative(
            String nmgCode, String nmgName,
            String loginId,
            String networkStatus, String productCategory,
            String secret,
            String gameCode, String osType, String osVersion,
            String modelName, String commitCode, long totalSize,
            String timestamp,
            String exceptionStatus, String exceptionDescription);
    native static byte[] serializeNetworkLogNative(Object[] data);
    native static byte[] serializeNetworkBreadcrumbNative(long isWifiConnected, int connectionType, String webConnectionType, String phoneNumber, String phoneNumberGroupIdLevel1, String cellId, int gsmCellId, String imsi, int requestSize, long requestTimestamp, long executionTimeInMillis, String requestURLProtocol, long requestTimeZoneOffsetInMinutes, String hostWebServiceURLPath, String requestURLQuery);
}
