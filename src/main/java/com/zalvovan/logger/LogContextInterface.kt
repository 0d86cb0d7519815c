package com.zalvovan.logger

/**
 * The kit that a log entry belongs to: its name and version.
 */
interface LogContextInterface {
    fun kitName(): String

    fun kitVersion(): String
}
