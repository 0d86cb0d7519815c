/*
 * Declares the self-certification content's shared registration values: its numeric code, its
 * name, and a single-key preference configuration.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SelfCertificationGlobal : Contents.Global() {

    private val TAG = javaClass.name

    override val contentsCode = 6
    override val contentsName = "selfcertification"

    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.SelfCertification")
}
