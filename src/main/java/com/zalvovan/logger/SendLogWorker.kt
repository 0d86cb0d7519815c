/*
 * A background job that uploads stored log records and prunes the log directory. It takes the URL
 * and authentication value from the input data and decrypts each file in "_monitoringLog". It
 * keeps at most 10 records that fall within the validity window and deletes every other file it
 * examines. The kept records are posted over HTTPS as newline-delimited JSON. After a readable
 * response, it stores the send time in preferences and in Logger, then deletes the sent files.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class SendLogWorker(val context: Context, val params: WorkerParameters): Worker(context, params) {
    private var urlConnection: HttpURLConnection? = null

    /**
     * This returns success whenever sendLog returns normally, including the early returns for
     * missing input, a missing directory or nothing to send.
     */
    override fun doWork(): Result {
        Log.d("#####", "worker execute ! : $params")
        sendLog(params)
        return Result.success()
    }

    private fun sendLog(params: WorkerParameters) {
        // Without a URL or authentication value, no file is read or deleted.
        val url = params.inputData.getString(LogConst.KEY_URL) ?: return
        val authenticate = params.inputData.getString(LogConst.KEY_AUTHENTICATE) ?: return
        // The files are encrypted with a key made from this value; after a restart of the process
        // the logger no longer holds it.
        Logger.authenticateValue = authenticate
        // Falls back to the logger's configured number of days.
        val validationDay = params.inputData.getInt(LogConst.KEY_VALIDATEDAY, Logger.config.validationDay)
        val dir = File(context.filesDir, "_monitoringLog")
        if (!dir.exists()) {
            return
        }

        val lines = mutableListOf<String>()
        val sentFiles = mutableListOf<File>()

        val currentTime = System.currentTimeMillis()
        // This is the start of the day validationDay days back, so with 7 any time today yields
        // midnight seven days earlier.
        var oldestLogTime = LoggerUtil.calculateDateAddingDate(context, System.currentTimeMillis(), -validationDay)

        // Files are visited in descending order of their paths.
        val files = dir.listFiles().sortedDescending()
        for (file in files) {
            // Files beyond the batch of 10 are left untouched for a later run.
            if (lines.size >= 10) {
                break
            }

            try {
                val json = AES256.decode(file.readText())
                if (json != null && json.isNotEmpty()) {
                    val logJson = JSONObject(json)
                    var logTime = logJson.getLong(LogConst.LOGTIME)
                    // Records older than the window start, or stamped now or later, are skipped,
                    // and the finally block deletes them.
                    if (oldestLogTime > logTime || currentTime <= logTime) {
                        print("NML expired. delete it.")
                        continue
                    }
                    // Each record must fit on one line of the body, so real line breaks are
                    // flattened and the TEMP_NEWLINE marker becomes an escaped backslash-n.
                    lines.add(json
                        .replace("\n", " ")
                        .replace("\r", "")
                        .replace(LogConst.TEMP_NEWLINE, "\\n")
                    )
                    sentFiles.add(file)
                } else {
                    print("NML expired. delete it.")
                }
            } catch (e: Exception) {

            } finally {
                // Every examined file that is not queued for sending is deleted, whether it was
                // expired, unreadable or failed to parse.
                if (file !in sentFiles) file.delete()
            }
        }

        if (lines.size < 1) {
            return
        }

        val postData = lines.joinToString("\n")

        // Drops any connection left over from an earlier call on this instance.
        urlConnection?.disconnect()
        // The URL must use https; otherwise the cast throws before the request is sent and before
        // any sent file is deleted.
        val connection = URL(url).openConnection() as HttpsURLConnection
        urlConnection = connection

        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", authenticate)
            connection.setRequestProperty("Content-Type", "application/ndjson")
            connection.doOutput = true
            connection.doInput = true

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(postData)
                writer.flush()
            }

            connection.outputStream.flush()
            connection.outputStream.close()

            println("URL : $url")
            println("Response Code : ${connection.responseCode}")

            // Reading the input stream throws for HTTP error statuses. The send time and the
            // deletion below therefore happen only after a successful response.
            BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
                val response = StringBuffer()
                var line = br.readLine()
                while (line != null) {
                    response.append(line)
                    line = br.readLine()
                }
                br.close()
                println("Response : $response")

                val prefs = context.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
                val lastTime = System.currentTimeMillis()
                prefs.edit().putLong(LogConst.PREF_KEY_LASTTIME, lastTime).apply()
                Logger.updateSendLogTime(lastTime)
                sentFiles.forEach { it.delete() }
            }
        } finally {
            connection.disconnect()
        }
    }
}
