package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * Utility object for ChinaRNAuth
 * @property contentsCode Unique code of ChinaRNAuth
 * @property contentsName Unique namespace of ChinaRNAuth
 * @property preferenceConfig Common configuration for ChinaRNAuth preference
 */
@InternalObject
object ChinaRNAuthGlobal: Contents.Global() {

    /**
     * @suppress
     */
    private val TAG = ChinaRNAuthGlobal::class.java.name

    /**
     * This code is used to build the result codes for every ChinaRNAuth error through
     * resultFactory.
     */
    override val contentsCode: Int
        get() { return 0x07 }

    override val contentsName: String
        get() { return "chinarnauth" }

    /**
     * An empty iniName means this content keeps no preference file of its own.
     */
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(fileName = "" /*No use separate preference */)
}
