package com.zalvovan.uiview.internal.view

/** The dimmed area: a BorderRelativeLayout whose corners BorderRelativeLayout.setRound turns on and off. */
typealias RoundRelativeLayout = BorderRelativeLayout
