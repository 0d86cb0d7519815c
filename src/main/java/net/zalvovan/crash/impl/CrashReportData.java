/*
 * Defines the payload models the crash reporter sends: a session report, a full crash report, a
 * minimal crash header, a network request record and a device-info envelope that carries network
 * records. Each model fills its fields either from the live CrashReportComponent and Context or
 * from a JSON string saved earlier. Each model's serialize() returns either FlatBuffers bytes
 * built by FlatbuffersUtils or JSON bytes, chosen by a flag fixed at construction. Device values
 * such as model, ABI, locale, time zone and the rooted flag are read into static fields once, when
 * the class is first initialized, and every model shares them. For CrashReport, CrashHeader and
 * DeviceInfo, the keys written by the summary or JSON form match the keys their JSON constructors
 * read back.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashReportData {

    /**
     * These static values are computed once at class initialization. A later change to the default
     * locale, or to anything else read here, is not seen until the process restarts.
     */
    private static final String MODEL = Build.MODEL;
    private static final String PRODUCT = Build.PRODUCT;
    private static final String BRAND = Build.BRAND;
    private static final String OS_VERSION = Build.VERSION.RELEASE;
    private static final String CPU_TYPE = CrashUtils.AddressResolver.getAbi();
    private static final String LOCALE = Locale.getDefault().toString();
    /**
     * Kept as 1 or 0. The FlatBuffers builder receives it as an int, and the JSON form writes it
     * as the string "1" or "0".
     */
    private static final int PIRATED_FLAG = CrashUtils.AddressResolver.isRooted() ? 1 : 0;
    private static final String TIME_ZONE = CrashUtils.AddressResolver.getTimezoneOffset();

    /**
     * Session payload copied from the component at construction. reportTime comes from a field
     * initializer, so it records when the object was created, not when it is serialized.
     */
    static class SessionReport {

        private String deviceModel = MODEL;
        private String osName = "android";
        private String osVersion = OS_VERSION;
        private String sdkVersion = "v1.3.2";
        private long reportTime = CrashUtils.AddressResolver.getUptime(true);
        private String appVersion;
        private String packageName;
        private String userKey;
        private String deviceId;
        private String gameCode;
        private String geoLocation;
        private String city;
        /**
         * Always "" in this class, and only the JSON form writes it.
         */
        private String memoryWarning = "";
        private String carrier;
        private String sessionKey;

        boolean isNative = false;

        /**
         * useFlatbuffers is stored as isNative, the only value serialize() checks when choosing
         * the format.
         */
        SessionReport(CrashReportComponent data, boolean useFlatbuffers) {
            this.appVersion = data.getAppVersion();
            this.packageName = data.getPackageName();
            this.userKey = data.getUserId();
            this.deviceId = data.getDeviceId();
            this.gameCode = data.getGameCode();
            this.geoLocation = data.getCountryCode();
            this.city = data.getIsoCity();
            this.carrier = data.getOperatorCode();
            this.sessionKey = data.getSessionKey();
            this.isNative = useFlatbuffers;
        }

        public byte[] toFlatbuffers() {


            // The builder takes its arguments by position. The literal "" sits between reportTime
            // and carrier, so any change to this list must keep each value aligned with the
            // builder's parameter order.
            return FlatbuffersUtils.toApploadLogBytes(
                    deviceModel,
                    osName,
                    osVersion,
                    sdkVersion,
                    appVersion,
                    packageName,
                    userKey,
                    deviceId,
                    gameCode,
                    geoLocation,
                    city,
                    reportTime,
                    "",
                    carrier,
                    sessionKey
            );
        }

        /**
         * With Android's org.json, putting a null value removes the key, so a component getter
         * that returns null leaves that key out instead of writing null. A JSONException returns
         * zero bytes rather than partial JSON.
         */
        public byte[] toJson() {

            JSONObject json = new JSONObject();

            try {
                json.put("gameCd", gameCode);
                json.put("packageName", packageName);
                json.put("deviceOs", osName);
                json.put("appVersion", appVersion);
                json.put("deviceModel", deviceModel);
                json.put("deviceOsVer", osVersion);
                json.put("geoLocation", geoLocation);
                json.put("city", city);
                json.put("userKey", userKey);
                json.put("deviceId", deviceId);
                json.put("sdkVersion", sdkVersion);
                json.put("reportDatetime", reportTime);
                json.put("memoryWarning", memoryWarning);
                json.put("carrier", carrier);
                json.put("sessionKey", sessionKey);
                // getBytes() uses the platform default charset.
                return json.toString().getBytes();
            } catch (JSONException e) {

            }

            return new byte[0];
        }

        public byte[] serialize() {
            return isNative ? toFlatbuffers() : toJson();
        }

    }

    /**
     * Full crash payload. Fields start at -1 or "", so a value that is never set is sent as -1 or
     * an empty string. A report is filled in one of two ways: by the live constructor followed by
     * set(), or entirely by the byte-array constructor from summary bytes saved earlier.
     */
    static class CrashReport {

        private String osVersion = CrashReportData.OS_VERSION;
        private String sdkVersion = "v1.3.2";
        private String appVersion = "";
        private String versionCode = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String unityVersion = "";
        private String unrealVersion = "";
        private String geoLocation = "";
        private String city = "";
        private ArrayList<byte[]> soFileInfoBytes = new ArrayList<>();
        private JSONArray soFileInfo = new JSONArray();
        private long crashDatetime = -1;
        private int tag = -1;
        private int type = -1;
        private String exceptionName = "";
        private String exceptionDetail = "";
        private String ndkDump = "";
        private byte[] ndkDumpBytes = new byte[0];
        private ArrayList<byte[]> breadcrumbs = new ArrayList<>(0);
        private long memFree = -1;
        private long memTotal = -1;
        private long memFreeVm = -1;
        private long memMaxVm = -1;
        private long diskTotal = -1;
        private long diskFree = -1;
        private long sdTotal = -1;
        private long sdFree = -1;
        private long nativeHeapTotalSize = -1;
        private long nativeHeapAllocatedSize = -1;
        private long nativeHeapFreeSize = -1;
        private String carrier = "";
        private int battery = -1;
        private int orientation = -1;
        private String ndkDumpPath = "";
        private String lastLogcat = "";
        private String platformVersion = "";
        private String platformErrorLocation = "";
        private String platformErrorApiName = "";
        private int platformErrorCode = -1;
        private String sessionKey = "";
        boolean useFlatbuffers = false;

        /**
         * Takes the app's version details from the package manager and its identity from the
         * component, then hashes the shared libraries under the app's data directory. If
         * packageInfo is null, appVersion becomes "not set" and versionCode becomes "".
         */
        CrashReport(Context context, CrashReportComponent data, boolean useFlatbuffers) {

            PackageInfo packageInfo = CrashUtils.AddressResolver.getPackageInfo(context);
            this.appVersion = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "not set";
            this.versionCode = packageInfo != null ? String.valueOf(packageInfo.versionCode) : "";
            this.packageName = context.getPackageName();
            this.deviceId = data.getDeviceId();
            this.geoLocation = data.getCountryCode();
            this.city = data.getIsoCity();

            // Every library gets a JSON entry. It gets a FlatBuffers entry only when
            // useFlatbuffers is set and verifyData accepts the bytes. A library that fails
            // verification is therefore missing from soFileInfoBytes but still present in
            // soFileInfo.
            final Map<String, String> fileHashes = CrashUtils.AddressResolver.md5OfSharedLibs(context.getApplicationInfo().dataDir);

            for (Map.Entry<String, String> entry : fileHashes.entrySet()) {

                final String fileName = entry.getKey();
                final String fileHash = entry.getValue();
                if (useFlatbuffers) {
                    byte[] flatbuffer = FlatbuffersUtils.toBinaryFileInfoBytes(fileHash, fileName);
                    boolean verify = FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BINARY_FILE, flatbuffer);
                    if (verify) {
                        soFileInfoBytes.add(flatbuffer);
                    }
                }

                // The JSON list is built in both modes because toJsonSummary stores soFileInfo,
                // and the byte-array constructor rebuilds the FlatBuffers entries from it.
                JSONObject json = new JSONObject();

                try {
                    json.put("name", fileName);
                    json.put("hash", fileHash);
                } catch (JSONException e) {
                    // 현재로썬 이 예외가 발생하는 경우가 없음
                }

                soFileInfo.put(json);
            }

            this.userKey = data.getUserId();
            this.gameCode = data.getGameCode();
            this.unityVersion = data.getUnityVersion();
            this.unrealVersion = data.getUnrealVersion();
            this.sessionKey = data.getSessionKey();
            this.useFlatbuffers = useFlatbuffers;
        }

        /**
         * Rebuilds a report from bytes written by toJsonSummary. Every key read with getString,
         * getLong or getInt is required, so a missing key throws JSONException and no report is
         * made. Only ndkDumpPath is optional.
         */
        CrashReport(byte[] data, ArrayList<byte[]> breadcrumbs, boolean useFlatbuffers) throws JSONException {

            this.useFlatbuffers = useFlatbuffers;
            JSONObject json = new JSONObject(new String(data));
            this.appVersion = json.getString("version");
            this.versionCode = json.getString("versionCode");
            this.packageName = json.getString("packageName");
            this.userKey = json.getString("userKey");
            this.deviceId = json.getString("deviceId");
            this.gameCode = json.getString("gameCd");
            this.unityVersion = json.getString("unityVersion");
            this.unrealVersion = json.getString("unrealVersion");
            // The version comes from the saved data rather than the constant, so a rebuilt report
            // keeps the SDK version it was saved with.
            this.sdkVersion = json.getString("SDKVer");

            JSONObject userInfo = json.getJSONObject("userInfo");
            this.geoLocation = userInfo.getString("geo");
            this.city = userInfo.getString("city");
            // osVersion is the OS version written into userInfo when the summary was saved, not
            // the current one.
            this.osVersion = userInfo.getString("os");

            JSONArray soFileInfo = json.getJSONArray("soFileInfo");

            // Only name and hash are stored, so the FlatBuffers entries are regenerated here. As
            // in the live constructor, entries that fail verifyData are dropped.
            ArrayList<byte[]> flatbuffers = new ArrayList<byte[]>();
            for (int i = 0; i < soFileInfo.length(); i++) {
                JSONObject so = soFileInfo.getJSONObject(i);
                String fileName = so.getString("name");
                String fileHash = so.getString("hash");
                if (useFlatbuffers) {
                    byte[] flatbuffer = FlatbuffersUtils.toBinaryFileInfoBytes(fileHash, fileName);
                    boolean verify = FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BINARY_FILE, flatbuffer);
                    if (verify) {
                        flatbuffers.add(flatbuffer);
                    }
                }
            }

            this.soFileInfoBytes = flatbuffers;
            this.soFileInfo = soFileInfo;

            this.crashDatetime = json.getLong("crashDatetime");
            this.tag = json.getInt("tag");
            this.type = json.getInt("type");
            this.exceptionName = json.getString("exceptionName");
            this.exceptionDetail = json.getString("exceptionDetail");

            this.memFree = json.getLong("memfree");
            this.memTotal = json.getLong("memtotal");
            this.memFreeVm = json.getLong("memFreeVm");
            this.memMaxVm = json.getLong("memMaxVm");
            this.diskTotal = json.getLong("disktotal");
            this.diskFree = json.getLong("diskfree");
            this.sdTotal = json.getLong("sdtotal");
            this.sdFree = json.getLong("sdfree");
            this.nativeHeapTotalSize = json.getLong("nativeHeapTotalSize");
            this.nativeHeapAllocatedSize = json.getLong("nativeHeapAllocatedSize");
            this.nativeHeapFreeSize = json.getLong("nativeHeapFreeSize");
            this.carrier = json.getString("carrier");
            this.battery = json.getInt("battery");
            this.orientation = json.getInt("orientation");
            this.lastLogcat = json.getString("lastLogcat");
            this.platformVersion = json.getString("platformVersion");
            this.platformErrorLocation = json.getString("platformErrorLocation");
            this.platformErrorApiName = json.getString("platformErrorApiName");
            this.platformErrorCode = json.getInt("platformErrorCode");
            this.sessionKey = json.getString("sessionKey");

            // optString returns "" for an absent key, so data without a dump path skips the dump
            // step below.
            this.ndkDumpPath = json.optString("ndkDumpPath");

            // The dump fills exactly one field: raw bytes when using FlatBuffers, or a Base64
            // string for JSON. The file is then deleted here as well, and a SecurityException from
            // that delete is ignored so the report is still built.
            if (!TextUtils.isEmpty(ndkDumpPath)) {
                byte[] dump = CrashUtils.AddressResolver.readAndDeleteDump(ndkDumpPath);
                if (useFlatbuffers) ndkDumpBytes = dump;
                else ndkDump = CrashUtils.AddressResolver.base64Encode(dump);
                try {
                    new File(ndkDumpPath).delete();
                } catch (SecurityException e) {
                }
            }

            // Breadcrumbs are not part of the saved JSON and are supplied by the caller.
            this.breadcrumbs = breadcrumbs;
        }

        /**
         * Fills the per-crash values after the live constructor and returns this so calls can be
         * chained. Null strings become "" so neither writer receives a null. ndkDumpPath and
         * breadcrumbs are stored exactly as given. The dump file is not read here, so a report
         * built this way carries only the path, which toJsonSummary writes out.
         */
        CrashReport set(long crashDatetime, int tag, int type, String exceptionName, String exceptionDetail, String ndkDumpPath, ArrayList<byte[]> breadcrumbs, long memFree, long memTotal, long memFreeVm, long memMaxVm, long diskTotal, long diskFree, long sdTotal, long sdFree, long nativeHeapTotalSize, long nativeHeapAllocatedSize, long nativeHeapFreeSize, String carrier, int battery, int orientation, String lastLogcat, String platformVersion, String platformErrorLocation, String platformErrorApiName, int platformErrorCode) {

            this.crashDatetime = crashDatetime;
            this.tag = tag;
            this.type = type;
            this.exceptionName = exceptionName == null ? "" : exceptionName;
            this.exceptionDetail = exceptionDetail == null ? "" : exceptionDetail;
            this.ndkDumpPath = ndkDumpPath;
            this.breadcrumbs = breadcrumbs;
            this.memFree = memFree;
            this.memTotal = memTotal;
            this.memFreeVm = memFreeVm;
            this.memMaxVm = memMaxVm;
            this.diskTotal = diskTotal;
            this.diskFree = diskFree;
            this.sdTotal = sdTotal;
            this.sdFree = sdFree;
            this.nativeHeapTotalSize = nativeHeapTotalSize;
            this.nativeHeapAllocatedSize = nativeHeapAllocatedSize;
            this.nativeHeapFreeSize = nativeHeapFreeSize;
            this.carrier = carrier == null ? "" : carrier;
            this.battery = battery;
            this.orientation = orientation;
            this.lastLogcat = lastLogcat == null ? "" : lastLogcat;
            this.platformVersion = platformVersion == null ? "" : platformVersion;
            this.platformErrorLocation = platformErrorLocation == null ? "" : platformErrorLocation;
            this.platformErrorApiName = platformErrorApiName == null ? "" : platformErrorApiName;
            this.platformErrorCode = platformErrorCode;

            return this;
        }

        void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        /**
         * Passes the shared static device values together with the instance fields. All arguments
         * are positional, so their order must match toCrashLogBytes exactly.
         */
        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.toCrashLogBytes(MODEL, PRODUCT, BRAND, "android", osVersion, CPU_TYPE, sdkVersion, LOCALE, PIRATED_FLAG, TIME_ZONE, appVersion, versionCode, packageName, userKey, deviceId, gameCode, unityVersion, unrealVersion, geoLocation, city, soFileInfoBytes, crashDatetime, tag, type, exceptionName, exceptionDetail, ndkDumpBytes, breadcrumbs, memFree, memTotal, memFreeVm, memMaxVm, diskTotal, diskFree, sdTotal, sdFree, nativeHeapTotalSize, nativeHeapAllocatedSize, nativeHeapFreeSize, carrier, battery, orientation, lastLogcat, platformVersion, platformErrorLocation, platformErrorApiName, platformErrorCode, sessionKey);
        }

        /**
         * Writes most numeric fields as strings, whereas toJsonSummary writes them as numbers.
         * platformErrorCode stays a number in both. Any JSONException discards the whole document
         * and returns zero bytes.
         */
        public byte[] toJson() {

            JSONObject json = new JSONObject();

            try {
                json.put("packageName", packageName);
                json.put("tag", String.valueOf(tag));
                json.put("locale", LOCALE);
                json.put("crashDatetime", String.valueOf(crashDatetime));
                json.put("sdtotal", String.valueOf(sdTotal));
                json.put("versionCode", versionCode);
                json.put("timeZone", TIME_ZONE);
                json.put("type", String.valueOf(type));
                json.put("exceptionDetail", exceptionDetail);

                // Each breadcrumb must be the text of a JSON object. A single entry that fails to
                // parse ends the method with an empty result.
                JSONArray infoBreadcrumbs = new JSONArray();
                for (byte[] b : breadcrumbs) {
                    JSONObject breadcrumb = new JSONObject(new String(b));
                    infoBreadcrumbs.put(breadcrumb);
                }
                json.put("breadcrumbs", infoBreadcrumbs);

                json.put("version", appVersion);
                json.put("exceptionName", exceptionName);
                json.put("pirated", String.valueOf(PIRATED_FLAG));
                json.put("userKey", userKey);
                json.put("deviceId", deviceId);
                json.put("battery", String.valueOf(battery));
                json.put("deviceOs", "android");
                json.put("carrier", carrier);
                json.put("brand", BRAND);

                JSONObject userInfo = new JSONObject();
                // The same nested shape that the byte-array constructor reads back, here using the
                // report's own osVersion.
                userInfo.put("device", MODEL);
                userInfo.put("os", osVersion);
                userInfo.put("city", city);
                userInfo.put("geo", geoLocation);

                json.put("userInfo", userInfo);
                json.put("diskfree", String.valueOf(diskFree));
                json.put("orientation", String.valueOf(orientation));
                json.put("sdfree", String.valueOf(sdFree));
                json.put("memtotal", String.valueOf(memTotal));
                json.put("memFreeVm", String.valueOf(memFreeVm));
                json.put("SDKVer", sdkVersion);
                json.put("product", PRODUCT);
                json.put("unityVersion", unityVersion);
                json.put("unrealVersion", unrealVersion);
                json.put("gameCd", gameCode);
                json.put("disktotal", String.valueOf(diskTotal));
                json.put("memMaxVm", String.valueOf(memMaxVm));
                // Empty unless the byte-array constructor loaded a dump while in JSON mode. With
                // FlatBuffers the dump travels as ndkDumpBytes instead.
                json.put("ndkDump", ndkDump);
                json.put("soFileInfo", soFileInfo);
                json.put("memfree", String.valueOf(memFree));
                json.put("cpuType", CPU_TYPE);
                json.put("lastLogcat", lastLogcat);
                json.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotalSize));
                json.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocatedSize));
                json.put("nativeHeapFreeSize", String.valueOf(nativeHeapFreeSize));
                json.put("platformVersion", platformVersion);
                json.put("platformErrorCode", platformErrorCode);
                json.put("platformErrorLocation", platformErrorLocation);
                json.put("platformErrorApiName", platformErrorApiName);
                json.put("sessionKey", sessionKey);

            } catch (JSONException e) {

                return new byte[0];
            }

            return json.toString().getBytes();
        }

        /**
         * Storage form read back by the byte-array constructor. Numbers stay numeric, ndkDumpPath
         * is stored instead of the dump contents, and breadcrumbs are left out because the caller
         * supplies them on reload. SDKVer is the literal version string, not the sdkVersion field.
         */
        public byte[] toJsonSummary() {

            try {
                JSONObject summary = new JSONObject();
                summary.put("version", appVersion);
                summary.put("versionCode", versionCode);
                summary.put("packageName", packageName);
                summary.put("userKey", userKey);
                summary.put("deviceId", deviceId);
                summary.put("gameCd", gameCode);
                summary.put("unityVersion", unityVersion);
                summary.put("unrealVersion", unrealVersion);

                JSONObject userInfo = new JSONObject();
                userInfo.put("device", MODEL);
                // Uses the current OS_VERSION constant rather than osVersion, so saving a rebuilt
                // report again records the OS of the running device.
                userInfo.put("os", OS_VERSION);
                userInfo.put("city", city);
                userInfo.put("geo", geoLocation);

                summary.put("userInfo", userInfo);
                summary.put("soFileInfo", soFileInfo);
                summary.put("crashDatetime", crashDatetime);
                summary.put("tag", tag);
                summary.put("type", type);
                summary.put("exceptionName", exceptionName);
                summary.put("exceptionDetail", exceptionDetail);
                summary.put("memfree", memFree);
                summary.put("memtotal", memTotal);
                summary.put("memFreeVm", memFreeVm);
                summary.put("memMaxVm", memMaxVm);
                summary.put("disktotal", diskTotal);
                summary.put("diskfree", diskFree);
                summary.put("sdtotal", sdTotal);
                summary.put("sdfree", sdFree);
                summary.put("nativeHeapTotalSize", nativeHeapTotalSize);
                summary.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize);
                summary.put("nativeHeapFreeSize", nativeHeapFreeSize);
                summary.put("carrier", carrier);
                summary.put("battery", battery);
                summary.put("orientation", orientation);
                summary.put("lastLogcat", lastLogcat);
                summary.put("platformVersion", platformVersion);
                summary.put("platformErrorLocation", platformErrorLocation);
                summary.put("platformErrorApiName", platformErrorApiName);
                summary.put("platformErrorCode", platformErrorCode);
                summary.put("sessionKey", sessionKey);
                summary.put("ndkDumpPath", ndkDumpPath);
                summary.put("SDKVer", "v1.3.2");

                return summary.toString().getBytes();
            } catch (JSONException e) {

            }

            return new byte[0];
        }

        /**
         * Only toFlatbuffers or toJson is chosen here. toJsonSummary is used only as the storage
         * form.
         */
        public byte[] serialize() {

            return useFlatbuffers ? toFlatbuffers() : toJson();
        }

    }

    /**
     * Minimal crash record: game code, version, type, crash time and session key, built either
     * from a saved JSON string or directly from values.
     */
    static class CrashHeader {

        private String osName = "android";
        private String sdkVersion = "v1.3.2";
        private String gameCode;
        private String version;
        private int type;
        private long crashTime;
        private String sessionKey;
        private boolean nativeCrash;

        /**
         * An empty or unparsable string leaves gameCode, version and sessionKey null and type and
         * crashTime at 0. Parsed JSON with missing keys gives "" or -1 instead. isValid() rejects
         * all of these cases. nativeCrash is never set here, so a header read from JSON always
         * serializes as JSON.
         */
        CrashHeader(String json) {

            if (TextUtils.isEmpty(json)) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(json);
                gameCode = jsonObject.optString("gameCd", "");
                version = jsonObject.optString("version", "");
                sdkVersion = jsonObject.optString("SDKVer", "");
                type = jsonObject.optInt("type", -1);
                crashTime = jsonObject.optLong("crashDatetime", -1);
                sessionKey = jsonObject.optString("sessionKey", "");
            } catch (JSONException e) {
                // json파싱 에러
            }
        }

        CrashHeader(String gameCode, String version, int type, long crashTime, String sessionKey, boolean nativeCrash) {
            this.gameCode = gameCode;
            this.version = version;
            this.sdkVersion = "v1.3.2";
            this.type = type;
            this.crashTime = crashTime;
            this.sessionKey = sessionKey;
            this.nativeCrash = nativeCrash;
        }

        /**
         * All five checks must pass. For example, a header whose strings are all set but which has
         * no crashDatetime key gets crashTime -1 and is rejected.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(sessionKey) && type != -1 && crashTime != -1;
        }

        public byte[] toFlatbuffers() {
            return FlatbuffersUtils.toCrashMinimalLogBytes(osName, gameCode, version, sdkVersion, type, crashTime, sessionKey);
        }

        public byte[] toJson() {

            JSONObject payload = new JSONObject();
            try {
                payload.put("os", osName);
                payload.put("gameCd", gameCode);
                payload.put("version", version);
                payload.put("SDKVer", sdkVersion);
                // type and crashDatetime are written as strings. The JSON constructor can still
                // read them because org.json's optInt and optLong convert numeric strings.
                payload.put("type", String.valueOf(type));
                payload.put("crashDatetime", String.valueOf(crashTime));
                payload.put("sessionKey", sessionKey);

                return payload.toString().getBytes();
            } catch (JSONException e) {
            }

            return new byte[0];
        }

        /**
         * Returns FlatBuffers only when the value-based constructor received nativeCrash as true.
         */
        public byte[] serialize() {
            return nativeCrash ? toFlatbuffers() : toJson();
        }

        public String getGameCode() {
            return gameCode;
        }

        public String getVersion() {
            return version;
        }

        public int getType() {
            return type;
        }

        public long getCrashTime() {
            return crashTime;
        }

        public String getSessionKey() {
            return sessionKey;
        }
    }

    /**
     * One HTTP request record. The constructor turns every null string into "", so each writer
     * receives non-null text.
     */
    static class NetworkLog {

        private String host = "";
        private String path = "";
        private String query = "";
        private String method = "";
        private int statusCode = -1;
        private String errorMessage = "";
        private int retryCount = -1;
        private long startTime = -1;
        private long endTime = -1;
        private String contentType = "";
        private long size = -1;
        private String requestId = "";
        private String responseBody = "";
        private boolean useBinary = false;

        NetworkLog(String host, String path, String query, String method, int statusCode, String errorMessage, int retryCount, long startTime, long endTime, String contentType, long size, String requestId, String responseBody, boolean useBinary) {
            this.host = host == null ? "" : host;
            this.path = path == null ? "" : path;
            this.query = query == null ? "" : query;
            this.method = method == null ? "" : method;
            this.statusCode = statusCode;
            this.errorMessage = errorMessage == null ? "" : errorMessage;
            this.retryCount = retryCount;
            this.startTime = startTime;
            this.endTime = endTime;
            this.contentType = contentType == null ? "" : contentType;
            this.size = size;
            this.requestId = requestId == null ? "" : requestId;
            this.responseBody = responseBody == null ? "" : responseBody;
            this.useBinary = useBinary;
        }

        /**
         * Positional array, not keyed. Its order is method, host, path, query, status, an empty
         * string, retry count, start, end, content type, size, request id, body. The sixth slot is
         * always empty; errorMessage reaches only the FlatBuffers forms.
         */
        JSONArray toJsonArray() {

            JSONArray raw = new JSONArray();
            raw.put(this.method);
            raw.put(this.host);
            raw.put(this.path);
            raw.put(this.query);
            raw.put(this.statusCode);
            raw.put("");
            raw.put(this.retryCount);
            raw.put(this.startTime);
            raw.put(this.endTime);
            raw.put(this.contentType);
            raw.put(this.size);
            raw.put(this.requestId);
            raw.put(this.responseBody);

            return raw;
        }

        /**
         * Builds the breadcrumb form with a timestamp and id supplied by the caller. It always
         * goes through FlatBuffers, whatever useBinary holds.
         */
        byte[] serializeBreadcrumb(long timestamp, int id) {
            return FlatbuffersUtils.serializeNetworkBreadcrumbNative(timestamp, id, host, path, query, method, statusCode, errorMessage, retryCount, startTime, endTime, contentType, size, requestId, responseBody);
        }

        public byte[] toFlatbuffers() {

            return FlatbuffersUtils.serializeNetworkLogDataNative(this.host, this.path, this.query, this.method, this.statusCode, this.errorMessage, this.retryCount, this.startTime, this.endTime, this.contentType, this.size, this.requestId, this.responseBody);
        }

        /**
         * Same positional layout as toJsonArray, returned as bytes. DeviceInfo.toJson parses such
         * bytes back with new JSONArray, so the two must stay in step.
         */
        public byte[] toJson() {

            JSONArray json = new JSONArray();
            json.put(this.method);
            json.put(this.host);
            json.put(this.path);
            json.put(this.query);
            json.put(this.statusCode);
            json.put("");
            json.put(this.retryCount);
            json.put(this.startTime);
            json.put(this.endTime);
            json.put(this.contentType);
            json.put(this.size);
            json.put(this.requestId);
            json.put(this.responseBody);

            return json.toString().getBytes();
        }

        public byte[] serialize() {
            return useBinary ? toFlatbuffers() : toJson();
        }
    }

    /**
     * Device and app identity plus a list of attached network records, serialized as FlatBuffers
     * or JSON.
     */
    static class DeviceInfo {

        private final String model = MODEL;
        private final String osName = "android";
        private String osVersion = OS_VERSION;
        private String sdkVersion = "v1.3.2";
        private String appVersion = "";
        private String packageName = "";
        private String userKey = "";
        private String deviceId = "";
        private String gameCode = "";
        private String geoLocation = "";
        private String city = "";
        private String ip = "";
        private ArrayList<byte[]> attachments = new ArrayList<>();
        private String carrier = "";
        private String sessionKey = "";
        private boolean includeAttachments;

        /**
         * If the component is not ready, every identity field stays "" and only appVersion and
         * packageName are filled.
         */
        DeviceInfo(Context context, CrashReportComponent data, boolean includeAttachments) {

            final PackageInfo packageInfo = CrashUtils.AddressResolver.getPackageInfo(context);
            this.appVersion = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "not set";
            this.packageName = context.getPackageName();
            if (CrashUtils.Validator.isReady(data)) {
                this.userKey = data.getUserId();
                this.deviceId = data.getDeviceId();
                this.gameCode = data.getGameCode();
                this.geoLocation = data.getCountryCode();
                this.city = data.getIsoCity();
                this.carrier = data.getOperatorCode();
                this.ip = data.getClientIp();
                this.sessionKey = data.getSessionKey();
            }
            this.includeAttachments = includeAttachments;
        }

        /**
         * Reads the form written by toJsonSummary, and every key is required. An empty string
         * returns early and keeps the defaults. Attachments start empty and are supplied through
         * withAttachments.
         */
        DeviceInfo(String json) throws JSONException {

            if (TextUtils.isEmpty(json)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(json);
            this.osVersion = jsonObject.getString("deviceOsVer");
            this.appVersion = jsonObject.getString("version");
            this.packageName = jsonObject.getString("packageName");
            this.gameCode = jsonObject.getString("gameCd");
            this.geoLocation = jsonObject.getString("geoLocation");
            this.ip = jsonObject.getString("ip");
            this.city = jsonObject.getString("city");
            this.userKey = jsonObject.getString("userKey");
            this.deviceId = jsonObject.getString("deviceId");
            this.sdkVersion = jsonObject.getString("sdkVersion");
            this.carrier = jsonObject.getString("carrier");
            this.sessionKey = jsonObject.getString("sessionKey");
        }

        /**
         * Stores the given list itself rather than a copy, and returns this for chaining.
         */
        DeviceInfo withAttachments(ArrayList<byte[]> attachments) {
            this.attachments = attachments;
            return this;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        public byte[] toFlatbuffers() {

            // Attachments are passed as raw bytes. In FlatBuffers mode they are not parsed, unlike
            // in toJson.
            return FlatbuffersUtils.toNetworkLogBytes(model, osName, osVersion, sdkVersion, appVersion, packageName, userKey, deviceId, gameCode, geoLocation, city, ip, this.attachments, carrier, sessionKey);
        }

        public byte[] toJson() {

            JSONObject json = new JSONObject();

            try {
                json.put("deviceOs", osName);
                json.put("deviceOsVer", osVersion);
                json.put("version", appVersion);
                json.put("packageName", packageName);
                json.put("gameCd", gameCode);
                json.put("geoLocation", geoLocation);
                json.put("deviceModel", model);
                json.put("ip", ip);
                // String.valueOf turns a null city into the text "null", where put(name, null)
                // would have left the key out.
                json.put("city", String.valueOf(city));
                json.put("userKey", userKey);
                json.put("deviceId", deviceId);
                json.put("sdkVersion", sdkVersion);
                json.put("carrier", carrier);
                json.put("sessionKey", sessionKey);

                JSONArray data = new JSONArray();
                // Each attachment must be the text of a JSON array, as NetworkLog.toJson produces.
                // One bad entry makes the whole method return empty bytes.
                for (byte[] b : attachments) {
                    JSONArray attachment = new JSONArray(new String(b));
                    data.put(attachment);
                }
                json.put("data", data);

                return json.toString().getBytes();
            } catch (JSONException e) {
            }
            return "".getBytes();
        }

        /**
         * Storage form without the device model, OS name or attachments. The JSON constructor
         * reads exactly these keys back.
         */
        public String toJsonSummary() {

            JSONObject json = new JSONObject();

            try {
                json.put("deviceOsVer", osVersion);
                json.put("version", appVersion);
                json.put("packageName", packageName);
                json.put("gameCd", gameCode);
                json.put("geoLocation", geoLocation);
                json.put("ip", ip);
                json.put("city", String.valueOf(city));
                json.put("userKey", userKey);
                json.put("deviceId", deviceId);
                json.put("sdkVersion", sdkVersion);
                json.put("carrier", carrier);
                json.put("sessionKey", sessionKey);

                return json.toString();
            } catch (JSONException e) {
            }

            return "";
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getGameCode() {
            return gameCode;
        }

        public String getSessionKey() {
            return sessionKey;
        }
    }
}
