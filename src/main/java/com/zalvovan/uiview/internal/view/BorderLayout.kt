package com.zalvovan.uiview.internal.view

/**
 *
 * Layout that has border to apply
 */

interface BorderLayout {

    /**
     * Border in radius setting
     */
    var borderRadius: Float

    /**
     * Border width setting
     */
    var borderWidth: Float

    /**
     * Border color setting
     */
    var borderColor: Int

    /**
     * Each side of screen side border visible setting
     */
    fun setBorderVisible(gravity: Int, visible:Boolean)

    /**
     * Each side of screen border visible querying
     *
     * @return flag of border visible
     */
    fun isBorderVisible(gravity: Int): Boolean
}
