/*
 * Captures fatal Java crashes, native crashes, ANRs and handled or custom reports, turns them into
 * crash reports, and saves them or sends them through CrashApi under the user-agreement rules.
 * Fatal Java and native crashes are written to "/dump_current" as "absent" files, and a JSON
 * header is kept in settings prefs under the session id. On the next start generateSessionId
 * converts those files, retries "/dump_cached" uploads, and then either sends at once or asks the
 * agreement server and waits for CrashAgreementManager's answer. Handled, custom, platform and ANR
 * reports are never written to disk; they are sent directly or dropped. File base names double as
 * pref keys, and a shared ten-entry hash map drops repeated messages.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installed as the process-wide default uncaught exception handler and as the native report
 * listener. The fields context, sessionId and enabled, and the method isEnabled, are not declared
 * here, so they come from ComponentBase.
 */
class ExceptionHandlerComponent extends ComponentBase implements Thread.UncaughtExceptionHandler
{
    /**
     * Upper bound, in chars, for the details text of custom reports; handleCustomException cuts
     * longer text to its first 65535 chars.
     */
    private final int maxMessageLength = 65535;
    private CrashReportComponent         settings;
    private CrashReportNDKSupport        ndkSupport;
    private BreadcrumbComponent          breadcrumbs;
    private LogHandlerComponent          reportBuilder;
    private CrashAgreementManager        agreementManager;
    /**
     * The handler that was the process default when this object was constructed, before
     * generateSessionId replaced it. uncaughtException forwards crashes to it after reporting, or
     * at once when the component is disabled.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Set by the first uncaught Java crash and never cleared in this class. It stops a second
     * uncaught crash from being reported and makes handleAnr drop every later ANR.
     */
    private AtomicBoolean                handlingCrash;
    private CrashReporter.OnCrashListener crashListener;

    /**
     * Receives the user's answer from the agreement popup and passes it unchanged as
     * sendCrashReports' isAlwaysAgree flag. True sends only a minimal report, or none, to the
     * minimal URL; false sends full reports.
     */
    private CrashAgreementManager.ResultListener agreementListener = new CrashAgreementManager.ResultListener()
    {
        @Override
        public void onResult(boolean isAgree)
        {
            sendCrashReports(isAgree);
        }
    };

    /**
     * Sets up state shared by every construction path. The default handler is captured here, so
     * the handler that gets chained is the one present at construction, not the one present when
     * generateSessionId later installs this object.
     */
    private ExceptionHandlerComponent()
    {
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.handlingCrash = new AtomicBoolean(false);

        // keeps only the 10 most recent message hashes
        recentCrashHashes = new LinkedHashMap<Integer, Long>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest)
            {
                // The map keeps insertion order and removeEldestEntry runs after each put, so the
                // eleventh distinct hash evicts the first one inserted. Lookups with get do not
                // refresh an entry's position.
                return 10 < size();
            }
        };
        // Handlers reach the map only through this wrapper, so single get and put calls are
        // atomic. The check-then-put sequences in handleException and handleCustomException are
        // also covered because both methods are synchronized on this object.
        synchronizedRecentHashes = Collections.synchronizedMap(recentCrashHashes);
    }

    /**
     * Throws a plain Exception before any field is assigned if context or ndkSupport is null, or
     * if CrashUtils.Validator.isReady rejects any other collaborator. A constructed object
     * therefore holds all six dependencies.
     */
    ExceptionHandlerComponent(Context context, CrashReportComponent config, CrashReportNDKSupport ndkSupport, BreadcrumbComponent breadcrumbs, LogHandlerComponent reportBuilder, CrashAgreementManager agreementManager) throws Exception
    {
        this();

        if(context == null
                || !CrashUtils.Validator.isReady(config)
                || null == ndkSupport
                || !CrashUtils.Validator.isReady(breadcrumbs)
                || !CrashUtils.Validator.isReady(reportBuilder)
                || !CrashUtils.Validator.isReady(agreementManager))
        {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.settings = config;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbs;
        this.reportBuilder = reportBuilder;
        this.agreementManager = agreementManager;

        // Registered after every field is assigned, so an agreement answer that calls
        // sendCrashReports finds settings and the other collaborators set.
        this.agreementManager.setListener(agreementListener);
    }

    /*
     *   @brief   Crash handling Module Initiate
     */
    public void generateSessionId()
    {
        // Runs the start-up sequence: install the handler, register with the native layer, finish
        // last session's "/dump_current" files, retry "/dump_cached" uploads, mark the component
        // enabled, then send or ask for agreement. Any exception disables the component; the
        // handler stays installed and from then on only forwards crashes.
        try
        {
            // A second call only logs an error, so the dump folders are processed and reports sent
            // at most once per successful start.
            if(isEnabled())
            {
                CrashLogger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : Already enabled component.");
                return;
            }

            // The handler is installed before the component is marked enabled. A crash during the
            // dump processing below therefore reaches uncaughtException while isEnabled() is still
            // false and is only chained to the previous handler, without reporting.
            Thread.setDefaultUncaughtExceptionHandler(this);

            if(null != ndkSupport)
            {
                ndkSupport.setReportListener(this);
            }
    
            //dump_current 디렉토리 처리 
            processCurrentDumps();
    
            //dump_cached 디렉토리 처리 
            processCachedDumps();
    
            // Until this runs, handleException, handleCustomException, handleNdkException and
            // handleAnr all return early, so nothing reported during folder processing is saved or
            // sent.
            enabled.set(true);
    
            CrashLogger.info(ExceptionHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
    
            // checkAgreementStatus returns true only when reports may go out now. When it asks the
            // server it returns false, and its callback later sends or shows the popup. The false
            // passed here selects full reports, not minimal ones.
            if(checkAgreementStatus())
            {
                sendCrashReports(false);
            }
        }
        catch(Exception e)
        {
            CrashLogger.error("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /*
     *   @brief   disalbe Crash Handling Module
     */
    public void disable()
    {
        // Only clears the flag; the handler and the native listener stay registered.
        // uncaughtException and each handle method check isEnabled before doing any work.
        enabled.set(false);
    }

    /*
     *   @brief   set User callback  
     */
    void setCrashListener(CrashReporter.OnCrashListener callback)
    {
        // Invoked by uncaughtException and handleNdkException after the report is written; null
        // means no callback.
        crashListener = callback;
    }
    
    /*
     *   @brief   dump_current 디렉토리 처리 
     */
    void processCurrentDumps()
    {
        // Converts raw "absent" crash files left by the last session into final report files. Each
        // file is combined with the breadcrumbs saved under the same prefix and serialized. The
        // result is written as the prefix plus ".stacktrace" or ".fbs.v2.stacktrace", and then the
        // raw file is deleted.
        String path = "/dump_current";

        String[] crashFiles = CrashUtils.FileUtils.listReports(context, path);
        // A missing or empty folder means nothing to convert.
        if(null == crashFiles || 0 == crashFiles.length) return;

        for(String curFile : crashFiles)
        {
            // The prefix is the text before the first dot, which is the session id the handlers
            // put at the start of the name. For example, "S1.fbs.v2.absent.stacktrace" gives "S1".
            String prefix = getBaseName(curFile);
            // Converted files no longer contain "absent" and are left for sendCrashReports.
            if(curFile.contains("absent"))
            {
                ArrayList<byte[]> breadcrumbs = this.breadcrumbs.loadBreadcrumbsWithPrefix(prefix);
                byte[] originalData = CrashUtils.FileUtils.readReport(context, path, curFile);
                try
                {
                    // The flatbuffers flag chooses the serialized form and must agree with the
                    // extension picked below, because getReportFormat later reads the format from
                    // the file name.
                    CrashReportData.CrashReport report = new CrashReportData.CrashReport(originalData, breadcrumbs, ndkSupport.isFlatbuffersInstalled());
                    byte[] reportData = report.serialize();

                    try
                    {
                        String fileNamePath = prefix;

                        if(ndkSupport.isFlatbuffersInstalled())
                        {
                            fileNamePath += ".fbs.v2.stacktrace";
                        }
                        else
                        {
                            fileNamePath += ".stacktrace";
                        }

                        // The new file is written before the raw file is deleted. If the write
                        // throws, the raw file stays and is converted again on the next start.
                        CrashUtils.FileUtils.writeReport(context, reportData, path, fileNamePath);
    
                        CrashUtils.FileUtils.deleteReport(context, path, curFile);
                    }
                    catch(IOException e)
                    {
                    }
                }
                catch(JSONException e)
                {
                    // Raw data that cannot be parsed is dropped together with its most recent
                    // breadcrumb set, so the same file is not retried on every start.
                    CrashUtils.FileUtils.deleteReport(context, path, curFile);
                    this.breadcrumbs.deleteLastBreadcrumbsWithPrefix(prefix);
                }
            }
        }
    }

    /*
     *   @brief   dump_cached 디렉토리 처리 
     */
    void  processCachedDumps()
    {
        // Retries uploads that failed earlier. Only the three names that sort last are kept; older
        // ones are purged along with their pref headers. Each remaining file is resent with
        // headers rebuilt from its pref entry.
        String path = "/dump_cached";

        String[] crashFiles = CrashUtils.FileUtils.listReports(context, path);
        if(null == crashFiles || 0 == crashFiles.length) return;

        // Sorting by name makes the cut follow name order. With 5 files, oldNum is 2, so indices 0
        // and 1 are purged and indices 2 to 4 are retried.
        Arrays.sort(crashFiles);
        if(crashFiles.length > 3)
        {
            int oldNum = crashFiles.length - 3;
            for(int idx = 0; idx < oldNum; ++idx)
            {
                String basename = getBaseName(crashFiles[idx]);
                // The pref header is removed before the delete attempt, so a purged file can no
                // longer be sent even if it stays on disk.
                settings.removePref(basename);
                // An already ignored name leaves the ignore list once its delete succeeds. A name
                // whose delete fails is added to the list, so later passes keep trying to delete
                // it instead of sending it.
                if(settings.isIgnoreCrash(crashFiles[idx]))
                {
                    boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, crashFiles[idx]);
                    if(isDeleted)
                    {
                        settings.removeIgnoreCrash(crashFiles[idx]);
                    }
                }
                else
                {
                    boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, crashFiles[idx]);
                    if(isDeleted == false)
                    {
                        settings.addIgnoreCrash(crashFiles[idx]);
                    }
                }
            }
            // Only the three names that sort last continue to the upload loop.
            crashFiles = Arrays.copyOfRange(crashFiles, oldNum, crashFiles.length);
        }

        for(String cacheFilePath: crashFiles)
        {
            // Ignored files are never uploaded; they are only deleted, and they leave the list
            // once the delete works.
            if(settings.isIgnoreCrash(cacheFilePath))
            {
                boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, cacheFilePath);
                if(isDeleted)
                {
                    settings.removeIgnoreCrash(cacheFilePath);
                }
                continue;
            }

            String basename = getBaseName(cacheFilePath);

            String reportUrl = "";

            // Minimal retries, written by sendCrashReports with "minimal" in the name, go to the
            // minimal endpoint. Every other file, including full reports moved here after a
            // network error, goes to the full endpoint.
            if(cacheFilePath.contains("minimal"))
            {
                reportUrl = settings.getMinimalReportUrl();
            }
            else
            {
                reportUrl = settings.getReportUrl();
            }

            // Without a URL the file is left untouched for a later start.
            if(TextUtils.isEmpty(reportUrl))
            {
                CrashLogger.error("Invalid CrashReportURL. Do nothing.");
                continue;
            }

            // Headers come from the pref stored under the base name. A file without a valid header
            // is deleted below instead of being sent.
            CrashReportData.CrashHeader crashHeader = loadParsedReport(basename);
            if(null != crashHeader)
            {
                ReportHeaders.Builder builder = new ReportHeaders.Builder()
                        .setGameCode(crashHeader.getGameCode())
                        .setAppVersion(crashHeader.getVersion())
                        .setCrashTypeCode(crashHeader.getType())
                        .setReportTimeMillis(crashHeader.getCrashTime())
                        .setSessionKey(crashHeader.getSessionKey());

                builder.setContentType(getReportFormat(cacheFilePath));

                Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);

                // Final copy of the name, captured by the callback below.
                final String filePath = "" + cacheFilePath;

                byte[] loadedReport = CrashUtils.FileUtils.readReport(context, path, cacheFilePath);
                // "fbs" in the name tells CrashApi that the body is flatbuffers.
                CrashApi.send(reportUrl, cacheFilePath.contains("fbs"), loadedReport, headers, new HttpClient.HttpCallback()
                {
                    @Override
                    public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                    {
                        // NETWORK_ERROR / TIMEOUT: temporary failures, keep the file for a later retry
                        if(response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.TIMEOUT)
                        {
                            CrashLogger.info(filePath + " Error Occurred!\n");
                        }
                        else
                        {
                            // Any other result, whether success or a server-side error, ends the
                            // retry. The file and its pref header are removed, and a failed delete
                            // puts the name on the ignore list.
                            boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, filePath);
                            if(isDeleted == false)
                            {
                                settings.addIgnoreCrash(filePath);
                            }
                            settings.removePref(basename);
                        }
                    }
                });
            }
            else
            {
                // With no usable header the file cannot be sent with proper headers, so it is
                // dropped along with its pref entry.
                CrashUtils.FileUtils.deleteReport(context, path, cacheFilePath);
                settings.removePref(basename);
            }
        }
    }

    /*
     *   @brief  Crash listener Implement
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        CrashLogger.debug("CrashReporterInternal.uncaughtException() Called: ");

        // When the component is disabled, the crash is forwarded without touching settings or
        // files.
        if(isEnabled() == false)
        {
            CrashLogger.error("ExceptionHandlerComponent is not available.");
            if(defaultExceptionHandler != null)
            {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
            return;
        }

        // Set before the guard below, so a second, concurrent crash still records that this
        // session crashed.
        if(CrashUtils.Validator.isReady(settings))
        {
            settings.setDidCrashOnLastSession(true);
        }

        // Only the first uncaught crash of the process is reported. A later one, such as a crash
        // on another thread while this one is being handled, skips the previous handler as well.
        if(handlingCrash.compareAndSet(false, true))
        {

            // The report is persisted before the listener call, the console flush and the
            // chaining, because the platform's default handler usually ends the process.
            handleException(ex, CrashConstants.CrashKind.JAVA_UNCHECKED);

            // notify the crash listener
            if(null != crashListener)
            {
                crashListener.onCrash();
            }

            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                reportBuilder.flushConsole();
            }

            if(defaultExceptionHandler != null)
            {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    /*
     *   @brief   Java Exception 처리 
     */
    synchronized boolean handleException(Throwable ex, CrashConstants.CrashKind kind)
    {
        // Returns false when disabled, when there is no report URL, for a duplicate or empty
        // message, for an empty report, or on a write failure. Otherwise it returns true,
        // including for a handled report that is built but not sent because the agreement API flag
        // is off.
        if(isEnabled() == false)
        {
            CrashLogger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        // The full report URL is required even for fatal crashes, which this method only writes to
        // disk.
        String reportUrl = "";
        if(CrashUtils.Validator.isReady(settings))
        {
            reportUrl = settings.getReportUrl();
        }
        if(TextUtils.isEmpty(reportUrl))
        {
            CrashLogger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        byte[] data = null;
        String fileName = "";

        // A single uptime-based timestamp is taken here and used in the report, the pref header
        // and the request headers, so all three agree.
        long crashDate = CrashUtils.AddressResolver.getUptime(true);

        CrashLogger.debug("[" + crashDate + "] Uncaught Exception handling start");

        if(CrashUtils.Validator.isReady(settings))
        {
            settings.setDidCrashOnLastSession(true);
        }

        if(null != ex)
        {
            CrashLogger.error("caught a " + ex.getClass().getSimpleName() + " for " + context.getPackageName());
        }

        CrashLogger.debug("Building report");
        
        // Unity crashes are treated as checked from here on. They are deduplicated, built with the
        // false flag, and sent directly instead of being written to "/dump_current".
        if(CrashConstants.CrashKind.UNITY_UNCHECKED.equals(kind))
        {
            kind = CrashConstants.CrashKind.UNITY_CHECKED;
        }
        
        // Fatal Java crashes get a CRASH breadcrumb. Handled ones get their message as the
        // breadcrumb, recorded before the duplicate check so repeats still show in the trail.
        if(CrashConstants.CrashKind.JAVA_UNCHECKED.equals(kind))
        {
            if(CrashUtils.Validator.isReady(breadcrumbs))
            {
                breadcrumbs.recordBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
            }
        }
        else if(CrashConstants.CrashKind.JAVA_CHECKED.equals(kind) || CrashConstants.CrashKind.UNITY_CHECKED.equals(kind))
        {
            if(null != ex && CrashUtils.Validator.isReady(breadcrumbs))
            {
                breadcrumbs.recordBreadcrumb(ex.getMessage(), BreadcrumbComponent.BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
            }
    
            // Duplicates are detected by message hash. For example, a second handled "timeout"
            // exception returns false until ten newer distinct messages push its hash out.
            // Different messages with equal hashCode also count as repeats, and a null or empty
            // message is never reported.
            if(null == ex || TextUtils.isEmpty(ex.getMessage()))
            {
                return false;
            }
            else if(null != synchronizedRecentHashes.get(ex.getMessage().hashCode()))
            {
                return false;
            }
            else
            {
                synchronizedRecentHashes.put(ex.getMessage().hashCode(), CrashUtils.AddressResolver.getUptime(false));
            }
        }

        // Read once here; it chooses the file name suffix and the content type header below.
        boolean isFbs = ndkSupport.isFlatbuffersInstalled();

        if(kind == CrashConstants.CrashKind.JAVA_UNCHECKED || kind == CrashConstants.CrashKind.UNITY_UNCHECKED)
        {
            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                data = reportBuilder.buildCrashLog(true, context, kind, crashDate, ex, null, CrashConstants.CrashDefaults.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            }
            else
            {
                data = new byte[0];
            }
        }
        else
        {
            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                data = reportBuilder.buildCrashLog(false, context, kind, crashDate, ex, null, CrashConstants.CrashDefaults.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            }
            else
            {
                data = new byte[0];
            }
        }

        // An empty report, which is also what a reportBuilder that is not ready yields, stops here
        // with false.
        if(data != null && data.length < 1)
        {
            return false;
        }

        // The name starts with the session id so that getBaseName later recovers the pref key
        // stored below, and "absent" marks the file for processCurrentDumps. For example, session
        // "S1" with flatbuffers gives "S1.fbs.v2.absent.stacktrace".
        if(isFbs)
        {
            fileName = this.sessionId + ".fbs.v2." + "absent" + ".stacktrace";
        }
        else
        {
            fileName = this.sessionId + "." + "absent" + ".stacktrace";
        }

        CrashLogger.info("write file start");

        try
        {
            if(kind == CrashConstants.CrashKind.JAVA_UNCHECKED || kind == CrashConstants.CrashKind.UNITY_UNCHECKED)
            {
                // The "/dump_current" copy is the one converted and sent on the next start.
                // "/dump_last" holds a copy of the latest fatal crash under a fixed name.
                CrashUtils.FileUtils.writeReport(context, data, "/dump_current", fileName);
                CrashUtils.FileUtils.writeReport(context, data, "/dump_last", "lastCrash.stacktrace");

                // Storing the header JSON under the session id lets loadParsedReport rebuild the
                // request headers for this crash in a later session.
                CrashReportData.CrashHeader report = new CrashReportData.CrashHeader(settings.getGameCode(), settings.getAppVersion(), CrashConstants.CrashKind.toCode(kind), crashDate, settings.getSessionKey(), isFbs);
                String reportInfoPref = new String(report.toJson());
                settings.putPref(this.sessionId, reportInfoPref);
            }
            else
            {
                // Handled reports are never saved. With the agreement API flag off they are built
                // and then dropped, yet the method still returns true.
                boolean isAgreement = false;
                if(CrashUtils.Validator.isReady(settings))
                {
                    isAgreement = settings.isAgreementApiEnabled();
                }

                if(isAgreement)
                {
                    ReportHeaders.Builder builder = new ReportHeaders.Builder()
                            .setGameCode(settings.getGameCode())
                            .setAppVersion(settings.getAppVersion())
                            .setCrashTypeEnum(kind)
                            .setReportTimeMillis(crashDate)
                            .setSessionKey(settings.getSessionKey());

                    if(isFbs)
                    {
                        builder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
                    }
                    else
                    {
                        builder.setContentType(ReportHeaders.ContentType.Json);
                    }

                    Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);
                    // No callback is passed, so the outcome of this upload is not observed here.
                    CrashApi.send(reportUrl, isFbs, data, headers, null);
                }
            }
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    /*
     *   @brief   Custom Exception 처리  
     */
    synchronized boolean handleCustomException(String message, 
                                               String details, 
                                               CrashConstants.CrashKind kind, 
                                               String platformName, 
                                               String platformVersion, 
                                               int msgCode)
    {
        byte[] data = null;

        if(isEnabled() == false)
        {
            CrashLogger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        // The user-defined breadcrumb is recorded even when the report is later rejected as a
        // duplicate or because no response has been received yet.
        if(CrashConstants.CrashKind.CUSTOM.equals(kind))
        {
            if(CrashUtils.Validator.isReady(breadcrumbs))
            {
               breadcrumbs.recordBreadcrumb(message, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
            }
        }

        // Custom reports are dropped, not queued, until reportBuilder reports that a response was
        // received.
        if(reportBuilder.getResponseReceived() == false)
        {
            return false;
        }

        long crashDate = CrashUtils.AddressResolver.getUptime(true);

        String reportUrl = "";

        if(CrashUtils.Validator.isReady(settings))
        {
            reportUrl = settings.getReportUrl();
        }

        if(TextUtils.isEmpty(reportUrl))
        {
            CrashLogger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        // For example, a 70000-char details string is sent as its first 65535 chars.
        if(details.length() > maxMessageLength)
        {
            details = details.substring(0, 65535);
        }

        CrashLogger.debug("[" + crashDate + "] handleCustomException handling start");

        boolean isFbs = ndkSupport.isFlatbuffersInstalled();

        // Only PLATFORM and CUSTOM are accepted; any other kind returns false. Both share the
        // duplicate filter with handled exceptions, so a custom message equal to a recent handled
        // exception message is skipped.
        if(CrashConstants.CrashKind.PLATFORM.equals(kind))
        {
            String platformInfo = CrashUtils.AddressResolver.getSdkVersion();

            if(TextUtils.isEmpty(message))
            {
                return false;
            }
            else if(null != synchronizedRecentHashes.get(message.hashCode()))
            {
                return false;
            }
            else
            {
                synchronizedRecentHashes.put(message.hashCode(), CrashUtils.AddressResolver.getUptime(false));
            }

            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                // The message is wrapped in a new Throwable, so its stack trace is the one
                // captured at this call, not where the reported problem arose.
                data = reportBuilder.buildCrashLog(false, context, kind, crashDate, new Throwable(message), details, CrashConstants.CrashDefaults.DEFAULT_VALUE.getValue(), null, platformInfo, platformName, platformVersion, msgCode, null);
            }
            else
            {
                data = new byte[0];
            }
        }
        else if(CrashConstants.CrashKind.CUSTOM.equals(kind))
        {
            if(TextUtils.isEmpty(message))
            {
                return false;
            }
            else if(null != synchronizedRecentHashes.get(message.hashCode()))
            {
                return false;
            }
            else
            {
                synchronizedRecentHashes.put(message.hashCode(), CrashUtils.AddressResolver.getUptime(false));
            }

            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                data = reportBuilder.buildCrashLog(false, context, kind, crashDate, new Throwable(message), details, CrashConstants.CrashDefaults.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
            }
            else
            {
                data = new byte[0];
            }
        }
        else
        {
            return false;
        }

        if(data != null && data.length < 1)
        {
            return false;
        }

        CrashLogger.error("write file start");

        boolean isAgreement = false;
        if(CrashUtils.Validator.isReady(settings))
        {
            isAgreement = settings.isAgreementApiEnabled();
        }

        // As with handled exceptions, nothing is sent or kept when the agreement API flag is off,
        // and true is still returned.
        if(isAgreement)
        {
            ReportHeaders.Builder builder = new ReportHeaders.Builder()
                    .setGameCode(settings.getGameCode())
                    .setAppVersion(settings.getAppVersion())
                    .setCrashTypeEnum(kind)
                    .setReportTimeMillis(crashDate)
                    .setSessionKey(settings.getSessionKey());

            if(isFbs)
            {
                builder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
            }
            else
            {
                builder.setContentType(ReportHeaders.ContentType.Json);
            }

            Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);
            CrashApi.send(reportUrl, isFbs, data, headers, null);
        }

        return true;
    }

    /*
     *   @brief   NDK Exception 처리 
     */
    void handleNdkException(String nativeReason, int nativeKind, String dumpData)
    {
        byte[] reportData = null;

        // Saves a native crash the same way handleException saves a fatal Java crash: raw "absent"
        // file, last-crash copy and pref header. It then flushes the console and notifies the
        // listener.
        if(isEnabled() == false)
        {
            CrashLogger.error("ExceptionHandlerComponent is not available.");
            return;
        }

        long crashDate = CrashUtils.AddressResolver.getUptime(true);

        CrashLogger.debug("[" + crashDate + "] NDK Exception handling start");

        if(CrashUtils.Validator.isReady(settings))
        {
            settings.setDidCrashOnLastSession(true);
        }

        if(CrashUtils.Validator.isReady(breadcrumbs))
        {
            breadcrumbs.recordBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
        }

        try
        {
            String fileName = "";
            boolean isFbs = ndkSupport.isFlatbuffersInstalled();

            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                // nativeKind and nativeReason take the slots that hold the default value and null
                // for Java crashes, and dumpData goes in as the last argument.
                reportData = reportBuilder.buildCrashLog(true, context, CrashConstants.CrashKind.NDK, crashDate, null, null, nativeKind, nativeReason, null, null, null, -1, dumpData);
            }
            else
            {
                reportData = new byte[0];
            }

            // For an empty report nothing is written and the listener is not notified.
            if(reportData != null && reportData.length < 1)
            {
                return;
            }

            CrashLogger.debug("write file start");

            if(isFbs)
            {
                fileName = this.sessionId + ".fbs.v2." + "absent";
            }
            else
            {
                fileName = this.sessionId + "." + "absent";
            }

            // For session "S1" this yields "S1.fbs.v2.absent.stacktrace" or
            // "S1.absent.stacktrace", the same names handleException uses.
            fileName += ".stacktrace";

            CrashUtils.FileUtils.writeReport(context, reportData, "/dump_current", fileName);
            CrashUtils.FileUtils.writeReport(context, reportData, "/dump_last", "lastCrash.stacktrace");

            CrashReportData.CrashHeader report = new CrashReportData.CrashHeader(settings.getGameCode(), settings.getAppVersion(), CrashConstants.CrashKind.toCode(CrashConstants.CrashKind.NDK), crashDate, settings.getSessionKey(), isFbs);
            String reportInfoPref = new String(report.toJson());
            settings.putPref(this.sessionId, reportInfoPref);

            if(CrashUtils.Validator.isReady(reportBuilder))
            {
                reportBuilder.flushConsole();
            }

            // notify the crash listener
            if(null != crashListener)
            {
                crashListener.onCrash();
            }
        }
        catch(IOException e)
        {
            // A write failure also skips the console flush and the listener call.
            CrashLogger.error("Failed to save CrashReport files");
        }
    }

    /*
     *   @brief   ANR Exception 처리 
     */
    synchronized boolean handleAnr(String anrDump, CrashConstants.CrashKind anrType)
    {
        byte[] data = null;

        if(isEnabled() == false)
        {
            CrashLogger.error("ExceptionHandlerComponent is not available.");
            return false;
        }

        long crashDate = CrashUtils.AddressResolver.getUptime(true);

        String reportUrl = "";

        if(CrashUtils.Validator.isReady(settings))
        {
            reportUrl = settings.getReportUrl();
        }

        if(TextUtils.isEmpty(reportUrl))
        {
            CrashLogger.error("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        CrashLogger.debug("[" + crashDate + "] ANR Exception handling start");

        // handlingCrash is never reset, so once a fatal Java crash has claimed it, every later ANR
        // returns false here.
        if(handlingCrash.get())
        {
            return false;
        }

        if(CrashUtils.Validator.isReady(breadcrumbs))
        {
            breadcrumbs.recordBreadcrumb("ANR_OCCURRED", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
        }

        boolean isFbs = ndkSupport.isFlatbuffersInstalled();

        if(CrashUtils.Validator.isReady(reportBuilder))
        {
            data = reportBuilder.buildCrashLog(false, context, anrType, crashDate, null, anrDump, CrashConstants.CrashDefaults.DEFAULT_VALUE.getValue(), null, null, null, null, -1, null);
        }
        else
        {
            data = new byte[0];
        }

        // An empty report returns false and nothing is sent.
        if(data.length < 1)
        {
            return false;
        }

        ReportHeaders.Builder builder = new ReportHeaders.Builder()
                .setGameCode(settings.getGameCode())
                .setAppVersion(settings.getAppVersion())
                .setCrashTypeEnum(anrType)
                .setReportTimeMillis(crashDate)
                .setSessionKey(settings.getSessionKey());

        if(isFbs)
        {
            builder.setContentType(ReportHeaders.ContentType.FlatbuffersV2);
        }
        else
        {
            builder.setContentType(ReportHeaders.ContentType.Json);
        }

        Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);

        // Unlike handled and custom reports, ANRs are sent without checking isAgreementApiEnabled
        // and without a result callback.
        CrashApi.send(reportUrl, isFbs, data, headers, null);

        return true;
    }

    /**
     * Deletes each entry directly inside the "nmscrash/ndk_crashes" folder under the app's files
     * directory; subfolders are removed only if they are empty, since File.delete does not
     * recurse. It is called whenever "/dump_current" has no reports left to send.
     */
    private void deleteNdkCrashFiles(Context appContext)
    {
        File minidumpsDir = new File(appContext.getFilesDir(), "/nmscrash/ndk_crashes");
        if(!minidumpsDir.exists())
        {
            return;
        }
        File[] allFiles = minidumpsDir.listFiles();
        for(File minidump : allFiles)
        {
            minidump.delete();
        }
    }

    /**
     * Uploads the reports in "/dump_current". With isAlwaysAgree false, each file goes in full to
     * the report URL. With true, only a minimal header or event log goes to the minimal URL, or
     * the file is dropped when minimal sending is off. Failed uploads are kept in "/dump_cached"
     * for processCachedDumps; in every other outcome the file and its pref header are removed.
     */
    private void sendCrashReports(boolean isAlwaysAgree)
    {
        String path = "/dump_current";
        String reportUrl = settings.getReportUrl();
        String minimalReportUrl = settings.getMinimalReportUrl();

        // Both URLs must be set even though each file uses only one; otherwise all files stay for
        // a later start.
        if(TextUtils.isEmpty(reportUrl) || TextUtils.isEmpty(minimalReportUrl))
        {
            CrashLogger.error("Invalid CrashReportURL. Do nothing.");
            return;
        }

        String[] crashFiles = CrashUtils.FileUtils.listReports(context, path);
        // With nothing to send, native crash files are cleared and the breadcrumb cleanup at the
        // end is skipped.
        if(null == crashFiles || 0 == crashFiles.length)
        {
            deleteNdkCrashFiles(context);
            return;
        }

        // Applies the same keep-three-by-name rule as processCachedDumps, but older files are
        // deleted without any ignore-list bookkeeping.
        Arrays.sort(crashFiles);

        if(crashFiles.length > 3)
        {
            int oldNum = crashFiles.length - 3;
            for(int idx = 0; idx < oldNum; ++idx)
            {
                String basename = getBaseName(crashFiles[idx]);
                CrashUtils.FileUtils.deleteReport(context, path, crashFiles[idx]);
                settings.removePref(basename);
            }

            crashFiles = Arrays.copyOfRange(crashFiles, oldNum, crashFiles.length);
        }

        for(final String curFile : crashFiles)
        {
            final String basename = getBaseName(curFile);

            CrashLogger.info("Sending Crash Report file : " + curFile);

            // Ignored names are only deleted, and their pref is removed only when the delete
            // works.
            if(settings.isIgnoreCrash(curFile))
            {
                if(CrashUtils.FileUtils.deleteReport(context, path, curFile))
                {
                    settings.removeIgnoreCrash(curFile);
                    settings.removePref(basename);
                }

                continue;
            }

            byte[] data = CrashUtils.FileUtils.readReport(context, path, curFile);

            // Unreadable or empty files are dropped, and a failed delete puts the name on the
            // ignore list.
            if(data == null || data.length < 1)
            {
                boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                if(isDeleted == false)
                {
                    settings.addIgnoreCrash(curFile);
                }
                settings.removePref(basename);
                continue;
            }

            ReportHeaders.Builder builder = new ReportHeaders.Builder();

            boolean isFbs = false;

            // Names containing "fbs" are flatbuffers and are sent as they are. Other files are
            // JSON if their first byte is "{"; otherwise they hold a property dump that is rebuilt
            // into JSON here, filling the builder's headers along the way.
            if(!curFile.contains("fbs"))
            {
                // not a JSON report: rebuild it from the raw dump
                if("{".getBytes()[0] != data[0])
                {
                    isFbs = false;

                    data = buildReportFromDump(curFile, builder);

                    // A dump that cannot be rebuilt, for example a native dump with no readable
                    // dump data, is deleted without ignore-list or pref handling.
                    if(null == data)
                    {
                        CrashUtils.FileUtils.deleteReport(context, path, curFile);
                        continue;
                    }
                }
            }
            else
            {
                isFbs = true;
            }

            // isMinimalInfoSendUse decides whether a minimal report goes out at all; when it is
            // off, the file is deleted unsent.
            if(isAlwaysAgree)
            {
                if(settings.isMinimalInfoSendUse())
                {
                    CrashLogger.info("Sending Minimal Crash Report file : " + curFile);

                    if(isFbs)
                    {
                        // A flatbuffers minimal report is just the pref header re-encoded with
                        // toFlatbuffers. Without flatbuffers support or a valid header, the file
                        // is dropped.
                        if(ndkSupport.isFlatbuffersInstalled())
                        {
                            final CrashReportData.CrashHeader crashHeader = loadParsedReport(basename);

                            if(null != crashHeader && crashHeader.isValid())
                            {
                                builder.setGameCode(crashHeader.getGameCode());
                                builder.setAppVersion(crashHeader.getVersion()).setCrashTypeCode(crashHeader.getType());
                                builder.setReportTimeMillis(crashHeader.getCrashTime()).setSessionKey(crashHeader.getSessionKey());
                            }
                            else
                            {
                                boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                                if(isDeleted == false)
                                {
                                    settings.addIgnoreCrash(curFile);
                                }
                                settings.removePref(basename);
                                continue;
                            }

                            builder.setContentType(getReportFormat(curFile));

                            Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);
                            HttpClient.HttpCallback cb = new HttpClient.HttpCallback()
                            {
                                @Override
                                public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                                {
                                    // On a network error or timeout, the header is saved as
                                    // "<base>.minimal.fbs.v2.stacktrace" in "/dump_cached" and the
                                    // pref is kept, which processCachedDumps needs to rebuild
                                    // headers for the retry. If that write fails, the original
                                    // file is kept too.
                                    if(response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.TIMEOUT)
                                    {
                                        CrashLogger.info(curFile + " Error Occurred!\n");

                                        String cacheFileName = basename + ".minimal.fbs.v2.stacktrace";
                                        try
                                        {
                                            CrashUtils.FileUtils.writeReport(context, crashHeader.toFlatbuffers(), "/dump_cached", cacheFileName);
                                        }
                                        catch(IOException e)
                                        {
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        settings.removePref(basename);
                                    }

                                    // The original "/dump_current" file is deleted once the report
                                    // is sent or a failed send has been preserved as a minimal
                                    // cache copy.
                                    boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                                    if(isDeleted == false)
                                    {
                                        settings.addIgnoreCrash(curFile);
                                    }
                                }
                            };
                            // The body is the re-encoded header, not the file contents.
                            CrashApi.send(minimalReportUrl, curFile.contains("fbs"), crashHeader.toFlatbuffers(), headers, cb);
                        }
                        else
                        {
                            boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                            if(isDeleted == false)
                            {
                                settings.addIgnoreCrash(curFile);
                            }
                            settings.removePref(basename);
                            continue;
                        }
                    }
                    else
                    {
                        final String filePath = "" + curFile;

                        try
                        {
                            // The JSON report supplies the event fields. A missing crashDatetime,
                            // type or version (defaults -1, "0", "0") gets the file deleted
                            // unsent, while its pref entry stays.
                            JSONObject reportData = new JSONObject(new String(data));

                            long crashTime = reportData.optLong("crashDatetime", -1);
                            String crashType = reportData.optString("type", "0");
                            String appVersion = reportData.optString("version", "0");
                            String sessionKey = reportData.optString("sessionKey", "");

                            if(crashTime == -1 || crashType.equals("0") || appVersion.equals("0"))
                            {
                                CrashUtils.FileUtils.deleteReport(context, path, curFile);
                                continue;
                            }

                            if(CrashUtils.Validator.isReady(reportBuilder))
                            {
                                // The event log built from these fields, not the full report, is
                                // the minimal body, and the same bytes are cached if the send
                                // fails.
                                data = reportBuilder.buildEventLog(isFbs, appVersion, crashType, crashTime, sessionKey);
                            }
                            else
                            {
                                data = new byte[0];
                            }

                            final byte[] jsonBytes = data;

                            // Headers are taken from the report JSON, except the game code, which
                            // comes from the current settings.
                            builder.setGameCode(settings.getGameCode()).setAppVersion(appVersion).setCrashType(crashType);
                            builder.setReportTimeMillis(crashTime).setSessionKey(sessionKey);

                            builder.setContentType(getReportFormat(curFile));

                            Map<String, String> headers = builder.build().buildHeaders(ReportHeaders.LogType.CrashLog);

                            HttpClient.HttpCallback cb = new HttpClient.HttpCallback()
                            {
                                @Override
                                public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                                {
                                    // Same retry rule as the flatbuffers case, with the copy
                                    // cached as "<base>.minimal.stacktrace".
                                    if(response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.TIMEOUT)
                                    {
                                        CrashLogger.info(filePath + " Error Occurred!\n");

                                        String cacheFileName = basename + ".minimal.stacktrace";
                                        try
                                        {
                                            CrashUtils.FileUtils.writeReport(context, jsonBytes, "/dump_cached", cacheFileName);
                                        }
                                        catch(IOException e)
                                        {
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        settings.removePref(basename);
                                    }

                                    boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, filePath);
                                    if(isDeleted == false)
                                    {
                                        settings.addIgnoreCrash(filePath);
                                    }
                                }
                            };
                            CrashApi.send(minimalReportUrl, curFile.contains("fbs"), data, headers, cb);
                        }
                        catch(JSONException e)
                        {
                            // Unparseable JSON is dropped with its pref, and a failed delete puts
                            // the name on the ignore list.
                            boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, filePath);
                            if(isDeleted == false)
                            {
                                settings.addIgnoreCrash(filePath);
                            }
                            settings.removePref(basename);
                        }
                    }
                }
                else
                {
                    CrashLogger.info("Dont Send Minimal Crash Report file : " + curFile);
                    boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                    if(isDeleted == false)
                    {
                        settings.addIgnoreCrash(curFile);
                    }
                    settings.removePref(basename);
                    continue;
                }
            }
            else
            {
                // For a full report, headers come from the pref header when it is valid. Rebuilt
                // dumps already had the builder filled by buildReportFromDump; otherwise only the
                // content type is set here.
                ReportHeaders header = null;
                CrashReportData.CrashHeader crashHeader = loadParsedReport(basename);

                if(null != crashHeader && crashHeader.isValid())
                {
                    builder.setGameCode(crashHeader.getGameCode());
                    builder.setAppVersion(crashHeader.getVersion()).setCrashTypeCode(crashHeader.getType());
                    builder.setReportTimeMillis(crashHeader.getCrashTime()).setSessionKey(crashHeader.getSessionKey());
                }

                builder.setContentType(getReportFormat(curFile));
                header = builder.build();

                HttpClient.HttpCallback cb = new HttpClient.HttpCallback()
                {
                    @Override
                    public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                    {
                        // A network error or timeout moves the file unchanged into "/dump_cached"
                        // and keeps its pref header, so processCachedDumps retries it on the next
                        // start.
                        if(response.getResultCode() == HttpResponse.NETWORK_ERROR || response.getResultCode() == HttpResponse.TIMEOUT)
                        {
                            CrashLogger.info(curFile + " Error Occurred!\n");

                            File oldFile = new File(context.getFilesDir(), "/nmscrash//dump_current/" + curFile);
                            File newFile = new File(context.getFilesDir(), "/nmscrash//dump_cached/" + curFile);
                            oldFile.renameTo(newFile);
                        }
                        else
                        {
                            CrashLogger.info(curFile + " file Send Completed!\n");
                            boolean isDeleted = CrashUtils.FileUtils.deleteReport(context, path, curFile);
                            if(isDeleted == false)
                            {
                                settings.addIgnoreCrash(curFile);
                            }
                            settings.removePref(basename);
                        }

                        // Any response clears the send-button flag, so a later
                        // checkAgreementStatus goes through the agreement check again instead of
                        // returning true straight away.
                        if(settings.isSendButtonFlag())
                        {
                            settings.setSendButtonFlag(false);
                        }
                    }
                };

                Map<String, String> headers = header.buildHeaders(ReportHeaders.LogType.CrashLog);
                // In this branch isAlwaysAgree is false, so the completion toast depends only on
                // isAgreementPopupEnabled.
                CrashApi.send(reportUrl, curFile.contains("fbs"), data, headers, cb);

                if(settings.isAgreementPopupEnabled() && !isAlwaysAgree)
                {
                    CrashUtils.ThreadUtils.showToast(context, CrashUtils.ResourceUtils.getStringId(context, "crash_popup_complete_message"));
                }
            }
        }
        // Runs once per sending pass, after every file has been handed to CrashApi or dropped,
        // whatever the outcome for individual files.
        breadcrumbs.deleteAllLastBreadcrumbs();
    }

    //private functions
    private ReportHeaders.ContentType getReportFormat(String reportFileName)
    {
        // Reads the format from the name: "S1.fbs.v2.stacktrace" gives FlatbuffersV2,
        // "S1.fbs.stacktrace" gives FlatbuffersV1, and anything else, or an empty name, gives
        // Json. contains checks the whole name, so "fbs" or "v2" inside the base name would also
        // match.
        if(TextUtils.isEmpty(reportFileName))
        {
            return ReportHeaders.ContentType.Json;
        }

        if(reportFileName.contains("fbs"))
        {
            if(reportFileName.contains("v2"))
            {
                return ReportHeaders.ContentType.FlatbuffersV2;
            }
            else
            {
                return ReportHeaders.ContentType.FlatbuffersV1;
            }
        }

        return ReportHeaders.ContentType.Json;
    }
    
    /**
     * Returns the text before the first dot; for example, "S1.minimal.stacktrace" gives "S1". A
     * name without dots is returned whole, and a name made only of dots splits into an empty
     * array, so "" is returned. A session id containing a dot would not map back to its pref key.
     */
    private String getBaseName(String filePath)
    {
        String[] nameArray = filePath.split("\\.");

        if(nameArray.length > 0)
        {
            return nameArray[0];
        }

        return "";
    }

    /**
     * Parses the JSON that putPref stored under the base name. An absent or invalid entry gives
     * null, which callers treat as meaning no headers can be built.
     */
    private CrashReportData.CrashHeader loadParsedReport(String basename)
    {
        CrashReportData.CrashHeader crashHeader = null;

        String prefData = settings.getPref(basename);
        crashHeader = new CrashReportData.CrashHeader(prefData);
        if(null != crashHeader && crashHeader.isValid())
        {
            return crashHeader;
        }

        return null;
    }

    /**
     * Reads a property-style dump from "/dump_current" and copies the app version, type and
     * timestamp into the caller's builder. Returns the JSON bytes from buildReportJson, or null
     * when the dump cannot be read or converted; the builder is filled even if the JSON build then
     * fails.
     */
    private byte[] buildReportFromDump(String file, ReportHeaders.Builder builder)
    {
        byte[] data = null;

        Map<String, Object> reportMap = CrashUtils.FileUtils.readProperties(context, "/dump_current", file);

        if(reportMap == null) return null;

        builder.setGameCode(settings.getGameCode());
        builder.setAppVersion((String) reportMap.get(ReportKey.APP_VERSION_NAME.name()));
        builder.setCrashType((String) reportMap.get("type"));
        builder.setReportDatetime((String) reportMap.get(ReportKey.CRASH_TIMESTAMP.name()));

        data = buildReportJson(reportMap);

        return data;
    }

    /**
     * Maps ReportKey properties onto the report's JSON fields, with fixed values for deviceOs and
     * SDKVer and values from settings for game code, user key, package and location. Any
     * JSONException, for example malformed breadcrumb or .so JSON arrays, gives null instead of a
     * partial report.
     */
    private byte[] buildReportJson(Map<String, Object> reportMap)
    {
        JSONObject report = new JSONObject();

        try
        {
            final String UNKNOWN = "N/A";

            String exceptionDetail = (String) reportMap.get(ReportKey.STACK_TRACE.name());
            String userKey = settings.getUserId();
            String appVersion = (String) reportMap.get(ReportKey.APP_VERSION_NAME.name());
            String crashType = (String) reportMap.get("type");
            String arch = CrashUtils.AddressResolver.getAbi();

            // A dump without a type is treated as a fatal Java crash.
            if(crashType == null)
            {
                crashType = String.valueOf(CrashConstants.CrashKind.toCode(CrashConstants.CrashKind.JAVA_UNCHECKED));
            }

            JSONObject userInfoJson = new JSONObject();

            String gameCode = settings.getGameCode();
            if(!TextUtils.isEmpty(gameCode))
            {
                report.put("gameCd", gameCode);
            }

            report.put("packageName", settings.getPackageName());
            report.put("deviceOs", "android");
            report.put("userKey", userKey);
            report.put("version", appVersion);
            report.put("SDKVer", SDK_VER);
            report.put("type", crashType);
            report.put("cpuType", arch);

            // Native crashes and empty stack traces get "N/A"; otherwise the name is a summary of
            // the stack trace.
            if(TextUtils.isEmpty(exceptionDetail) || crashType.equals(String.valueOf(CrashConstants.CrashKind.toCode(CrashConstants.CrashKind.NDK))))
            {
                report.put("exceptionName", UNKNOWN);
            }
            else
            {
                report.put("exceptionName", CrashUtils.AddressResolver.summarizeStackTrace(exceptionDetail));
            }

            report.put("exceptionDetail", exceptionDetail);
            userInfoJson.put("device", (String) reportMap.get(ReportKey.PHONE_MODEL.name()));
            userInfoJson.put("os", (String) reportMap.get(ReportKey.ANDROID_VERSION.name()));
            userInfoJson.put("geo", settings.getCountryCode());
            userInfoJson.put("city", settings.getIsoCity());
            report.put("userInfo", userInfoJson);

            report.put("product", (String) reportMap.get(ReportKey.PRODUCT.name()));

            String carrier = (String) reportMap.get(ReportKey.CARRIER.name());
            if(!TextUtils.isEmpty(carrier))
            {
                report.put("carrier", carrier);
            }

            report.put("locale", (String) reportMap.get(ReportKey.LOCALE.name()));

            report.put("memfree", (String) reportMap.get(ReportKey.FREE_MEM_SIZE.name()));
            report.put("memtotal", (String) reportMap.get(ReportKey.TOTAL_MEM_SIZE.name()));
            report.put("memFreeVm", (String) reportMap.get(ReportKey.VM_FREE_MEM.name()));
            report.put("memMaxVm", (String) reportMap.get(ReportKey.VM_MAX_MEM.name()));

            report.put("disktotal", (String) reportMap.get(ReportKey.DISK_TOTAL.name()));
            report.put("diskfree", (String) reportMap.get(ReportKey.DISK_FREE.name()));
            report.put("sdtotal", (String) reportMap.get(ReportKey.SD_TOTAL.name()));
            report.put("sdfree", (String) reportMap.get(ReportKey.SD_FREE.name()));

            report.put("battery", (String) reportMap.get(ReportKey.BATTERY.name()));
            report.put("orientation", (String) reportMap.get(ReportKey.ORIENTATION.name()));

            String breadCrumbs = (String) reportMap.get(ReportKey.BREADCRUMB.name());
            if(!TextUtils.isEmpty(breadCrumbs))
            {
                // Stored breadcrumbs must be JSON array text; an empty value becomes an empty
                // array, and the same holds for .so info below.
                report.put("breadcrumbs", new JSONArray(breadCrumbs));
            }
            else
            {
                report.put("breadcrumbs", new JSONArray());
            }

            report.put("pirated", (String) reportMap.get(ReportKey.PIRATED.name()));
            report.put("timeZone", (String) reportMap.get(ReportKey.TIME_ZONE.name()));
            report.put("crashDatetime", (String) reportMap.get(ReportKey.CRASH_TIMESTAMP.name()));

            String soInfo = (String) reportMap.get(ReportKey.SO_DATA.name());
            if(!TextUtils.isEmpty(soInfo))
            {
                report.put("soFileInfo", new JSONArray(soInfo));
            }
            else
            {
                report.put("soFileInfo", new JSONArray());
            }

            String unityVersion = (String) reportMap.get(ReportKey.UNITY_VERSION.name());
            if(!TextUtils.isEmpty(unityVersion))
            {
                report.put("unityVersion", unityVersion);
            }
            else
            {
                report.put("unityVersion", "");
            }
            
            // For native crashes, the dump named in the properties is read through
            // readAndDeleteDump and base64-encoded. An empty result makes the whole report null,
            // so sendCrashReports deletes the source file.
            if(!TextUtils.isEmpty(crashType) && crashType.equals(String.valueOf(CrashConstants.CrashKind.toCode(CrashConstants.CrashKind.NDK))))
            {
                byte[] ndkDumpData = CrashUtils.AddressResolver.readAndDeleteDump((String) reportMap.get(ReportKey.NDK_DUMPDATA.name()));
                String ndkDumpStr = CrashUtils.AddressResolver.base64Encode(ndkDumpData);
                if(TextUtils.isEmpty(ndkDumpStr))
                {
                    return null;
                }

                report.put("ndkDump", ndkDumpStr);
            }

            // A missing tag is sent as "-1".
            String message = (String) reportMap.get(ReportKey.TAG.name());
            if(TextUtils.isEmpty(message))
            {
                report.put("tag", "-1");
            }
            else
            {
                report.put("tag", message);
            }
        }
        catch(JSONException e)
        {
            return null;
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return report.toString().getBytes();
    }

    /**
     * Decides how the reports in "/dump_current" get sent. true means the caller may call
     * sendCrashReports(false) now. false means either there is nothing to send, or the decision is
     * left to the server callback, which sends reports, shows the agreement popup, or falls back
     * to onAgreementRejected.
     */
    boolean checkAgreementStatus()
    {
        String path = "/dump_current";

        String[] crashFiles = CrashUtils.FileUtils.listReports(context, path);
        if(null == crashFiles || 0 == crashFiles.length)
        {
            deleteNdkCrashFiles(context);
            return false;
        }

        // After a crash in the last session, a pending send-button flag is cleared rather than
        // honoured, and the agreement check runs as usual.
        if(settings.didCrashOnLastSession())
        {
            if(settings.isSendButtonFlag())
            {
                settings.setSendButtonFlag(false);
                CrashLogger.info("setAlwaysAgreementStatus, true -> false");
                CrashLogger.info("getAlwaysAgreementStatus : " + settings.isAlwaysAgreement());
            }

            if(settings.isAgreementPopupEnabled())
            {
                HttpClient.HttpCallback agreementCallback = new HttpClient.HttpCallback()
                {
                    @Override
                    public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                    {
                        CrashLogger.info("getAgreementStatus onReceive, header : " + header + ", response : " + data);

                        // errorCode 0 means the user already agreed, so full reports go out. 30001
                        // means not agreed: reports still go out if always-agreement is stored,
                        // otherwise the popup is shown and its answer arrives through
                        // agreementListener. Any other code, an unparseable body or a failed
                        // request goes to onAgreementRejected.
                        if(response.isSuccess())
                        {
                            try
                            {
                                JSONObject resJson = new JSONObject(data);
                                int errorCode = resJson.optInt("errorCode", -1);

                                if(errorCode == 0)
                                {
                                    CrashLogger.debug("The user has already agreed");
                                    sendCrashReports(false);
                                }
                                else if(errorCode == 30001)
                                {
                                    CrashLogger.debug("The user did not agree.");

                                    if(settings.isAlwaysAgreement())
                                    {
                                        sendCrashReports(false);
                                    }
                                    else
                                    {
                                        agreementManager.showAgreement();
                                    }
                                }
                                else
                                {
                                    CrashLogger.warn("Server error(" + errorCode + ") : " + resJson.optString("errorMessage"));
                                    onAgreementRejected();
                                }
                            }
                            catch(JSONException e)
                            {
                                onAgreementRejected();
                            }
                        }
                        else
                        {
                            onAgreementRejected();
                        }
                    }
                };

                agreementManager.requestServerStatus(agreementCallback);
                // Returns false so the caller does not send now; the callback above decides.
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            if(settings.isSendButtonFlag())
            {
                // 전송 버튼으로 보내질 예정 이므로 동의 화면 보여줄 필요가 없는 상황임
                return true;
            }

            if(settings.isAgreementPopupEnabled())
            {
                HttpClient.HttpCallback agreementCallback = new HttpClient.HttpCallback()
                {
                    @Override
                    public void onResponse(HttpResponse response, Map<String, List<String>> header, String data)
                    {
                        CrashLogger.info("getAgreementStatus onReceive, header : " + header + ", response : " + data);

                        // Same response handling as the branch above.
                        if(response.isSuccess())
                        {
                            try
                            {
                                JSONObject resJson = new JSONObject(data);
                                int errorCode = resJson.optInt("errorCode", -1);

                                if(errorCode == 0)
                                {
                                    CrashLogger.debug("The user has already agreed");
                                    sendCrashReports(false);
                                }
                                else if(errorCode == 30001)
                                {
                                    CrashLogger.debug("The user did not agree.");

                                    if(settings.isAlwaysAgreement())
                                    {
                                        sendCrashReports(false);
                                    }
                                    else
                                    {
                                        agreementManager.showAgreement();
                                    }
                                }
                                else
                                {
                                    CrashLogger.warn("Server error(" + errorCode + ") : " + resJson.optString("errorMessage"));
                                    onAgreementRejected();
                                }
                            }
                            catch(JSONException e)
                            {
                                e.printStackTrace();
                                onAgreementRejected();
                            }
                        }
                        else
                        {
                            onAgreementRejected();
                        }
                    }
                };

                agreementManager.requestServerStatus(agreementCallback);
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Fallback for failed or unexpected agreement answers: a stored always-agreement sends full
     * reports, otherwise the popup is shown. Nothing happens when settings are not ready.
     */
    void onAgreementRejected()
    {
        if(!CrashUtils.Validator.isReady(settings))
        {
            // error 상황
            return;
        }

        if(settings.isAlwaysAgreement())
        {
            sendCrashReports(false);
        }
        else
        {
            agreementManager.showAgreement();
        }
    }

    //private members
    private final static String SDK_VER = "v1.3.2";
    /**
     * Backing store for the duplicate filter, keyed by message hashCode, with the uptime at which
     * the hash was recorded as the value. It is used only through synchronizedRecentHashes.
     */
    private Map<Integer, Long>           recentCrashHashes;
    private Map<Integer, Long>           synchronizedRecentHashes;
}
