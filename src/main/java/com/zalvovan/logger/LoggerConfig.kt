/*
 * Mutable logger settings with defaults: disabled, Info to console, Warning written, Error sent,
 * buffer of 50.
 */
package com.zalvovan.logger

data class LoggerConfig
constructor(
    var enable: Boolean = false,
    var debug: Boolean = false,
    var consoleLogLevel: LogLevel = LogLevel.Info,
    var writeLogLevel: LogLevel = LogLevel.Warning,
    var sendLogLevel: LogLevel = LogLevel.Error,
    var bufferCount: Int = 50,
    var validationDay: Int = 3,
    var periodSeconds: Long = 30L,
    var loggerTotalSize: Int = 5
)
