/*
 * Stateless helpers for the logger. They resolve a locale from a context, label the device, name
 * log levels, and move a timestamp to the start of a day some days away, using the resolved locale
 * for the date format.
 */
package com.zalvovan.logger

import android.content.Context
import android.os.Build
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LoggerUtil {
    /**
     * With no context this falls back to the JVM default locale; on API 24 and later it takes the
     * first configured locale.
     */
    fun getCurrentLocale(context: Context?): Locale {
        return if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                context.resources.configuration.locale
            }
        } else
            Locale.getDefault()
    }

    fun deviceName(): String {
        val manufacture = Build.MANUFACTURER
        val model = Build.MODEL
        // If manufacturer is "Maker" and model is "Maker 5", the result is "Maker 5"; if model is
        // "5", it is "Maker 5".
        return if (model.startsWith(manufacture)) {
            model
        } else {
            String.format("%s %s",
                manufacture,
                model
            )
        }
    }

    fun convertLogLevel(level: LogLevel): String {
        return when(level) {
            LogLevel.Error -> "ERROR"
            LogLevel.Warning -> "WARNING"
            LogLevel.Debug -> "DEBUG"
            LogLevel.Verbose -> "VERBOSE"
            LogLevel.Info -> "INFO"
        }
    }

    // Shifts the given time by the given number of days and truncates it to the start of that day
    @Throws(ParseException::class)
    fun calculateDateAddingDate(context: Context, date: Long, day: Int): Long {
        val formatDay = SimpleDateFormat("yyyyMMdd", getCurrentLocale(context))
        // For day -7 the offset is -604,800,000 ms. Formatting to "yyyyMMdd" and parsing back
        // drops the time of day.
        val _date = Date(date + (day * 24L * 60 * 60 * 1000))
        return formatDay.parse(formatDay.format(_date))!!.time
    }
}
