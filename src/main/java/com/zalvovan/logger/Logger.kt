/*
 * Writes tagged log lines to the Android console and, for levels at or above a configured write
 * level, saves them as encoded JSON files, each stamped with device and app details. Lower-level
 * lines wait in a bounded in-memory buffer and are attached to the next saved entry, trimmed to a
 * size budget. A single-thread executor runs all buffering and file work, so the buffer is touched
 * by one thread at a time. Sending files is handed to a network-constrained WorkManager job,
 * scheduled after high-level entries or when the app returns to the foreground. init must run
 * before any logging, since the context and formatter are lateinit.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.json.JSONObject

open class Logger(val tag: String?, var context: LogContext) {
    companion object {
        val logTag: String = "NML"

        @JvmStatic
        fun init(context: Context, url: URL) {
            applicationContext = context
            this.url = url
            if (!::lifeCycleObserver.isInitialized) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                ProcessLifecycleOwner.get().lifecycle.addObserver(lifeCycleObserver)
            }

            logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", LoggerUtil.getCurrentLocale(applicationContext))
        }

        /**
         * Builds a new formatter on every call, fixed to UTC; for example, time 0 formats as
         * 1970-01-01T00:00:00.000Z.
         */
        private fun getServerFormatter(): SimpleDateFormat {
            val serverFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", LoggerUtil.getCurrentLocale(applicationContext))
            serverFormatter.timeZone = TimeZone.getTimeZone("UTC")
            return serverFormatter
        }

        var url: URL? = null
            internal set
        private lateinit var applicationContext: Context

        @JvmStatic
        val config = LoggerConfig()
        private lateinit var logFormatter: SimpleDateFormat

        @JvmStatic
        var authenticateValue: String? = null
            set(value) {
                field = when {
                    value?.startsWith("BASIC ", true) ?: false -> value
                    else -> String.format("BASIC %s", value ?: "")
                }
                AES256.setSecretKey(field)
            }

        private var sendLogTime: Long = 0
        var lastContext: LogContext? = null
        private lateinit var lifeCycleObserver: LoggerLifeCycleObserver

        @JvmStatic
        val commonParams = hashMapOf<String, Any>()

        /**
         * Holds lines below writeLogLevel until the next written entry; only read or changed
         * inside tasks on addBufferExecutor.
         */
        private val logBuffer = arrayListOf<String>()
        private val addBufferExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        fun updateSendLogTime(value: Long) {
            sendLogTime = value
        }
        private fun sendLog(isBackground: Boolean) {
            // When triggered by the app coming to the foreground, send at most once per hour
            if (isBackground && (System.currentTimeMillis() - sendLogTime < 3600000)) {
                return
            }
            val workManager = WorkManager.getInstance(applicationContext)
            // Any pending send job with this tag is cancelled first, so at most one delayed send
            // from this method is waiting at a time.
            workManager.cancelAllWorkByTag(logTag)

            val data = Data.Builder()
                    .putString(LogConst.KEY_URL, url?.toString())
                    .putString(LogConst.KEY_AUTHENTICATE, authenticateValue)
                    .putInt(LogConst.KEY_VALIDATEDAY, config.validationDay)
                    .build()

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            // The job waits periodSeconds and then needs a connected network before SendLogWorker
            // runs with the URL, auth value and validationDay.
            val sendLogWork = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                    .addTag(logTag)
                    .setConstraints(constraints)
                    .setInitialDelay(config.periodSeconds, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build()
            workManager.enqueue(sendLogWork)
        }
    }

    /**
     * On each return to the foreground, reloads the last send time from shared preferences and
     * asks for a throttled send.
     */
    class LoggerLifeCycleObserver : Application(), LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            Log.i("Logger", "logger into background!")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            Log.i("Logger", "logger into foreground!")
            sendLogTime = Logger.applicationContext.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
                    .getLong(LogConst.PREF_KEY_LASTTIME, 0L)
            sendLog(true)
        }
    }

    /**
     * With no tag, the tag segment is left out of the console prefix.
     */
    constructor(context: LogContext) : this(null, context)

    /**
     * Hook for subclasses; its entries override context.p and commonParams but are overridden by
     * extra.
     */
    open fun makeDefaultContext(): HashMap<String, Any?>? {
        return null
    }

    fun e(message: String, errorCode: String) {
        log(message, null, LogLevel.Error, errorCode, null)
    }

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>?) {
        log(message, null, LogLevel.Error, errorCode, extra)
    }

    fun w(message: String, errorCode: String) {
        log(message, null, LogLevel.Warning, errorCode, null)
    }

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>?) {
        log(message, null, LogLevel.Warning, errorCode, extra)
    }

    fun d(message: String) {
        log(message, null, LogLevel.Debug, null, null)
    }

    fun i(message: String) {
        log(message, null, LogLevel.Info, null, null)
    }

    fun methodCall(message: String?) {
        log(message ?: "", "MethodCall", LogLevel.Debug, null, null)
    }

    fun methodFinish(message: String?) {
        log(message ?: "", "MethodFinish", LogLevel.Debug, null, null)
    }

    /**
     * Builds a prefix such as "[NML|Net|Kit|<type>|MethodCall]" for tag "Net", kit name "Kit" and
     * prefix "MethodCall". The console line is printed before the SDK and enable checks, so it
     * still appears when buffering is skipped.
     */
    fun log(message: String, prefix: String?, level: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        val tagList = mutableListOf<String>()
        tagList.add(logTag)

        if (tag != null) {
            tagList.add(tag)
        }

        tagList.add(context.kitName())

        tagList.add(makeTypeString(level))

        if (prefix != null) {
            tagList.add(prefix)
        }

        val formattedTag = "[" + tagList.joinToString("|") + "]"

        val methodName = getMethodInfo()

        if (config.debug) {
            printLog(level, "$formattedTag $message $methodName")
        } else {
            printLog(level, "$formattedTag $message")
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return
        }

        if (!config.enable) {
            return
        }

        addBuffer(message, methodName, level, errorCode, extra)
    }

    /**
     * The work runs later on the executor thread, so callers return at once.
     */
    fun addBuffer(message: String?, functionName: String, type: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        addBufferExecutor.submit(Runnable {
            // Example: with writeLogLevel at Warning, an Error builds and writes a file, while a
            // Debug line only goes into logBuffer.
            if (type >= config.writeLogLevel) {
                @Suppress("UNCHECKED_CAST")
                val logParams = context.p.toMutableMap() as HashMap<String, Any?>
                logParams.putAll(commonParams)
                makeDefaultContext()?.let {
                    logParams.putAll(it)
                }

                extra?.let {
                    logParams.putAll(it)
                }

                if (errorCode != null) {
                    logParams[LogConst.ERRORCODE] = errorCode
                }

                // Removes every entry whose value is null, so such keys are absent from the JSON.
                logParams.values.removeAll(listOf(null))
                val logParamsString = JSONObject(logParams as Map<*, *>).toString()
                val subParamsLength = logParamsString.length

                val logList = mutableListOf<String>()
                if (message != null) {
                    logList.add(message)
                }

                // Reads the code back from the merged map, so an ERRORCODE key from any merged
                // source also joins the message list.
                logParams[LogConst.ERRORCODE]?.let {
                    logList.add(it as String)
                }

                logBuffer.joinToString(LogConst.TEMP_NEWLINE).let {
                    if (it.isNotEmpty()) {
                        // Budget in characters minus the params JSON length; for example,
                        // loggerTotalSize 2 with 300 characters of params leaves 1748. At zero or
                        // below, buffered lines are left out.
                        val maxLength = config.loggerTotalSize * 1024 - subParamsLength
                        if (maxLength <= 0) return@let

                        var resultLogBuffer = it
                        while (resultLogBuffer.length > maxLength) {
                            // Drop the oldest buffered line to fit the size budget
                            val match = Regex(LogConst.TEMP_NEWLINE).find(resultLogBuffer) ?: break
                            resultLogBuffer = resultLogBuffer.substring(match.range.last + 1)
                        }
                        logList.add(resultLogBuffer)
                    }
                }

                writeLogFile(logList.joinToString(LogConst.TEMP_NEWLINE), type, logParams, true)
                // Cleared even when the budget dropped some or all buffered lines.
                logBuffer.clear()

                if (type >= config.sendLogLevel) {
                    // Passes false, so the hourly foreground throttle does not apply.
                    sendLog(false)
                }
            } else {
                // Works as a FIFO of bufferCount lines; with bufferCount 3, a fourth line drops
                // the oldest.
                if (logBuffer.size >= config.bufferCount) {
                    logBuffer.removeAt(0)
                }
                logBuffer.add("[${logFormatter.format(Date())}] ${message ?: ""} $functionName")
            }
        })
    }

    private fun makeTypeString(debugLevel: LogLevel): String {
        return when (debugLevel) {
            LogLevel.Error -> LogConst.LOG_TAG_ERROR
            LogLevel.Warning -> LogConst.LOG_TAG_WARNING
            LogLevel.Info -> LogConst.TAG_INFORMATION
            LogLevel.Debug -> LogConst.LOG_TAG_DEBUG
            LogLevel.Verbose -> LogConst.LOG_TAG_VERBOSE
        }
    }

    private fun printLog(debugLevel: LogLevel, msg: String) {
        // In debug mode every level prints; otherwise only levels at or above consoleLogLevel
        // print, under the kit name as the Android tag.
        if (!config.debug && debugLevel < config.consoleLogLevel) return

        when (debugLevel) {
            LogLevel.Error -> Log.e(context.kitName(), msg)
            LogLevel.Warning -> Log.w(context.kitName(), msg)
            LogLevel.Info -> Log.i(context.kitName(), msg)
            LogLevel.Debug -> Log.d(context.kitName(), msg)
            LogLevel.Verbose -> Log.v(context.kitName(), msg)
        }
    }

    /**
     * The name is the chosen millisecond plus ".nmlog" inside "_monitoringLog" under filesDir; if
     * 1000.nmlog exists, flush tries 1001.nmlog next. The body is the JSON from
     * makeLogStringWithContext passed through AES256.encode.
     */
    private fun writeLogFile(logString: String, debugLevel: LogLevel, context: HashMap<String, Any?>, flush: Boolean): Boolean {
        val dirFile = File(applicationContext.filesDir, "_monitoringLog")
        if (!dirFile.exists()) {
            dirFile.mkdir()
        }

        var time = System.currentTimeMillis()
        // The file name is the current millisecond, moved forward while a file with that name
        // exists, so two writes in the same millisecond keep separate files when flush is true.
        if (flush) {
            while (File(dirFile, "$time.nmlog").exists()) {
                time++
            }
        }
        val fileName = "$time.nmlog"
        val file = File(dirFile, fileName)

        // Without flush, an existing file for this millisecond makes the call return false without
        // writing.
        if (!flush && file.exists()) {
            return false
        }

        val encodedString = AES256.encode(makeLogStringWithContext(logString, debugLevel, time, context))
        file.writeText(encodedString)
        return true
    }

    private fun getAppVersion(): String {
        return try {
            val pi = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            pi.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The caller's map is merged last, so its keys replace base keys of the same name. Null
     * values, such as a missing versionName, are then dropped.
     */
    private fun makeLogStringWithContext(logString: String, debugLevel: LogLevel, time: Long, context: HashMap<String, Any?>): String {
        val baseContext = hashMapOf<String, Any?>().apply {
            put(LogConst.contextKey("bundleId"), applicationContext.packageName)
            put(LogConst.contextKey("modelName"), LoggerUtil.deviceName())
            put(LogConst.contextKey("appVersion"), applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName)
            put(LogConst.contextKey("loggerVersion"), "1.0.1")
            put(LogConst.contextKey("os"), "AOS")
            put(LogConst.contextKey("osVersion"), Build.VERSION.RELEASE)
            put(LogConst.contextKey("networkType"), currentNetwork())
            put(LogConst.LEVEL, LoggerUtil.convertLogLevel(debugLevel))
            put(LogConst.MESSAGE, logString)
            put(LogConst.LOGTIME, time)
            put(LogConst.TIMESTAMP, getServerFormatter().format(Date(time)))
        }

        baseContext.putAll(context)
        baseContext.values.removeAll(listOf(null))
        return JSONObject(baseContext as Map<*, *>).toString()
    }

    private fun currentNetwork(): String {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23, the active network's capabilities are used, with Wi-Fi checked before
        // cellular. Older versions read the active network info type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

            networkCapabilities?.let {
                return when {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"

                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar"

                    else -> "none"
                }
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo?.let {
                return when (it.type) {
                    ConnectivityManager.TYPE_MOBILE -> "celluar"

                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    else -> "none"
                }
            }
        }

        // Reached when there is no active network or no capabilities for it.
        return "none"
    }

    // Returns "(Class.method, line)" of the first caller outside Logger
    private fun getMethodInfo(): String {
        val stackTarce = Thread.currentThread().stackTrace
        var isWriteLog = false

        return stackTarce.firstNotNullOfOrNull {
            if (isWriteLog == false) {
                if (it.methodName == "getMethodInfo") {
                    isWriteLog = true
                }
                return@firstNotNullOfOrNull null
            }

            if (it.className != Logger::class.qualifiedName) {
                return@firstNotNullOfOrNull "(${it.className.split(".").last()}.${it.methodName}, ${it.lineNumber})"
            }

            return@firstNotNullOfOrNull null
        } ?: ""
    }
}
