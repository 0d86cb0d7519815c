package com.zalvovan.uiview.contents

/** Marks a class that the SDK's own kits use; it is public for them, not for the game. */
annotation class InternalClass

/** Marks an object that the SDK's own kits use; it is public for them, not for the game. */
annotation class InternalObject
