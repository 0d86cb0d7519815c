package com.zalvovan.uiview.contents

/**
 * A Contents opened at one location code (Notice, Promotion, ChannelConnect, CustomerSupport).
 */
abstract class LocationContents(val location: Int) : Contents()
