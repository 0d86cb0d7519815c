/*
 * Records breadcrumbs, which are short time-stamped event records, as one file each under the
 * app's files directory. Each file is named sessionId, a dot and a three-digit index, ending in
 * .fbs.bc when Flatbuffers support is installed and .bc otherwise. generateSessionId moves the
 * last session's files from bc_current into bc_last, clears bc_last when dump_current is empty,
 * writes a session-start record, and only then enables the component. recordBreadcrumb adds later
 * records under one lock, folds repeated messages into a single file and prunes the oldest
 * handled-exception and network-event files. The load methods read files back in index order, cap
 * how many are returned and skip Flatbuffers files that fail verification.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class BreadcrumbComponent extends ComponentBase {

    /**
     * Selects the directory that loadBreadcrumbs reads: bc_last for the previous session and
     * bc_current for the current one.
     */
    enum BreadcrumbSource {
        PREVIOUS_SESSION_BREADCRUMB, CURRENT_SESSION_BREADCRUMB
    }

    public enum BreadcrumbType {
        /**
         * Session start
         */
        BREADCRUMB_SESSION_START(1),
        /**
         * User defined breadcrumb
         */
        BREADCRUMB_USER_DEFINED(1),
        /**
         * Handled exception
         */
        BREADCRUMB_HANDLED_EXCEPTION(2),
        /**
         * Network event
         */
        BREADCRUMB_NETWORK_EVENT(3),
        /**
         * System event
         */
        BREADCRUMB_SYSTEM_EVENT(4),
        /**
         * Crash
         */
        BREADCRUMB_CRASH(5);

        /**
         * The priority is what gets stored as "type" in each record. Session-start and
         * user-defined records both store 1, so a stored record cannot tell those two apart.
         */
        private int priority;

        private BreadcrumbType(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return this.priority;
        }
    }

    /**
     * Returned by buildBreadcrumbBytes when JSON building fails. Both callers treat a zero-length
     * result as nothing to write.
     */
    private final byte[] EMPTY_BYTES = new byte[0];

    private CrashReportNDKSupport ndkSupport;

    /**
     * Per-instance counter used for the index part of file names, formatted with %03d, so 7
     * becomes "007". removeLastRecord steps it back by one so that a repeated message reuses the
     * file number of the record it replaces.
     */
    private AtomicInteger breadcrumbIndex = new AtomicInteger();

    /**
     * Names of the tracked files in the order they were written, used by pruneTrackedFiles to find
     * the oldest one.
     */
    private CopyOnWriteArrayList<String> networkEventFiles = new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> handledExceptionFiles = new CopyOnWriteArrayList<String>();

    /**
     * Upper bound on how many files a load returns. The constructor keeps it between 2 and 1000.
     */
    private int maxFileCount;

    private BreadcrumbDeduplicator deduplicator = new BreadcrumbDeduplicator();
    /**
     * Set when a non-network breadcrumb with content "CRASH" is recorded. While it is set,
     * recordBreadcrumb refuses every later record, so the crash stays the last entry.
     */
    private AtomicBoolean crashRecorded = new AtomicBoolean(false);

    BreadcrumbComponent(Context context, CrashReportNDKSupport ndkSupport, int fileCount) throws Exception {
        if (context == null || ndkSupport == null) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.ndkSupport = ndkSupport;

        // Clamps the count: 0 becomes 2, 5000 becomes 1000 and 50 stays 50. A minimum of 2 lets
        // trimToMaxCount always remove index 1 while keeping the first file.
        if (fileCount <= 2) {
            fileCount = 2;
        } else if (fileCount > 1000) {
            fileCount = 1000;
        }
        this.maxFileCount = fileCount;
    }

    public void generateSessionId() {
        try {
            if (isEnabled()) {
                CrashLogger.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                return;
            }

            // Rotation runs before the session-start record is written, so bc_current holds only
            // this session's files afterwards.
            rotateCurrentToLast();

            CrashLogger.debug("initialize Breadcrumb, sessionId = " + sessionId);
            checkDumpCurrent();
            // This call does not check isEnabled, so it can write even though the enabled flag is
            // only set after it returns.
            saveSessionStartBreadcrumb();

            // Enabling happens only after every step has succeeded. Any exception leaves the
            // component disabled through the catch below.
            this.enabled.set(true);
            CrashLogger.info(BreadcrumbComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.error("Exception occurred during BreadcrumbComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    public void disable() {
        this.enabled.set(false);
    }

    /**
     * Deletes the .bc files in bc_last only when dump_current exists and is an empty directory. If
     * listFiles returns null because the path is not a directory, nothing is deleted.
     */
    void checkDumpCurrent() {
        File file = new File(context.getFilesDir(), "/nmscrash//dump_current");
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length == 0) {   // 기존에 크래시 발생하여 덤프가 있을 경우 NOT Deleted
                deleteAllLastBreadcrumbs();
            }
        }
    }

    /**
     * Removes every file ending in .bc from bc_last and leaves other files there in place. The
     * result of each delete is ignored.
     */
    void deleteAllLastBreadcrumbs() {
        File file = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if(!file.exists()) {
            CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }

        CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        for (String filename : files) {
            File f = new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename);
            f.delete();
        }
    }

    /**
     * Deletes the files in bc_last whose names start with the given prefix, for example a session
     * id.
     */
    void deleteLastBreadcrumbsWithPrefix(final String prefix){
        File file = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if(!file.exists()) {
            CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return;
        }

        CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });

        for (String filename : files) {
            File f = new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename);
            f.delete();
        }
    }

    /**
     * Requires the component to be enabled and returns an empty list otherwise. Reads the bc_last
     * files whose names start with the prefix, in index order, and does not rotate bc_current
     * first.
     */
    ArrayList<byte[]> loadBreadcrumbsWithPrefix(final String prefix){
        final ArrayList<byte[]> array = new ArrayList<byte[]>();
        if(!isEnabled()){
            CrashLogger.error("BreadcrumbComponent is not available.");
            return array;
        }

        File file = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if(!file.exists()) {
            CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }

        CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });

        Arrays.sort(files, new Comparator<String>() {
            public int compare(String str1, String str2) {
                return compareIndex(str1, str2);
            }

            // The sort key is the second dot-separated part of the name: "123.005.fbs.bc" splits
            // into 123, 005, fbs and bc, giving 5. If either name fails to parse, the two compare
            // as equal.
            public int compareIndex(String str1, String str2) {
                int idx1;
                int idx2;
                try {
                    idx1 = Integer.parseInt(str1.split("\\.")[1]);
                    idx2 = Integer.parseInt(str2.split("\\.")[1]);
                } catch (Exception e) {
                    return 0;
                }

                return idx1 - idx2;
            }
        });

        // With maxFileCount 3, sorted files a, b, c, d and e are cut down to a, d and e.
        if (files.length > maxFileCount) { // keep the first file and the newest ones
            files = trimToMaxCount(files);
        }

        for(String filename : files) {
            if (!filename.contains(prefix))
                continue;

            byte[] content = CrashUtils.FileUtils.readBytes(new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename));
            if (content.length < 1)
                continue;

            // Files named as Flatbuffers are checked with verifyData before being returned. Plain
            // JSON files are returned as they are read.
            if (filename.contains("fbs")) {
                if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BREADCRUMB, content)) {
                    array.add(content);
                }
            } else {
                array.add(content);
            }
        }

        return array;
    }

    /**
     * For PREVIOUS_SESSION_BREADCRUMB, bc_current is first moved into bc_last. Only names that end
     * in .bc and contain the current sessionId are kept. As a result, a previous-session load
     * after rotation returns the files this session wrote, now found in bc_last.
     */
    ArrayList<byte[]> loadBreadcrumbs(BreadcrumbSource source) {
        final ArrayList<byte[]> array = new ArrayList<byte[]>();

        if(!isEnabled()){
            CrashLogger.error("BreadcrumbComponent is not available.");
            return array;
        }

        String path = (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB ? "/nmscrash//bc_last" : "/nmscrash//bc_current");
        if (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB) {
            rotateCurrentToLast();
        }
        File file = new File(context.getFilesDir(), path);
        if(!file.exists()) {
            CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            return new ArrayList<byte[]>();
        }

        CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc") && name.contains(sessionId);
            }
        });

        Arrays.sort(files, new Comparator<String>() {
            public int compare(String str1, String str2) {
                return compareIndex(str1, str2);
            }

            public int compareIndex(String str1, String str2) {
                int idx1;
                int idx2;
                try {
                    idx1 = Integer.parseInt(str1.split("\\.")[1]);
                    idx2 = Integer.parseInt(str2.split("\\.")[1]);
                } catch (Exception e) {
                    return 0;
                }

                return idx1 - idx2;
            }
        });

        if (files.length > maxFileCount) { // keep the first file and the newest ones
            files = trimToMaxCount(files);
        }

        for (String filename : files) {
            if (!filename.contains(sessionId))
                continue;

            byte[] content = CrashUtils.FileUtils.readBytes(new File(context.getFilesDir(), path + '/' + filename));
            if (content.length < 1)
                continue;

            if (filename.contains("fbs")) {
                if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BREADCRUMB, content)) {
                    array.add(content);
                }
            } else {
                array.add(content);
            }
        }

        return array;
    }

    /**
     * Writes the first record of a session using uptime as its timestamp. It does not go through
     * recordBreadcrumb, so the enabled check, crash check and deduplication do not apply.
     */
    void saveSessionStartBreadcrumb() {
        String   content = "SESSION_START";
        long     now  = CrashUtils.AddressResolver.getUptime(true);
        BreadcrumbType type = BreadcrumbType.BREADCRUMB_SESSION_START;
        int        priority = type.getPriority();

        // Only one branch of the ternary runs, so the index advances exactly once for each file.
        File file = (ndkSupport.isFlatbuffersInstalled() ? new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + '.' + String.format("%03d", breadcrumbIndex.getAndIncrement()) + ".fbs.bc")
                : new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + '.' + String.format("%03d", breadcrumbIndex.getAndIncrement()) + ".bc"));

        byte[] bytes = this.buildBreadcrumbBytes(file, content, type, null, now);
        if(bytes == null || bytes.length <= 0)
            return;

        try {
            CrashUtils.FileUtils.writeBytes(bytes, file);
            CrashLogger.debug("leaveBreadcrumb = [content : " + content + ", now : " + now + ", type : " + priority + "]");
        } catch (IOException e) {
            CrashLogger.error("Error to save breadcrumb file.");
        }
    }

    /**
     * Synchronized, so the index step, deduplication and file write of one record do not
     * interleave with another. Returns false when disabled, after a crash has been recorded, for a
     * null type, when building the bytes gives nothing, or when the write fails.
     */
    synchronized boolean recordBreadcrumb(final String contentLog, BreadcrumbType type, final CrashReportData.NetworkLog networkLog) {
        if (!isEnabled()) {
            CrashLogger.error("BreadcrumbComponent is not available.");
            return false;
        }

        if (crashRecorded.get()) // crash breadcrumb is exist, so do not record
            return false;

        if (type == null) {
            return false;
        }

        // The crash flag is set before the write, so this "CRASH" record is still written while
        // every later call is refused.
        if (!type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT) && "CRASH".equals(contentLog))
            crashRecorded.set(true);

        String content;
        if(BreadcrumbType.BREADCRUMB_USER_DEFINED.equals(type) || BreadcrumbType.BREADCRUMB_NETWORK_EVENT.equals(type)) {
            content = contentLog;
        } else {
            // Content for types other than user-defined and network is cut only at 500 characters
            // or more. A 600-character message keeps its first 490 characters, while a
            // 499-character message is kept whole.
            if(contentLog == null || contentLog.length() < 500) {
                content = contentLog;
            } else {
                content = contentLog.substring(0, 490);
            }
        }

        // User-defined and network records break any run of repeats. Other types are deduplicated,
        // and deduplication turns null or empty content into "".
        if(type == BreadcrumbType.BREADCRUMB_USER_DEFINED || type == BreadcrumbType.BREADCRUMB_NETWORK_EVENT) {
            deduplicator.reset();
        } else {
            content = deduplicator.deduplicate(content);
        }

        long   now  = CrashUtils.AddressResolver.getUptime(true);
        // A session-start record sent through here takes its timestamp from the session id.
        // Long.parseLong throws NumberFormatException if that id is not numeric.
        if(BreadcrumbType.BREADCRUMB_SESSION_START.equals(type)) {
            now = Long.parseLong(this.getSessionId());
        }
        int        priority = type.getPriority();

        File file = (ndkSupport.isFlatbuffersInstalled() ? new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + '.' + String.format("%03d", breadcrumbIndex.getAndIncrement()) + ".fbs.bc")
                : new File(context.getFilesDir(), "/nmscrash//bc_current/" + sessionId + '.' + String.format("%03d", breadcrumbIndex.getAndIncrement()) + ".bc"));

        // The file name is tracked before it is written, so pruning can delete the oldest tracked
        // file even if this write later fails.
        trackBreadcrumbFile(file, type);

        byte[] bytes = this.buildBreadcrumbBytes(file, content, type, networkLog, now);
        if(bytes == null || bytes.length <= 0)
            return false;

        try {
            CrashUtils.FileUtils.writeBytes(bytes, file);
            CrashLogger.debug("leaveBreadcrumb = [content : " + content + ", now : " + now + ", type : " + priority + "]");
        } catch (IOException e) {
            CrashLogger.error("Error to save breadcrumb file.");
            return false;
        }

        return true;
    }

    /**
     * Chooses Flatbuffers only when the file name contains "fbs" and support is installed.
     * Otherwise it builds a JSON object with the keys content, now and type, where type holds the
     * priority.
     */
    private byte[] buildBreadcrumbBytes(File file, String content, BreadcrumbType type, CrashReportData.NetworkLog networkLog, long timestamp) {
        if (file.getName().contains("fbs") && ndkSupport.isFlatbuffersInstalled()) {
            // When a network log is given, or the type is a network event, the network log
            // serializes itself with the timestamp and priority.
            if (networkLog != null || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)){
                return networkLog.serializeBreadcrumb(timestamp, type.getPriority());
            } else {
                return FlatbuffersUtils.toBreadcrumbBytes(content, timestamp, type.getPriority());
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                    jsonObject.put("content", networkLog.toJsonArray());
                } else {
                    jsonObject.put("content", content);
                }
                jsonObject.put("now", timestamp);
                jsonObject.put("type", type.getPriority());
                // Encoded with the platform default charset.
                return jsonObject.toString().getBytes();
            } catch (JSONException e) {
                CrashLogger.error("Error to make json object. exception message : " + e.getMessage());
                return EMPTY_BYTES;
            }
        }
    }

    /**
     * Tracks only handled exceptions and network events, then prunes the list of that same type.
     */
    private void trackBreadcrumbFile(File file, BreadcrumbType type) {
        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION) || type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
                handledExceptionFiles.add(file.getName());
            } else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
                networkEventFiles.add(file.getName());
            }
            pruneTrackedFiles(type);
        }
    }

    /**
     * Moves each .bc file from bc_current into bc_last under the same name. The result of renameTo
     * is not checked.
     */
    void rotateCurrentToLast() {
        File file = new File(context.getFilesDir(), "/nmscrash//bc_current");
        if(!file.exists()) {
            CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bc");
            }
        });

        // If bc_current does not exist, list returns null and the method stops after the warning
        // above.
        if (files == null) {
            return;
        }
        for (String filename : files) {
            File currentFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + filename);
            currentFile.renameTo(new File(context.getFilesDir(), "/nmscrash//bc_last/" + filename));
        }
    }

    /**
     * The loop keeps element 0 fixed. When the list is full, it drops index 1, the oldest file
     * after the first, before adding the next one. Since maxFileCount is at least 2, index 1
     * always exists at that point.
     */
    private String[] trimToMaxCount(final String[] array) {
        int removeMargin = 1;
        final CopyOnWriteArrayList<String> trimmed = new CopyOnWriteArrayList<String>();

        for (String str : array) {
            if (trimmed.size() >= maxFileCount) { // keep the 0th file, drop the oldest one after it
                trimmed.remove(removeMargin);
            }
            trimmed.add(str);
        }

        return trimmed.toArray(new String[trimmed.size()]);
    }

    /**
     * Once a list reaches six names, its oldest file is deleted from bc_current and removed from
     * the list, so five names remain. The name is dropped from the list even if the file is
     * already gone.
     */
    private void pruneTrackedFiles(BreadcrumbType type) {
        File file = null;

        if (type.equals(BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)) {
            if (handledExceptionFiles.size() >= 6) {
                file = new File(context.getFilesDir(), "/nmscrash//bc_current/" + handledExceptionFiles.get(0));
                handledExceptionFiles.remove(0);
            }
        } else if (type.equals(BreadcrumbType.BREADCRUMB_NETWORK_EVENT)) {
            if (networkEventFiles.size() >= 6) {
                file = new File(context.getFilesDir(), "/nmscrash//bc_current/" + networkEventFiles.get(0));
                networkEventFiles.remove(0);
            }
        }

        if (null == file || !file.exists()) {
            return;
        }

        file.delete();
    }

    /**
     * Tracks the last message and how many times in a row it has been seen, for non-user,
     * non-network records.
     */
    private class BreadcrumbDeduplicator {
        String lastMessage = "";
        int repeatCount = 0;

        private String deduplicate(String contentLog){
            if(TextUtils.isEmpty(contentLog)){
                return "";
            }

            String content;
            // The match ignores case, so "Timeout" followed by "timeout" counts as a repeat.
            if (lastMessage.equalsIgnoreCase(contentLog.toLowerCase())) {
                repeatCount++;
                // Deletes the previous file and winds the index back. With the index at 7 after
                // writing 006, a repeat deletes 006 and is written as 006 again, now reading "...
                // : occurred 2 times".
                removeLastRecord();
                content = String.format("%s : occurred %d times", contentLog, repeatCount);
            } else {
                content = contentLog;
                lastMessage = contentLog;
                repeatCount = 1;
            }

            return content;
        }

        /**
         * Clearing the state makes the next message start a new count instead of replacing an
         * earlier file.
         */
        void reset(){
            lastMessage = "";
            repeatCount = 0;
        }

        /**
         * This assumes the most recently written file holds the previous repeat, which is true
         * only if no other record was written in between.
         */
        private void removeLastRecord() {
            final String lastFilename = (ndkSupport.isFlatbuffersInstalled() ? sessionId + '.' + String.format("%03d", breadcrumbIndex.decrementAndGet()) + ".fbs.bc" :
                    sessionId + '.' + String.format("%03d", breadcrumbIndex.decrementAndGet()) + ".bc");
            final File file = new File(context.getFilesDir(), "/nmscrash//bc_current/" + lastFilename);
            CrashUtils.FileUtils.deleteFile(file);
        }
    }
}
