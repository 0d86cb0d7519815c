package com.zalvovan.logger

/**
 * Levels of the diagnostic logger, from the most to the least verbose.
 */
enum class LogLevel {
    Verbose, Debug, Info, Warning, Error
}
