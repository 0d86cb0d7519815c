/*
 * Wraps a logger's context map, which always holds the kit name and version under the labels keys.
 * Values from the params map take precedence over the constructor arguments. toString renders the
 * map as JSON.
 */
package com.zalvovan.logger

import org.json.JSONObject

class LogContext(
    private val kitName: String,
    private val kitVersion: String,
    private val params: HashMap<String, Any>?
) : LogContextInterface {
    val p: HashMap<String, Any>

    init {
        val contextMap = params?.toMutableMap()
            ?: HashMap()
        // A kit value already present in params wins. For example, params {"labels.kit":"A"} with
        // kitName "B" leaves "A" in the map, while kitName() still returns "B".
        contextMap.put(LogConst.CONTEXT_KIT, contextMap[LogConst.CONTEXT_KIT] ?: kitName)
        contextMap.put(
            LogConst.CONTEXT_KITVERSION,
            contextMap[LogConst.CONTEXT_KITVERSION] ?: kitVersion
        )
        // Copying into a new map means later changes to params do not reach the context.
        p = HashMap(contextMap)
    }

    constructor(kitName: String, kitVersion: String) : this(kitName, kitVersion, HashMap()) {
        p[LogConst.CONTEXT_KIT] = kitName
        p[LogConst.CONTEXT_KITVERSION] = kitVersion
    }

    override fun kitName(): String = kitName

    override fun kitVersion(): String = kitVersion

    /**
     * Returns a copy, so callers can change it without touching p.
     */
    fun make(): MutableMap<String, Any> {
        return p.toMutableMap()
    }

    override fun toString(): String {
        return JSONObject(p as Map<*, *>).toString()
    }
}
