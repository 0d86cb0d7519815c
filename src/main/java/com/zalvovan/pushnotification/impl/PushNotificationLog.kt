/*
 * Records push-notification events and SDK API calls through the shared platform log. The init
 * block runs once, on the first access to the object. It sets up the platform configuration only
 * when an application context is available. Each push event method builds its record with
 * makeLogDesc, using a different eventType, and sends it with LOG_ID and LOG_DETAIL_ID.
 * sendNewVersion sends its own map with SDK_VERSION in place of LOG_ID. printAPICalledLog works on
 * its own: it reads the call stack and reports to com.zalvovan.Log.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ClassLoader
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

object PushNotificationLog {

    private const val tag: String = "PushNotificationLog"

    private const val LOG_ID = 401
    private const val LOG_DETAIL_ID = 1
    private const val SDK_VERSION = 6

    /**
     * If applicationContext is null, this whole block is skipped, and later sends go out without
     * the plugin classes or XML configuration being loaded here.
     */
    init {
        ActivityManager.getInstance().applicationContext?.let {
            ClassLoader.getInstance().loadOnlyPluginClass(it)
            ConfigurationImpl.getInstance().initWithXml()
            val configuration = PlatformDetails.Configuration(
                Configuration.getGameCode(),
                Configuration.getZone(),
                Configuration.getMajorVersion(),
                Configuration.getSDKType()
            )
            PlatformDetails.onlyLoadConstant(it, configuration)
        }
    }

    /**
     * The first argument is SDK_VERSION where every push event method passes LOG_ID, and the map
     * carries its own three keys instead of the makeLogDesc fields.
     */
    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        val param: MutableMap<String, Any> = HashMap<String, Any>().apply {
            put("kitName", kitName)
            put("version", version)
            put("gameCode", gameCode)
        }

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_DETAIL_ID, param)
    }

    /**
     * The four base keys are always present, and instanceId and value are added only when
     * non-null, because the map cannot hold nulls; for example, a null abTest leaves out the
     * "value" key entirely.
     */
    private fun makeLogDesc(
        gameCode: String,
        eventType: String,
        instanceId: String? = null,
        value: Int? = null
    ): HashMap<String, Any> {
        return hashMapOf<String, Any>(
            "GameCode" to gameCode,
            "serviceGroupCode" to "Push",
            "serviceCode" to "PushKit",
            "eventType" to eventType
        ).apply {
            instanceId?.let { put("instanceId", it) }
            value?.let { put("value", it) }
        }
    }

    fun updatePush(gameCode: String) {
        // No push id or value is passed, so this record holds only the four base keys.
        val desc = makeLogDesc(gameCode, "UPDATE_DEVICE")
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun receiveSilentPush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receiveSilentPush")
        val desc = makeLogDesc(gameCode, "RECEIVED_SILENT", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun receivePush(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "receivePush")
        val desc = makeLogDesc(gameCode, "RECEIVED", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun clickNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "clickNotification")
        val desc = makeLogDesc(gameCode, "CLICK", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun dismissNotification(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "dismissNotification")
        val desc = makeLogDesc(gameCode, "DISMISS", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun disable(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "disable")
        val desc = makeLogDesc(gameCode, "PUSH_OFF", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    fun foreground(gameCode: String, pushId: String, abTest: Int?) {
        Log.v(tag, "foreground")
        val desc = makeLogDesc(gameCode, "RECEIVED_RUN", pushId, abTest)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, LOG_DETAIL_ID, desc)
    }

    /**
     * Returns "returnType methodName", where the name is taken from the stack frame at index 3, or
     * "unknownMethod" when the stack has fewer than four frames.
     */
    fun printAPICalledLog(returnType: String, vararg params: Any?): String {
        val stackTrace = Thread.currentThread().stackTrace
        val callerMethodName = if (stackTrace.size >= 4) stackTrace[3].methodName else "unknownMethod"
        val methodSignature = "$returnType $callerMethodName"

        // With no arguments the parameter text is null. A Pair whose first item is a String prints
        // as "key : value". Any other value prints as its simple class name, so 5 gives "Integer :
        // 5" and null gives "null : null".
        val parameterLog = if (params.isEmpty())
            null
        else {
            StringBuilder("Parameters")
                .apply {
                    params.forEach { value ->
                        if (value is Pair<*, *> && value.first is String)
                            append("\n${value.first} : ${value.second}")
                        else
                            append("\n${value?.javaClass?.simpleName} : $value")
                    }
                }
                .toString()
        }

        com.zalvovan.Log.APICalled(methodSignature, parameterLog)
        return methodSignature
    }
}
