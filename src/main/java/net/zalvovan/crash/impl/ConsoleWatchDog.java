/*
 * Runs as a thread that reads the output of "logcat -v time" line by line. In REALTIME mode, each
 * line is sent to CrashApi.sendConsoleLog along with the process name and id parsed from a
 * "name:pid" filter. In FILE mode, each line is appended to console_current/sessionId.console in
 * the files directory. The constructor settles the mode and falls back to DISABLE if setup fails.
 * An active mode also turns on CrashLogger and the host logging configuration. Writes from the
 * thread and flushAndClose calls from other threads share the writer under the instance lock.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ConsoleWatchDog extends Thread {

    enum ConsoleTrackingMode {
        REALTIME,
        FILE,
        DISABLE
    }

    /**
     * Block size used as the buffer size for both the logcat reader and the file writer.
     */
    private final static int BUFFER_SIZE = CrashUtils.AddressResolver.getBlockSize();

    private ConsoleTrackingMode mode;

    private File logFile;

    private FileWriter fileWriter;

    private BufferedWriter bufferedWriter;

    private Context context;
    private String sessionId;
    private CrashReportComponent config;

    private String processName;
    private int processId;

    /**
     * A mode other than REALTIME or FILE, including null, becomes DISABLE.
     */
    ConsoleWatchDog(Context context, CrashReportComponent config, String sessionId, ConsoleTrackingMode mode, String logFilter) {
        this.context = context;
        this.sessionId = sessionId;
        this.config = config;

        // With an empty filter the constructor returns early with tracking disabled and logging not
        // enabled; run then returns at once.
        if (mode == ConsoleTrackingMode.REALTIME) {
            try {
                if (TextUtils.isEmpty(logFilter)) {
                    this.mode = ConsoleTrackingMode.DISABLE;
                    return;
                }

                // A filter such as "game:1234" sets processName to "game" and processId to 1234.
                // "a:b:c" throws IOException and disables tracking. "game:x" throws
                // NumberFormatException, which this catch does not handle, so it propagates out of
                // the constructor.
                parseProcessFilter(logFilter);
                this.mode = mode;
            } catch (IOException e) {
                this.mode = ConsoleTrackingMode.DISABLE;
            }
        } else if (mode == ConsoleTrackingMode.FILE) {
            try {
                // Throws IOException, which disables tracking, if the console_current directory
                // does not exist.
                openLogFile();
                this.mode = mode;
            } catch (IOException e) {
                this.mode = ConsoleTrackingMode.DISABLE;
            }
        } else {
            this.mode = ConsoleTrackingMode.DISABLE;
        }

        if (this.mode != ConsoleTrackingMode.DISABLE) {
            this.enableZalvovanLogging();
        }
    }

    @Override
    public void run() {
        this.setName("|Console-Tracker|");
        if (mode == ConsoleTrackingMode.DISABLE) {
            return;
        }

        Process logcat = null;
        BufferedReader reader = null;
        try {
            // Error output is merged into the same stream, so logcat's own messages are handled
            // like log lines.
            ProcessBuilder builder = new ProcessBuilder("logcat", "-v", "time").redirectErrorStream(true);

            logcat = builder.start();

            reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()), BUFFER_SIZE);
            String buffer = "";

            // Runs until logcat ends or the watchdog is interrupted; the interrupt is seen at the next line.
            while (!isInterrupted() && (buffer = reader.readLine()) != null) {
                if (mode == ConsoleTrackingMode.REALTIME) {
                    CrashApi.sendConsoleLog(processName, processId, buffer, config.getGameCode(), config.getUserId());
                } else if (mode == ConsoleTrackingMode.FILE) {
                    writeLogLine(buffer);
                } else {
                    break;
                }
            }
        } catch (IOException ex) {
            CrashLogger.error("IO Exception during logcat log reading. Error message : " + ex.getMessage());
        } finally {
            if (logcat != null) {
                logcat.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void parseProcessFilter(String filterString) throws IOException {
        String[] filter = {};
        if (null != filterString) {
            filter = filterString.split(":");
        }

        // Anything other than exactly one colon produces two parts only by chance; an input of
        // null or no colon gives a count other than 2 and throws.
        if (2 != filter.length) {
            throw new IOException();
        }

        processName = filter[0];
        processId = Integer.parseInt(filter[1]);
    }

    private void openLogFile() throws IOException {
        String path = logFilePath();
        logFile = new File(context.getFilesDir(), path);

        // The second argument opens the file in append mode, so reopening after flushAndClose
        // keeps adding to the same file.
        fileWriter = new FileWriter(logFile, true);

        //파일에 출력하기 위해 BufferedWriter 로 감싸줌.
        bufferedWriter = new BufferedWriter(fileWriter, BUFFER_SIZE);
    }

    private String logFilePath() {
        String path = "/nmscrash/console_current/";
        path += this.sessionId + ".console";

        return path;
    }

    /**
     * Empty lines are skipped. A writer closed by flushAndClose is reopened here on the next line.
     * An IOException is logged and the line is lost.
     */
    private synchronized void writeLogLine(String buffer) {
        if (TextUtils.isEmpty(buffer))
            return;

        try {
            if (bufferedWriter == null) {
                openLogFile();
            }
            bufferedWriter.write(buffer);
            bufferedWriter.newLine();
        } catch (IOException e) {
            CrashLogger.error("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
        }
    }

    /**
     * Synchronized with writeLogLine so that closing and writing never touch the writer at the
     * same time. Closing the BufferedWriter also closes the FileWriter beneath it.
     */
    public synchronized void flushAndClose() {
        if (bufferedWriter == null) {
            return;
        }
        try {
            bufferedWriter.flush();
            bufferedWriter.close();
            // Nulling the writer tells writeLogLine to reopen the file. If flush or close throws,
            // the field keeps the old writer.
            bufferedWriter = null;
        } catch (IOException e) {
            CrashLogger.error("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
        }
    }

    /**
     * Turns on CrashLogger first, then uses reflection to call the static setUseLog(true) on a
     * Configuration class. It tries one package name and falls back to a second. Failures are
     * logged and never thrown.
     */
    private void enableZalvovanLogging() {
        CrashLogger.setEnabled(true);
        try {
            Class<?> clazz = null;
            try {
                clazz = Class.forName("net.zalvovan.Configuration");
            } catch (ClassNotFoundException e) {
                clazz = Class.forName("com.zalvovan.Configuration");
            }
            Method method = clazz.getDeclaredMethod("setUseLog", boolean.class);
            if (method != null) {
                method.setAccessible(true);
                // For a static method the receiver argument is ignored, so passing the Class
                // object works.
                method.invoke(clazz, true);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            CrashLogger.error("ZalvovanS Log Enable Failed");
        }
    }
}
