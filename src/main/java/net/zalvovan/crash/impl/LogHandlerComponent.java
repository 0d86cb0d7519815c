/*
 * Builds crash, event, network and session logs and uploads them over HTTP, keeping pending data
 * as files under the app's files directory in the "load", "network" and console folders.
 * generateSessionId turns the component on: it clears old load files, creates the three log
 * writers, re-sends network logs left by earlier sessions, stores the current device summary for
 * the next run, and uploads console files and the session report. After that, recordNetworkRequest
 * writes one file per request and starts batched latency uploads, which are paced by the
 * latencyUploading flag and the server's Retry-When delay. Server responses feed back into shared
 * state: sendFailed lets uploadLoadFiles retry, a "never" hint turns network logging off, and
 * Console-Tracking starts console monitoring. The build, record, flush and load-upload methods
 * only log an error and return early unless the component is enabled.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import net.zalvovan.crash.impl.CrashReportData.*;

/**
 * LogHandlerComponent handles building crash, network and session log.
 * Built logs will be sent to remote server.
 */

/* package */ class LogHandlerComponent extends ComponentBase {
    /**
     * Stays null until an upload response carries a Console-Tracking header; uploadCallback then
     * replaces it with a new monitor.
     */
    private ConsoleMonitoringComponent consoleHandler = null;
    /**
     * Suffix counter for network log file names, starting at 0 for each instance, so files written
     * in one session get distinct names.
     */
    private AtomicInteger fileCounter = new AtomicInteger();

    /**
     * The crash, latency and session writers are created in generateSessionId, not in the
     * constructor, so they stay null until the component is first enabled.
     */
    private CrashReport crashLogWriter;

    private DeviceInfo latencyLogWriter;

    private SessionReport apploadLogWriter;

    private CrashReportComponent config;
    private CrashReportNDKSupport ndkSupport;
    private BreadcrumbComponent breadcrumbStore;

    /**
     * True while a deferred latency upload is scheduled or a latency request is in flight.
     * scheduleLatencyUpload checks it, and uploadNetworkLogs, sendLatencyLog and the latency
     * callback clear it.
     */
    private AtomicBoolean latencyUploading = new AtomicBoolean(false);
    /**
     * Set by uploadCallback when a response is not a success. uploadLoadFiles only re-sends a
     * stored load file while this is true.
     */
    private boolean sendFailed = false;
    /**
     * Delay in milliseconds before a batched network upload, taken from the last Retry-When
     * seconds value. At 0, uploads run at once on the caller's thread.
     */
    private long retryDelayMs = 0;

    /**
     * Initialize this component.
     *
     * @param _context Application context.
     * @param _config NMSCrashConfig object that contains server addresses and other endpoint URLs.
     * @param _ndkSupport NDKSupport object that checks existence of support libraries.
     * @param _breadcrumbStore BreadcrumbStore object that holds breadcrumb logs.
     * @throws Exception Throw exception if any arguments are invalid.
     */
    /* package */ LogHandlerComponent(
            Context _context,
            CrashReportComponent _config,
            CrashReportNDKSupport _ndkSupport,
            BreadcrumbComponent _breadcrumbStore) throws Exception {
        // Rejects a null context or ndkSupport and a config or breadcrumb store that the validator
        // does not report as ready, so later methods can use these fields without null checks.
        if(_context == null || !CrashUtils.Validator.isReady(_config) ||
                _ndkSupport == null || !CrashUtils.Validator.isReady(_breadcrumbStore)) {
            throw new Exception("Invalid construct arguments.");
        }
        // context and enabled are not declared here, so they come from ComponentBase.
        context = _context;
        config = _config;
        ndkSupport = _ndkSupport;
        breadcrumbStore = _breadcrumbStore;
    }

    /**
     * Enable this component.
     */
    public void generateSessionId() {
        // Any exception in these steps is caught below and leaves the component disabled, so a
        // half-built state never counts as enabled.
        try {
            // Calling this on an enabled component leaves it running as it is.
            if(isEnabled()) {
                CrashLogger.error("Exception occurred during BreadcrumbComponent initializing. " +
                        "Exception Message : Already enabled component.");
                return;
            }
            // Old load files are removed before the new session report is saved, so
            // uploadLoadFiles can only re-send this session's report.
            clearLoadFiles();
            // All three writers choose the flatbuffers format or the JSON format from the same NDK
            // check, which the file naming and content-type choices below also use.
            apploadLogWriter = new SessionReport(config, ndkSupport.isFlatbuffersInstalled());
            crashLogWriter = new CrashReport(context, config, ndkSupport.isFlatbuffersInstalled());
            latencyLogWriter = new DeviceInfo(context, config, ndkSupport.isFlatbuffersInstalled());

            // Must run before the next line: it builds the earlier session's latency log from the
            // summary stored last run, and the next line then overwrites that summary with this
            // session's.
            resendStoredNetworkLogs();
            config.setPreviousNetworkInfo(latencyLogWriter.toJsonSummary());
            uploadConsoleFiles();
            uploadApploadLog();
            // Enabled is set only after both uploads have been started, so calls made during this
            // setup are still refused.
            enabled.set(true);
            CrashLogger.info(LogHandlerComponent.class.getSimpleName()+" :::: " +
                    "Initializing Successfully Completed :::: " );
        } catch(Exception e) {
            CrashLogger.error("Exception occurred during LogHandlerComponent initializing. " +
                    "Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Disable this component.
     */
    public void disable() {
        enabled.set(false);
    }

    /**
     * Does nothing until a server response has created a console handler.
     */
    void flushConsole() {
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return;
        }

        if(consoleHandler != null) {
            consoleHandler.flushWatchDog();
        }
    }

    /**
     * Re-sends at most one stored load file per call, and only after a failed response. It returns
     * true when a request was started, not when the request succeeded.
     */
    boolean uploadLoadFiles() {
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return false;
        }

        if(!sendFailed) {
            return false;
        }

        //check config
        String url = "";
        if(CrashUtils.Validator.isReady(config)) url = config.getAppLoadUrl();
        if(TextUtils.isEmpty(url)) {
            CrashLogger.error("Invalid ApploadURL. Do nothing.");
            latencyUploading.set(false);
            return false;
        }

        // The stored file already holds gzipped bytes written by saveLoadFile, so it is sent
        // without compressing it again.
        File fDir = new File(context.getFilesDir(), "/nmscrash//load/");
        File[] fArray = fDir.listFiles();
        if(fArray == null || fArray.length < 1)
            return false;
        // Only the first entry returned by listFiles is sent. clearLoadFiles runs at the start of
        // each session, so this is normally the current session's report.
        File f = fArray[0];
        byte[] data = CrashUtils.FileUtils.readBytes(f);
        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(config.getGameCode());
        headersBuilder.setSessionKey(config.getSessionKey());
        headersBuilder.setAppVersion(config.getAppVersion());

        // saveLoadFile names flatbuffers reports "<session>.fbs" and JSON reports "<session>", so
        // the name alone picks the content type.
        if (f.getName().contains("fbs")) {
            //content type version 2
            headersBuilder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
        } else {
            headersBuilder.setContentType(ReportHeaders.ContentType.Json);
        }
        // The response goes to uploadCallback, which deletes the load files on success or keeps
        // sendFailed set for another retry.
        CrashApi.send(url, "POST", data,
                headersBuilder.build().buildHeaders(ReportHeaders.LogType.CommonLog), uploadCallback);
        return true;
    }

    /**
     * Builds a crash log data.
     *
     * @param isJsonSummarize Summarize crash log if true.
     * @param context AppContext object of Android framework.
     * @param crashType Type of crash.
     * @param crashDate Timestamp of crash.
     * @param thrException A Throwable object for crash.
     * @param exception A string of exception representation.
     * @param exceptionTypeValue A short integer type of exception.
     * @param sessionKey Session key for server.
     * @param tmCountryCode Country code of telephony.
     * @param tmNetworkOperator Network operator code of telephony.
     * @param deviceOrientation A string of device orientation.
     * @param resumedActivities A count of resumed activities.
     * @param nativeException A string of exception data from native crash reporter library.
     * @return A crash log data.
     */
    byte[] buildCrashLog(
            boolean isJsonSummarize, Context context, CrashConstants.CrashKind crashType, long crashDate,
            Throwable thrException, String exception, int exceptionTypeValue, String sessionKey,
            String tmCountryCode, String tmNetworkOperator,
            String deviceOrientation, int resumedActivities,
            String nativeException) {
        // Callers get an empty array, not null, when the component is off.
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return new byte[0];
        }

        String logCatData = "";
        int logCatMaxLines = config.getLogcatLineLimit();
        // Logcat is read only when the line limit is positive, the SDK is at least JELLY_BEAN and
        // logcat reporting is switched on in the config. Otherwise logCatData stays empty.
        if (0 < logCatMaxLines && Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                && config.getConfigCopy().getLogcatLogReporting()) {
            logCatData = CrashUtils.AddressResolver.readLogcat(logCatMaxLines);
        }

        // The values below are passed to crashLogWriter.set in the order of its parameters, so the
        // local names have to line up with that order and not only with the getter names.
        long totalRam = CrashUtils.AddressResolver.getTotalMemoryMb(context);
        long freeRam = CrashUtils.AddressResolver.getAvailMemoryMb(context);
        long totalStorage = CrashUtils.AddressResolver.getJavaFreeHeapMb();
        long freeStorage = CrashUtils.AddressResolver.getJavaMaxHeapMb();
        long java_total_mem_amount = CrashUtils.AddressResolver.getStorageTotalMb(false);
        long java_free_mem_amount = CrashUtils.AddressResolver.getStorageAvailableMb(false);
        long vm_total_mem_amount = CrashUtils.AddressResolver.getStorageTotalMb(true);
        long vm_free_mem_amount = CrashUtils.AddressResolver.getStorageAvailableMb(true);
        long mem_total_mem_amount = Debug.getNativeHeapSize();
        long mem_inuse_mem_amount = Debug.getNativeHeapAllocatedSize();
        long mem_free_mem_amount = mem_total_mem_amount - mem_inuse_mem_amount;

        String mobileCountry = config.getOperatorCode();
        int mcc = CrashUtils.AddressResolver.getBatteryLevelPercent(context);
        int mnc = CrashUtils.AddressResolver.getOrientation(context);
        // The crash kind is turned into its numeric code and sent in the slot after
        // exceptionTypeValue.
        int androidSdkValue = CrashConstants.CrashKind.toCode(crashType);

        String exceptionReason = "";
        String stackTrace = "";
        // For CUSTOM and PLATFORM the caller gives the stack text directly and the throwable's
        // message becomes the reason.
        if(CrashConstants.CrashKind.CUSTOM.equals(crashType) ||
                CrashConstants.CrashKind.PLATFORM.equals(crashType)) {
            // throwable이 null이 아니여야 함.
            exceptionReason = thrException.getMessage();
            stackTrace = exception;

        } else {
            // A throwable takes priority over the given text. With neither one,
            // buildStackTraceText returns a dump of all threads for NDK and an empty string for
            // every other kind.
            if (thrException != null) {
                stackTrace = buildStackTraceText(crashType, thrException);
            } else if (!TextUtils.isEmpty(exception)) {
                stackTrace = exception;
            } else {
                stackTrace = buildStackTraceText(crashType, null);
            }
            // An NDK crash without native exception text is reported with the reason "N/A". Other
            // kinds get a summary made from the stack text.
            if (crashType == CrashConstants.CrashKind.NDK) {
                if (!TextUtils.isEmpty(nativeException)) {
                    exceptionReason = nativeException;
                } else {
                    exceptionReason = "N/A";
                }
            } else
                exceptionReason = CrashUtils.AddressResolver.summarizeStackTrace(stackTrace);
        }

        ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>();
        // These kinds attach the current session's breadcrumbs. Every other kind, NDK included,
        // sends an empty list and moves the current breadcrumbs to the "last" slot.
        if( CrashConstants.CrashKind.ANR.equals(crashType)
                || CrashConstants.CrashKind.JAVA_CHECKED.equals(crashType)
                || CrashConstants.CrashKind.UNITY_CHECKED.equals(crashType)
                || CrashConstants.CrashKind.UNITY_UNCHECKED.equals(crashType)
                || CrashConstants.CrashKind.CUSTOM.equals(crashType)
                || CrashConstants.CrashKind.PLATFORM.equals(crashType) ) {
            if(CrashUtils.Validator.isReady( breadcrumbStore)) {
                // read current session's breadcrumbs
                breadcrumbs = breadcrumbStore.loadBreadcrumbs(
                        BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
            }
        } else {
            // This branch calls breadcrumbStore without the readiness check used above; the
            // constructor already required the store to be ready.
            breadcrumbStore.rotateCurrentToLast();
        }

        // An NDK crash with any type value except -1 is recorded as NATIVE_OUT_OF_MEMORY; for
        // example 5 becomes that code, while -1 stays -1. For other kinds, a
        // java.lang.OutOfMemoryError throwable gives VM_OUT_OF_MEMORY, and any other value passes
        // through unchanged.
        if (CrashConstants.CrashKind.NDK.equals(crashType) && exceptionTypeValue != -1) {
            exceptionTypeValue = CrashConstants.CrashDefaults.NATIVE_OUT_OF_MEMORY.code;
        } else if (null != thrException &&
                thrException.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            exceptionTypeValue = CrashConstants.CrashDefaults.VM_OUT_OF_MEMORY.code;
        }

        crashLogWriter.set(
                crashDate,
                exceptionTypeValue,
                androidSdkValue,
                exceptionReason,
                stackTrace,
                sessionKey,
                breadcrumbs,
                freeRam,
                totalRam,
                totalStorage,
                freeStorage,
                java_total_mem_amount,
                java_free_mem_amount,
                vm_total_mem_amount,
                vm_free_mem_amount,
                mem_total_mem_amount,
                mem_inuse_mem_amount,
                mem_free_mem_amount,
                mobileCountry,
                mcc,
                mnc,
                logCatData,
                tmCountryCode,
                tmNetworkOperator,
                deviceOrientation,
                resumedActivities
        );

        // The same writer state can be returned either as a JSON summary or as the full serialized
        // form.
        if(isJsonSummarize) return crashLogWriter.toJsonSummary();
        return crashLogWriter.serialize();
    }

    /**
     * Builds an event log data.
     *
     * @param isJsonSummarize Summarize event log if true.
     * @param sessionId A string of session key.
     * @param eventId A string of integer event code.
     * @param timeStamp A timestamp of event.
     * @param param A string of addition parameters.
     * @return A event log data.
     */
    byte[] buildEventLog(boolean isJsonSummarize, String sessionId, String eventId, long timeStamp, String param) {
        // An empty array is returned when the component is disabled.
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return new byte[0];
        }

        // An event id that is not numeric is recorded as -1: "42" becomes 42, while "abc" becomes
        // -1.
        int eventCode = -1;
        try {
            eventCode = Integer.parseInt(eventId);
        } catch(NumberFormatException e) {
            // ignore
        }
        // isJsonSummarize is handed to the CrashHeader constructor, which then decides the output
        // format in serialize.
        return new CrashHeader(config.getGameCode(),
                sessionId, eventCode, timeStamp, param, isJsonSummarize).serialize();
    }

    /**
     * Builds and sends a single network log to remote server.
     * @param domainAlias A domain alias.
     * @param targetUrl A target URL.
     * @param latency A latency time of request.
     * @param timeTaken A transfer time of request.
     * @param startDateTime A timestamp of starting request.
     * @param errorCode An error code.
     * @param exception An exception thrown during the request.
     */
    void recordNetworkEvent(String domainAlias,
                            URL targetUrl,
                            int latency,
                            long timeTaken,
                            long startDateTime,
                            int errorCode,
                            Exception exception) {
        // targetUrl must not be null, because its parts are read right away.
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return;
        }

        // Status line and DNS lookup time are not known on this path and are passed as empty
        // strings. The network type is read at call time.
        recordNetworkRequest(
                targetUrl.getProtocol(),
                targetUrl.getHost(),
                targetUrl.getPath(),
                targetUrl.getQuery(),
                domainAlias,
                errorCode,
                latency,
                startDateTime,
                timeTaken,
                exception,
                "",
                "",
                CrashReportComponent.getNetworkType()
        );
    }

    /**
     * Builds and sends a single network log to remote server.
     * @param urlProtocol A protocol string of target host.
     * @param urlHost A host name of target URL.
     * @param urlPath A path string of target URL.
     * @param urlQuery A query string of requested.
     * @param urlType A domain alias.
     * @param errorCode An error code.
     * @param latency A latency time of request.
     * @param startDateTime A timestamp of starting request.
     * @param timeTaken A transfer time of request.
     * @param cause An exception thrown during the request.
     * @param statusLine An error or response status string from requested URL.
     * @param lookupTime A DNS lookup time.
     * @param networkType A type of network connection.
     */
    synchronized boolean recordNetworkRequest(
            String urlProtocol,
            String urlHost,
            String urlPath,
            String urlQuery,
            String urlType,
            int errorCode,
            int latency,
            long startDateTime,
            long timeTaken,
            Exception cause,
            String statusLine,
            String lookupTime,
            String networkType) {
        // Synchronized so that writing the file and deciding whether to upload do not interleave
        // with uploadNetworkLogs, which holds the same lock.
        if(!isEnabled()) {
            CrashLogger.error("LogHandlerComponent is not available.");
            return false;
        }

        // check network log is enabled
        if(!isNetworkLogEnabled() || 30000 <= latency) {
            return false;
        }

        // Without a session id the file could not be named or told apart from earlier sessions'
        // files, so nothing is recorded.
        String sessionId = getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        // A cause overrides the caller's errorCode: a known exception class name maps to its table
        // code, and any other class gives 1.
        if(cause != null) {
            Integer cause_code = NetworkBreadcrumb.exceptionCodes.get(cause.getClass().getCanonicalName());
            if (cause_code != null) {
                errorCode = cause_code;
            } else {
                errorCode = 1;
            }
        }

        // Path and query are joined with "?"; for example "/api" and "a=1" give "/api?a=1". A null
        // query leaves just the path.
        String fullUrl = urlPath;
        if(urlQuery != null) {
            fullUrl += "?" + urlQuery;
        }
        //urlProtocol, urlHost, fullUrl, urlType, errorCode, statusLine, latency, startDateTime, timeTaken, networkType
        NetworkLog networkLogData = new NetworkLog(urlProtocol, urlHost, fullUrl, urlType, errorCode, "",
                latency, startDateTime, timeTaken, networkType, CrashUtils.AddressResolver.getUptime(true), statusLine, lookupTime, ndkSupport.isFlatbuffersInstalled());
        //breadcrumb화
        if(CrashUtils.Validator.isReady(breadcrumbStore)) {
            // Current session's Breadcrumb 기록
            breadcrumbStore.recordBreadcrumb(null,
                    BreadcrumbComponent.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, networkLogData);
        }
        //파일저장
        byte[] networkDataBytes = networkLogData.serialize();
        // Nothing is written or uploaded when serialization gives no bytes.
        File networkLogFile = null;
        if(networkDataBytes == null || networkDataBytes.length <= 0) {
            return false;
        }

        // Names look like "<session>.fbs.007" or "<session>.007" for counter 7. The zero padding
        // covers three digits, so counter 1000 gives "1000". The "fbs" marker and the session
        // prefix are what uploadNetworkLogs and resendStoredNetworkLogs test for.
        if (ndkSupport.isFlatbuffersInstalled()) {
            networkLogFile = new File(context.getFilesDir(), "/nmscrash//network/" + sessionId + ".fbs."
                    + String.format("%03d", fileCounter.getAndIncrement()) );
        } else {
            networkLogFile = new File(context.getFilesDir(), "/nmscrash//network/"
                    + sessionId + "."
                    + String.format("%03d", fileCounter.getAndIncrement()));
        }

        // On a write failure the request still stays in the breadcrumb recorded above, but no file
        // exists for upload.
        try {
            CrashUtils.FileUtils.writeBytes(networkDataBytes, networkLogFile);
        } catch(IOException ex) {
            CrashLogger.error("Error to save networkLogData!");
            return false;
        }
        // Runs only after the file is written, so the upload check sees this request among the
        // stored files.
        scheduleLatencyUpload();

        return true;
    }

    /**
     * Writes the already gzipped session report under the session id. A ".fbs" suffix marks the
     * flatbuffers format for uploadLoadFiles.
     */
    private void saveLoadFile(boolean isFlatbuffers, byte[] apploadLogData) throws IOException {
        File apploadFile = null;
        if(apploadLogData == null || apploadLogData.length < 0)
            return;

        // The session id is used as given in the file name.
        String sessionId = getSessionId();

        if (isFlatbuffers) {
            apploadFile = new File(context.getFilesDir(),
                    "/nmscrash//load/" + sessionId + ".fbs");
        } else {
            apploadFile = new File(context.getFilesDir(),
                    "/nmscrash//load/" + sessionId);
        }

        CrashUtils.FileUtils.writeBytes(apploadLogData, apploadFile);
    }

    /**
     * Serializes, gzips and stores the session report before sending it, so a failed send can be
     * retried later from the file by uploadLoadFiles.
     */
    private boolean uploadApploadLog() {
        //check config
        String url = "";
        if(CrashUtils.Validator.isReady(config)) url = config.getAppLoadUrl();
        if(TextUtils.isEmpty(url)) {
            CrashLogger.error("Invalid ApploadURL. Do nothing.");
            return false;
        }
        //ready with data
        byte[] apploadLogData = apploadLogWriter.serialize();
        // An empty report is neither stored nor sent.
        if(apploadLogData == null || apploadLogData.length <= 0) {
            return false;
        }

        apploadLogData = CrashUtils.AddressResolver.gzipBytes(apploadLogData);
        try {
            saveLoadFile(ndkSupport.isFlatbuffersInstalled(), apploadLogData);
        } catch(IOException ex) {
            CrashLogger.error("Error to save ApploadLog");
            return false;
        }
        //ready with headers
        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        headersBuilder.setGameCode(config.getGameCode());
        headersBuilder.setSessionKey(config.getSessionKey());
        headersBuilder.setAppVersion(config.getAppVersion());

        if (ndkSupport.isFlatbuffersInstalled()) {
            headersBuilder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
        } else {
            headersBuilder.setContentType(ReportHeaders.ContentType.Json);
        }

        CrashApi.send(url, "POST", apploadLogData,
                headersBuilder.build().buildHeaders(ReportHeaders.LogType.CommonLog), uploadCallback);
        return true;
    }

    /**
     * Deletes every file in the load folder; a missing folder makes listFiles return null, and
     * that case is skipped.
     */
    private void clearLoadFiles() {
        File loadDir = new File(context.getFilesDir(), "/nmscrash//load/");
        File[] locals = loadDir.listFiles();
        if(locals == null) return;
        for(File local : locals) {
            local.delete();
        }
    }

    /**
     * Sends a batch only once at least networklog_count files exist; the count defaults to 1, and
     * a value that is not an integer makes parseInt throw. For example, with a count of 3 and 2
     * stored files nothing is sent and the pending flag is cleared so a later request can try
     * again.
     */
    private synchronized void uploadNetworkLogs() {

        int NETWORKLOG_COUNT = Integer.parseInt(config.getParam("networklog_count", "1"));

        File[] files = listNetworkFiles();

        if (files == null || files.length < NETWORKLOG_COUNT) {
            latencyUploading.set(false);
            return;
        }

        //check config
        String url = "";
        // Every early return clears latencyUploading; otherwise scheduleLatencyUpload would keep
        // skipping uploads.
        if(CrashUtils.Validator.isReady(config)) url = config.getLatencyUrl();
        if(TextUtils.isEmpty(url)) {
            latencyUploading.set(false);
            CrashLogger.error("Invalid LatencyURL. Do nothing.");
            return;
        }

        ArrayList<byte[]> networkLogDatas = new ArrayList<>();
        // Reads the first N listed files from index N-1 down to 0. listFiles gives no guaranteed
        // order, so "first" means first in the returned array.
        for (int seq = 0; seq < NETWORKLOG_COUNT; seq++) {
            byte[] buff = CrashUtils.FileUtils.readBytes(files[NETWORKLOG_COUNT-1-seq]);

            // The format of the whole batch is taken from the name of files[0]. Flatbuffers
            // entries that fail verification are left out, while JSON entries are added without
            // checks.
            if (files[0].getName().contains("fbs")) {
                //verify data
                if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.NETWORK_LOG_DATA, buff)) {
                    networkLogDatas.add(buff);
                }
            } else {
                networkLogDatas.add(CrashUtils.FileUtils.readBytes(files[NETWORKLOG_COUNT-1-seq]));
            }
        }

        // The first N listed files are deleted, including any that failed verification.
        deleteFiles(Arrays.copyOf(files, NETWORKLOG_COUNT));

        // When every entry failed verification nothing is sent and the flag is cleared here,
        // because no callback will arrive.
        if (networkLogDatas.size() != 0) {
            // The batch is attached to the long-lived latency writer, so the current session's
            // device data goes with it.
            latencyLogWriter.withAttachments(networkLogDatas);
            sendLatencyLog(files[0].getName().contains("fbs"), latencyLogWriter, true);
        } else {
            latencyUploading.set(false);
        }
    }

    /**
     * isLocal picks the header identity: the current config for this session's logs, or the
     * identity stored in latencyLog for logs from an earlier session.
     */
    private void sendLatencyLog(boolean isFlatbufferFile, DeviceInfo latencyLog, boolean isLocal) {
        //check config
        String url = "";
        if(CrashUtils.Validator.isReady(config)) url = config.getLatencyUrl();
        if(TextUtils.isEmpty(url)) {
            latencyUploading.set(false);
            CrashLogger.error("Invalid LatencyURL. Do nothing.");
            return;
        }

        // Handles the latency response. Retry-When "never" turns network logging off; a number is
        // read as seconds, so "30" sets 30000 ms; any other text resets the delay to 0. The
        // pending flag is cleared after every response.
        HttpClient.HttpCallback addtionalCallback = new HttpClient.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> headers, String message) {
                if(headers != null && headers.get("Retry-When") != null) {
                    String retryDelay = headers.get("Retry-When").get(0);
                    if(!TextUtils.isEmpty(retryDelay)) {
                        if(retryDelay.toLowerCase(Locale.getDefault()).equals("never")) {
                            setNetworkLogEnabled(false);
                        } else {
                            try {
                                retryDelayMs = Long.parseLong(retryDelay);
                                retryDelayMs *= 1000;
                            } catch(NumberFormatException ex) {
                                retryDelayMs = 0;
                            }
                        }
                    }
                }
                latencyUploading.set(false);
            }
        };

        ReportHeaders.Builder headersBuilder = new ReportHeaders.Builder();
        if(isLocal) {
            headersBuilder.setGameCode(config.getGameCode());
            headersBuilder.setSessionKey(config.getSessionKey());
            headersBuilder.setAppVersion(config.getAppVersion());
        } else {
            headersBuilder.setGameCode(latencyLog.getGameCode());
            headersBuilder.setSessionKey(latencyLog.getSessionKey());
            headersBuilder.setAppVersion(latencyLog.getAppVersion());
        }

        byte[] data;
        // Flatbuffers are used only when the library is present and the files were stored in that
        // format; in every other case the log is sent as JSON. Either body is gzipped.
        if (ndkSupport.isFlatbuffersInstalled() && isFlatbufferFile) {
            headersBuilder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
            data = CrashUtils.AddressResolver.gzipBytes(latencyLog.toFlatbuffers());
        } else {
            headersBuilder.setContentType(ReportHeaders.ContentType.Json);
            data = CrashUtils.AddressResolver.gzipBytes(latencyLog.toJson());
        }
        CrashApi.send(url, "POST", data,
                headersBuilder.build().buildHeaders(ReportHeaders.LogType.CommonLog), addtionalCallback);
    }

    /**
     * Runs only when the console_file parameter holds an upload URL. The URL is built as
     * "<console_file>/<game code>/android/<user id>".
     */
    private void uploadConsoleFiles() {
        String consoleUrl = config.getParam("console_file", null);
        if(TextUtils.isEmpty(consoleUrl)) {
            return;
        }
        File console_current = new File(context.getFilesDir(), "/nmscrash//console_current/");
        File console_saved = new File(context.getFilesDir(), "/nmscrash//console_last/");
        File[] current_list = console_current.listFiles();
        File[] saved_list = console_saved.listFiles();

        // When current-session console files exist, only the last listed one is kept. It replaces
        // everything in the console_last folder and is uploaded from there.
        if(current_list != null && current_list.length > 0) {
            if(current_list.length > 1) {
                //if extra files exist, delete for log saving
                for(int i = 0; i < current_list.length - 1; i++) {
                    CrashUtils.FileUtils.deleteFile(current_list[i]);
                }
            }
            //delete last log for saving new log file
            if(saved_list != null && saved_list.length > 0) {
                for(File f : saved_list) {
                    CrashUtils.FileUtils.deleteFile(f);
                }
            }
            //move current log files to last
            File crFile = current_list[current_list.length-1];
            File lsFile = new File(context.getFilesDir(), "/nmscrash//console_last/" + crFile.getName());
            // The result of renameTo is not checked, so the upload is sent from the new path
            // whether or not the move worked.
            crFile.renameTo(lsFile);
            //send log file
            CrashApi.send(consoleUrl + "/" + config.getGameCode() + "/android/" +
                    config.getUserId(), lsFile);
        } else if(saved_list != null && saved_list.length > 0) {
            //remove surplus files if exists.
            if(saved_list.length > 1) {
                // With no current files, the last saved file is uploaded again after the other
                // saved files are deleted.
                for(int i = 0; i < saved_list.length - 1; i++) {
                    CrashUtils.FileUtils.deleteFile(saved_list[i]);
                }
            }
            //upload last file
            File crFile = saved_list[saved_list.length-1];
            CrashApi.send(consoleUrl + "/" + config.getGameCode() + "/android/" +
                    config.getUserId(), crFile);
        }
    }

    /**
     * Each deferred upload gets its own Timer. retryDelayMs keeps the last Retry-When value, so
     * uploads stay deferred until a later latency response changes it.
     */
    private void scheduleLatencyUpload() {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                uploadNetworkLogs();
            }
        };

        // While a deferred upload is pending or in flight nothing more is started. With no retry
        // delay the upload runs now, on the calling thread.
        // Otherwise the upload is deferred by the server's delay and the flag is set so later
        // calls do not start another timer.
        if(latencyUploading.get()) {
            return;
        } else if(retryDelayMs == 0) {
            uploadNetworkLogs();
        } else {
            Timer timer = new Timer();
            timer.schedule(tt, retryDelayMs);
            latencyUploading.set(true);
        }
    }

    /**
     * Network files whose names do not contain the current session id belong to earlier runs. They
     * are sent together with the device summary stored in that run, then deleted.
     */
    private void resendStoredNetworkLogs() {
        String sessionId = getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        File[] files = new File(context.getFilesDir(), "/nmscrash//network/").listFiles();
        if(files == null) return;

        List<File> saved_files = new ArrayList<File>();
        for(File file : files) {
            // This is a substring match, so a file counts as current whenever its name contains
            // the session id anywhere.
            if(!file.getName().contains(sessionId)) {
                saved_files.add(file);
            }
        }
        if(saved_files.size() > 0) {

            File[] currentfile = saved_files.toArray(new File[saved_files.size()]);
            ArrayList<byte[]> networkLogDatas = new ArrayList<>();

            for(File f : currentfile) {
                byte[] file_byte = CrashUtils.FileUtils.readBytes(f);
                //verify data
                if (!f.getName().contains("fbs") || FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.NETWORK_LOG_DATA, file_byte)) {
                    networkLogDatas.add(file_byte);
                }
            }


            // Without a stored summary, or when it fails to parse as JSON, nothing is sent, but
            // the files are still deleted below.
            String stored_info_str = config.getPreviousNetworkInfo();
            if(!TextUtils.isEmpty(stored_info_str)) {
                try {
                    DeviceInfo latencyLog = new DeviceInfo(stored_info_str);
                    latencyLog.withAttachments(networkLogDatas);

                    // The format of all the files is taken from the name of the first one.
                    sendLatencyLog(saved_files.get(0).getName().contains("fbs"), latencyLog, false);

                } catch(JSONException e) {
                }
            }

            // The files are deleted as soon as the send is started, without waiting for its
            // response.
            deleteFiles(saved_files.toArray(currentfile));
        }
    }

    /**
     * Returns null when the network folder does not exist, and callers check for that.
     */
    private File[] listNetworkFiles() {
        File[] list = new File(context.getFilesDir(), "/nmscrash//network/").listFiles();

        return list;
    }

    /**
     * Accepts null and ignores the result of each delete.
     */
    private void deleteFiles(File[] files) {
        if(files != null) {
            for(File file : files) {
                file.delete();
            }
        }
    }

    private boolean isNetworkLogEnabled() {
        return networkLogEnabled.get();
    }
    /**
     * True once any upload response has arrived without a Retry-When header.
     */
    public boolean getResponseReceived() { return responseReceived.get(); }

    private void setNetworkLogEnabled(boolean value) {
        networkLogEnabled.set(value);
    }

    /**
     * Network logging is on by default and is only switched off by a Retry-When "never" response.
     */
    private AtomicBoolean networkLogEnabled = new AtomicBoolean(true);
    private AtomicBoolean responseReceived = new AtomicBoolean(false);
    /**
     * Shared by the session report upload and its retry. It applies the Retry-When and
     * Console-Tracking hints and then updates sendFailed from the result code.
     */
    private HttpClient.HttpCallback uploadCallback = new HttpClient.HttpCallback() {
        @Override
        public void onResponse(HttpResponse response, Map<String, List<String>> headers, String message) {
            // check headers for hint fields
            if(headers != null && headers.get("Retry-When") != null) {
                String retryDelay = headers.get("Retry-When").get(0);
                if(!TextUtils.isEmpty(retryDelay)) {
                    if(retryDelay.toLowerCase(Locale.getDefault()).equals("never")) {
                        setNetworkLogEnabled(false);
                    }
                }
            } else {
                responseReceived.set(true);
            }
            if(headers != null && headers.get("Console-Tracking") != null) {

                // Console tracking starts only on ICE_CREAM_SANDWICH or later, and only when the
                // matching URL parameter is set.
                if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) { // Since ICE_CREAM_SANDWICH

                    String trackingType = headers.get("Console-Tracking").get(0);
                    if(!TextUtils.isEmpty(trackingType)) {
                        // "realtime" streams to the console_udp address. "file" records to files
                        // that uploadConsoleFiles sends in the next session. Each new monitor
                        // replaces the current consoleHandler.
                        if(trackingType.equals("realtime")) {
                            String url = config.getParam("console_udp", null);
                            if(!TextUtils.isEmpty(url)) {
                                consoleHandler = new ConsoleMonitoringComponent(context, config,
                                        ConsoleWatchDog.ConsoleTrackingMode.REALTIME, url);
                                consoleHandler.generateSessionId();
                            }
                        }
                        if(trackingType.equals("file")) {
                            String url = config.getParam("console_file", null);
                            if(!TextUtils.isEmpty(url)) {
                                consoleHandler = new ConsoleMonitoringComponent(context, config,
                                        ConsoleWatchDog.ConsoleTrackingMode.FILE, null);
                                consoleHandler.generateSessionId();
                            }
                        }
                    }
                }
            }
            // A failure keeps the stored load file for uploadLoadFiles. A success deletes it,
            // which also means the next uploadLoadFiles call returns false.
            if(response.getResultCode() != HttpResponse.SUCCESS) {
                sendFailed = true;
            } else {
                sendFailed = false;
                clearLoadFiles();
            }
        }
    };

    /**
     * For NDK crashes this returns a dump of every live thread. For other kinds it returns the
     * throwable's printed trace followed by the same thread dump, or an empty string when there is
     * no throwable or it has no stack frames.
     */
    private String buildStackTraceText(CrashConstants.CrashKind crashType, Throwable cause) {
        if (CrashConstants.CrashKind.NDK.equals(crashType)) {
            StringBuilder builder = new StringBuilder();
            int index = 1;

            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            if (traces == null) {
                return builder.toString();
            }
            Set<Map.Entry<Thread, StackTraceElement[]>> entrySet = traces.entrySet();
            for (Map.Entry<Thread, StackTraceElement[]> entry : entrySet) {
                Thread thread = entry.getKey();
                // Threads are numbered from 1 in map iteration order, for example "Thread 1:"
                // followed by "Thread Name : main / Thread state : RUNNABLE".
                builder.append("Thread " + (index++) + ":\n");
                builder.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                StackTraceElement[] traceElements = entry.getValue();
                for (StackTraceElement traceElement : traceElements) {
                    builder.append(traceElement.toString() + "\n");
                }
                builder.append("\n");
            }
            return builder.toString();
        } else {
            if (cause == null || cause.getStackTrace().length == 0)
                return "";

            StringWriter causes = new StringWriter();
            PrintWriter pWriter = new PrintWriter(causes);

            Throwable next = cause;
            // Each throwable in the cause chain is printed in turn, starting with the outermost
            // one.
            while (next != null) {
                next.printStackTrace(pWriter);
                next = next.getCause();
            }

            String stacks = new String(causes.toString());
            pWriter.close();

            StringBuilder builder = new StringBuilder();
            builder.append(stacks);

            int index = 1;
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            // The thread dump comes after the throwable text, separated by a blank line.
            if (traces != null) {
                builder.append("\n");
                Set<Map.Entry<Thread, StackTraceElement[]>> entrySet = traces.entrySet();
                for (Map.Entry<Thread, StackTraceElement[]> entry : entrySet) {
                    Thread thread = entry.getKey();
                    builder.append("Thread " + (index++) + ":\n");
                    builder.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");

                    StackTraceElement[] traceElements = entry.getValue();
                    for (StackTraceElement traceElement : traceElements) {
                        builder.append(traceElement.toString() + "\n");
                    }
                    builder.append("\n");
                }
            }

            return builder.toString();
        }
    }

    /**
     * Passes the key to the crash and latency writers as their user key. Before generateSessionId
     * has run both writers are null and the call has no effect.
     */
    public void setSessionId(String key) {
        if(latencyLogWriter != null) {
            latencyLogWriter.setUserKey(key);
        }
        if(crashLogWriter != null) {
            crashLogWriter.setUserKey(key);
        }
    }
}
