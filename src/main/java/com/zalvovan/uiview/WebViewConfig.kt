/*
 * Holds optional display and web settings for a web view screen, and turns them into a read-only
 * Value with defaults filled in. Every field stays null until set. Each setter returns the same
 * instance so calls chain. The update methods merge a JSONObject into the fields, and toJSONObject
 * writes the same keys back out, so copy works as a JSON round trip. ControllerBarConfig follows
 * the same pattern for the bar's buttons and nests under "controllerBarConfiguration". Settings
 * tied to GMC2 keys are queued and applied only when setByGMC2 runs, which has to happen before
 * build for the Value to reflect them.
 */
package com.zalvovan.uiview

import android.graphics.Color
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

class WebViewConfig {
    companion object {
        private val TAG = WebViewConfig::class.java.name!!
    }

    /**
     * The numeric value, not the name, is what toJSONObject writes and updateViewConfig reads
     * back.
     */
    enum class ImmersiveMode(val value: Int) {
        NONE(0),
        USE(1),
        NOT_USE(2);

        companion object {
            /**
             * Matches on the numeric value. Null or an unknown number such as 3 returns null,
             * which clears the mode when updateViewConfig uses it.
             */
            fun valueOf(value: Int?): ImmersiveMode? = when(value) {
                NONE.value -> NONE
                USE.value -> USE
                NOT_USE.value -> NOT_USE
                else -> null
            }
        }
    }

    /**
     * Each button flag is null until set. Null means the default, which Value turns into true.
     */
    class ControllerBarConfig {
        var useBack: Boolean? = null
            private set

        var useForward: Boolean? = null
            private set

        var useRefresh: Boolean? = null
            private set

        var useBrowser: Boolean? = null
            private set

        var useShare: Boolean? = null
            private set

        fun useBack(bool: Boolean?): ControllerBarConfig {
            useBack = bool
            return this
        }

        fun useForward(bool: Boolean?): ControllerBarConfig {
            useForward = bool
            return this
        }

        fun useRefresh(bool: Boolean?): ControllerBarConfig {
            useRefresh = bool
            return this
        }

        fun useBrowser(bool: Boolean?): ControllerBarConfig {
            useBrowser = bool
            return this
        }

        fun useShare(bool: Boolean?): ControllerBarConfig {
            useShare = bool
            return this
        }

        /**
         * A missing key makes opt return null, so that flag is left alone. A key holding a
         * non-Boolean, including JSON null, casts to null and clears the flag.
         */
        fun update(jsonObject: JSONObject?): ControllerBarConfig {
            if (jsonObject == null) return this

            jsonObject.opt("useBack")?.let { useBack(it as? Boolean) }
            jsonObject.opt("useForward")?.let { useForward(it as? Boolean) }
            jsonObject.opt("useRefresh")?.let { useRefresh(it as? Boolean) }
            jsonObject.opt("useBrowser")?.let { useBrowser(it as? Boolean) }
            jsonObject.opt("useShare")?.let { useShare(it as? Boolean) }

            return this
        }

        /**
         * Unset flags are put as null, which org.json treats as removing the key. The output
         * therefore holds only the flags that were set.
         */
        fun toJSONObject(): JSONObject {
            val json = JSONObject()

            try {
                json.put("useBack", useBack)
                json.put("useForward", useForward)
                json.put("useRefresh", useRefresh)
                json.put("useBrowser", useBrowser)
                json.put("useShare", useShare)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return json
        }

        override fun toString(): String = toJSONObject().toString()

        /**
         * Because unset flags are absent from the JSON, they stay null in the copy instead of
         * becoming false.
         */
        fun copy(): ControllerBarConfig = ControllerBarConfig().update(toJSONObject())

        internal fun build(): Value = Value(this)

        /**
         * jsonString snapshots the source config at construction. Later changes to that config do
         * not affect this Value.
         */
        class Value(config: ControllerBarConfig) {
            private var jsonString: String = ""

            var useBack: Boolean = true
                private set

            var useForward: Boolean = true
                private set

            var useRefresh: Boolean = true
                private set

            var useBrowser: Boolean = true
                private set

            var useShare: Boolean = true
                private set

            init {
                jsonString = config.toString()

                config.useBack?.apply { useBack = this }
                config.useForward?.apply { useForward = this }
                config.useRefresh?.apply { useRefresh = this }
                config.useBrowser?.apply { useBrowser = this }
                config.useShare?.apply { useShare = this }
            }

            override fun toString(): String = jsonString
        }
    }

    var useTitleBar: Boolean? = null
        private set

    // Invalid colors are logged and leave the previous value untouched.
    var strokeColor: String? = null
        private set(value) {
            if (value == null || value.isEmpty()) {
                field = null
                return
            }

            try {
                Color.parseColor(value)
                field = value
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "strokeColor is incorrect : $value")
            }
        }

    var useDim: Boolean? = null
        private set

    var useFloatingBackButton: Boolean? = null
        private set

    var useControllerBar: Boolean? = null
        private set

    // Only exposed while the controller bar is enabled.
    var controllerBarConfig: ControllerBarConfig? = null
        get() = if (useControllerBar != true) null else field
        private set

    var useProgressBar: Boolean? = null
        private set

    var useNotShowToday: Boolean? = null
        private set

    var useImmersiveSticky: ImmersiveMode? = null
        private set

    var extraUserAgent: String? = null
        private set

    /**
     * The Value built from this config holds this same map instance, so later addData calls show
     * up in it too.
     */
    val userData : HashMap<String, String> = HashMap()

    /**
     * Filled by byGMC2 and byGMC2Boolean, emptied by setByGMC2. It is not written to JSON, so copy
     * and update never carry queued entries.
     */
    private val setByGmc2RunnableList = ArrayList<Runnable>()

    /**
     * A flag set to false still counts as set: only null means unset, both in Value and in
     * isSetViewConfig.
     */
    fun useTitleBar(bool: Boolean?): WebViewConfig {
        useTitleBar = bool
        return this
    }

    fun strokeColor(color: String?): WebViewConfig {
        strokeColor = color
        return this
    }

    fun useDim(bool: Boolean?): WebViewConfig {
        useDim = bool
        return this
    }

    fun useFloatingBackButton(bool: Boolean?): WebViewConfig {
        useFloatingBackButton = bool
        return this
    }

    fun useControllerBar(bool: Boolean?): WebViewConfig {
        useControllerBar = bool
        return this
    }

    /**
     * The config is stored even while the bar is off, but the getter hides it until
     * useControllerBar is true. Both toJSONObject and Value read through that getter, so a copy or
     * build made while the bar is off drops it.
     */
    fun controllerBarConfig(config: ControllerBarConfig?): WebViewConfig {
        controllerBarConfig = config
        return this
    }

    fun useProgressBar(bool: Boolean?): WebViewConfig {
        useProgressBar = bool
        return this
    }

    fun useNotShowToday(bool: Boolean?): WebViewConfig {
        useNotShowToday = bool
        return this
    }

    fun useImmersiveSticky(mode: ImmersiveMode?): WebViewConfig {
        useImmersiveSticky = mode
        return this
    }

    /**
     * Appends with no separator: "A" and then "B" gives "AB". A null argument is ignored and never
     * clears the existing value.
     */
    fun addUserAgent(string: String?): WebViewConfig {
        if (string != null) {
            if (extraUserAgent == null) {
                extraUserAgent = string
            } else {
                extraUserAgent += string
            }
        }

        return this
    }

    /**
     * An existing key is overwritten. The HashMap overload applies its entries one by one, so
     * incoming keys win.
     */
    fun addData(key: String, string: String): WebViewConfig {
        this.userData[key] = string
        return this
    }

    fun addData(data: HashMap<String, String>): WebViewConfig {
        for (entry in data.entries) {
            addData(entry.key, entry.value)
        }
        return this
    }

    internal fun update(config: WebViewConfig?): WebViewConfig {
        return update(config?.toJSONObject())
    }

    /**
     * Applies web settings first, then view settings. Each step returns unchanged on a null JSON
     * object.
     */
    fun update(jsonObject: JSONObject?): WebViewConfig {
        return this.updateWebConfig(jsonObject)
                .updateViewConfig(jsonObject)
    }

    /**
     * Passing through toJSONObject means only fields set on the source config are copied over; its
     * null fields leave ours intact.
     */
    internal fun updateViewConfig(config: WebViewConfig?): WebViewConfig {
        return updateViewConfig(config?.toJSONObject())
    }

    internal fun updateViewConfig(jsonObject: JSONObject?): WebViewConfig {
        if (jsonObject == null) {
            return this
        }

        jsonObject.opt("useTitleBar")?.let { useTitleBar(it as? Boolean) }
        jsonObject.opt("strokeColor")?.let { strokeColor(it as? String) }
        jsonObject.opt("useDim")?.let { useDim(it as? Boolean) }
        jsonObject.opt("useFloatingBackButton")?.let { useFloatingBackButton(it as? Boolean) }
        jsonObject.opt("useControllerBar")?.let { useControllerBar(it as? Boolean) }
        // Replaces any existing controller bar config rather than merging into it. A value that is
        // not a JSON object yields a fresh config with every flag null.
        jsonObject.opt("controllerBarConfiguration")?.let { controllerBarConfig(ControllerBarConfig().update(it as? JSONObject)) }
        jsonObject.opt("useProgressBar")?.let { useProgressBar(it as? Boolean) }
        jsonObject.opt("useNotShowToday")?.let { useNotShowToday(it as? Boolean) }
        // Only an Int casts. Any other type, such as a Long, a Double or a string, reaches valueOf
        // as null and clears the mode.
        jsonObject.opt("useImmersiveSticky")?.let { useImmersiveSticky(ImmersiveMode.valueOf(it as? Int)) }
        return this
    }

    internal fun isSetViewConfig(): Boolean = useTitleBar != null ||
                strokeColor != null ||
                useDim != null ||
                useFloatingBackButton != null ||
                useControllerBar != null ||
                useProgressBar != null ||
                useNotShowToday != null ||
                useImmersiveSticky != null

    internal fun updateWebConfig(config: WebViewConfig?): WebViewConfig {
        return updateWebConfig(config?.toJSONObject())
    }

    internal fun updateWebConfig(jsonObject: JSONObject?): WebViewConfig {
        if (jsonObject == null) {
            return this
        }

        // Unlike addUserAgent, this replaces the user agent outright. A non-string value sets it
        // to null.
        jsonObject.opt("extraUserAgent")?.let { extraUserAgent = (it as? String) }
        (jsonObject.opt("userData") as? JSONObject)?.let { userDataObject ->
            userDataObject.keys().forEach {
                // Keys are merged into the existing map, not replacing it. optString turns a
                // non-string value into its text form.
                userData[it] = userDataObject.optString(it)
            }
        }
        return this
    }

    internal fun isSetWebConfig(): Boolean = (extraUserAgent != null) or !userData.isEmpty()

    /**
     * userData is always written, even when empty. Every other key appears only when its field is
     * non-null.
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()

        try {
            json.put("useTitleBar", useTitleBar)
            json.put("strokeColor", strokeColor)
            json.put("useDim", useDim)
            json.put("useFloatingBackButton", useFloatingBackButton)
            json.put("useControllerBar", useControllerBar)
            json.put("controllerBarConfiguration", controllerBarConfig?.toJSONObject())
            json.put("useProgressBar", useProgressBar)
            json.put("useNotShowToday", useNotShowToday)
            json.put("useImmersiveSticky", useImmersiveSticky?.value)
            json.put("extraUserAgent", extraUserAgent)
            json.put("userData", JSONObject(userData))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    override fun toString(): String = toJSONObject().toString()

    /**
     * The GMC2 value is looked up only when setByGMC2 runs the queued runnable, not at
     * registration. The lambda may receive null.
     */
    fun byGMC2(gmc2Key: String, setConfigByGmc2Value: WebViewConfig.(String?) -> Unit): WebViewConfig {
        val runnable = Runnable { setConfigByGmc2Value(SessionImpl.getInstance().getUrl(gmc2Key)) }
        setByGmc2RunnableList.add(runnable)
        return this
    }

    /**
     * Unlike byGMC2, this reads the GMC2 value immediately. Only "true" or "false", in any letter
     * case, queue a runnable. For example, "TRUE" queues a call with true, while "yes" or an empty
     * value queues nothing.
     */
    fun byGMC2Boolean(gmc2Key: String, setConfigByGmc2Boolean: (WebViewConfig, Boolean) -> Unit): WebViewConfig {
        fun String?.toBooleanOrNull() = this?.takeIf { it.isNotEmpty() }?.run {
            when {
                this.equals("true", true) -> true
                this.equals("false", true) -> false
                else -> null
            }
        }

        val gmc2BooleanString = SessionImpl.getInstance().getUrl(gmc2Key)
        val gmc2Boolean = gmc2BooleanString.toBooleanOrNull() ?: return this

        val runnable = Runnable { setConfigByGmc2Boolean(this, gmc2Boolean) }
        setByGmc2RunnableList.add(runnable)
        return this
    }

    @JvmOverloads
    fun byGMC2StrokeColor(strokeColorKey: String = "strokeColor"): WebViewConfig {
        // An empty or null GMC2 value leaves strokeColor alone. Otherwise the value goes through
        // the validating setter, and the message is logged only when strokeColor now equals the
        // fetched value.
        return byGMC2(strokeColorKey) {
            if (it.isNullOrEmpty()) return@byGMC2
            strokeColor(it)
            if (strokeColor == it) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored")
            }
        }
    }

    /**
     * The copy gets no queued GMC2 runnables, and it gets no controller bar config while the bar
     * is off.
     */
    fun copy(): WebViewConfig = WebViewConfig().update(toJSONObject())

    /**
     * Runs in registration order, so a later runnable that sets the same field wins. Clearing
     * afterwards makes a second call do nothing unless new runnables were queued.
     */
    internal fun setByGMC2() {
        for (runnable in setByGmc2RunnableList) {
            runnable.run()
        }
        setByGmc2RunnableList.clear()
    }

    /**
     * Logs the Value's snapshot JSON at debug level.
     */
    internal fun build(): Value = Value(this).apply { Log.d(TAG, toString()) }

    /**
     * Resolved settings: each field falls back to its declared default wherever the source config
     * left it null.
     */
    class Value(config: WebViewConfig) {
        companion object {
            private val TAG = WebViewConfig.Value::class.java.name!!
            const val DEFAULT_STROKE_COLOR= "#FFCC00"
        }

        private var jsonString: String = ""

        var useTitleBar: Boolean = true
            private set

        /**
         * Falls back to the default whenever the stored text is empty.
         */
        var strokeColor: String = DEFAULT_STROKE_COLOR
            get() = if(field.isEmpty()) DEFAULT_STROKE_COLOR else field
            private set

        var useDim: Boolean = false
            private set

        var useFloatingBackButton: Boolean = false
            private set

        var useControllerBar: Boolean = false
            private set

        /**
         * Defaults to a bar with every button enabled. It is replaced only when the source exposes
         * a controller bar config, which requires useControllerBar to be true.
         */
        var controllerBarConfig: ControllerBarConfig.Value = ControllerBarConfig().build()
            private set

        var useProgressBar: Boolean = true
            private set

        var useNotShowToday: Boolean = false
            private set

        var useImmersiveSticky: ImmersiveMode = ImmersiveMode.NONE
            private set

        var extraUserAgent: String? = null
            private set

        val userData: HashMap<String, String>

        /**
         * The source's fields are read once here through their getters, so GMC2 runnables still
         * queued at this point are not reflected.
         */
        init {
            jsonString = config.toString()
            userData = config.userData

            config.useTitleBar?.apply { useTitleBar = this }
            config.strokeColor?.apply { strokeColor = this }
            config.useDim?.apply { useDim = this }
            config.useFloatingBackButton?.apply { useFloatingBackButton = this }
            config.useControllerBar?.apply { useControllerBar = this }
            config.controllerBarConfig?.build()?.apply { controllerBarConfig = this }
            config.useProgressBar?.apply { useProgressBar = this }
            config.useNotShowToday?.apply { useNotShowToday = this }
            config.useImmersiveSticky?.apply { useImmersiveSticky = this }
            config.extraUserAgent?.apply { extraUserAgent = this }
        }

        override fun toString(): String = jsonString
    }
}
