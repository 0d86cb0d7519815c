package com.zalvovan.logger

/**
 * Log levels in ascending order of severity; the logger compares them with < and >=.
 */
enum class LogLevel {
    Verbose, Debug, Info, Warning, Error
}
