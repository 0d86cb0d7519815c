/*
 * Installs and loads two native libraries at runtime by copying them into the app's files
 * directory and loading them by absolute path, then registers a directory for native crash dumps.
 * initialize() drives the flow: it loads libnmscrash64-util-v3.so unconditionally, removes legacy
 * files, and loads libnmscrash64-v4.so only when settings enable NDK support. When a load fails
 * with a link error, loadLibraryFromAbi() uses the hashes recorded by installAbiVariants() to pick
 * another ABI build. Install state lives in static flags shared by every instance, and dumps
 * reported through onNativeCrashReport() go to the listener set with setReportListener().
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReportNDKSupport {
    /**
     * Folder prefix for the first asset copy in loadLibrary(); if getAbi() returned "arm64-v8a"
     * the prefix would be "arm64-v8a/". It is computed once, when the class is initialized.
     */
    private static final String nativeLibBaseDir = CrashUtils.AddressResolver.getAbi() + "/";

    /**
     * Files from older installs that initialize() deletes from files/nmscrash/lib/ before loading;
     * the names loaded now, libnmscrash64-util-v3.so and libnmscrash64-v4.so, are not in this
     * list, so they are kept.
     */
    private static final String[] legacyLibraryNames = new String[]{
            "libcorkscrew.so",
            "libnmscrash.so",
            "libcorkscrew.txt",
            "libnmscrash.txt",
            "libnmscrash64-v1.so",
            "libnmscrash64-v2.so",
            "libnmscrash64-v3.so",
            "libnmscrash64-util-v1.so",
            "libnmscrash64-util-v2.so"
    };

    /**
     * These flags are static, so install state is shared across instances and a second instance's
     * initialize() sees what an earlier one loaded.
     */
    private static AtomicBoolean nmCrashInstalled = new AtomicBoolean(false);
    private static AtomicBoolean flatbuffersInstalled = new AtomicBoolean(false);
    /**
     * Set for the duration of initialize() and cleared in its finally block, so a failed run does
     * not block a later call.
     */
    private static AtomicBoolean initializing = new AtomicBoolean(false);

    private Context context;
    private CrashReportComponent settings;
    private ExceptionHandlerComponent reportListener;
    /**
     * Maps the MD5 of each bundled ABI build to its ABI folder name; filled by
     * installAbiVariants() and read by loadLibraryFromAbi() to tell which ABI a failing file came
     * from.
     */
    private Map<String, String> abiByHash = new HashMap<>();

    /**
     * A null context, or settings that CrashUtils.Validator.isReady() rejects, fail construction,
     * so later methods use both without further checks.
     */
    CrashReportNDKSupport(Context context, CrashReportComponent settings) throws Exception {
        if (context == null || !CrashUtils.Validator.isReady(settings)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.settings = settings;
    }

    boolean isFlatbuffersInstalled() {
        return flatbuffersInstalled.get();
    }

    boolean isNmCrashInstalled() {
        return nmCrashInstalled.get();
    }

    void initialize() {
        // Returns early once the util library is loaded or a run is in progress; if the util
        // library failed before, a later call repeats the whole sequence.
        if(flatbuffersInstalled.get() || initializing.get()){
            CrashLogger.error("Already initialized.");
            return;
        }

        if(initializing.get()){
            CrashLogger.error("Is Initializing. Try it later.");
            return;
        }

        initializing.set(true);

        /*
         * Flatbuffers Library
         */
        try {
            // The util library is loaded first and regardless of settings, and its result is
            // stored before the crash library is attempted, so a crash-library failure below does
            // not undo it.
            flatbuffersInstalled.set(loadLibrary(this.context, "/nmscrash/lib/", "libnmscrash64-util-v3.so"));
            CrashLogger.info(CrashReportNDKSupport.class.getSimpleName() + " :::: Initializing Successfully Completed :::: NMCrash : " + nmCrashInstalled.get() + "Flatbuffers : " + isFlatbuffersInstalled());
        } catch (Exception e) {
            flatbuffersInstalled.set(false);
            CrashLogger.error("Exception occurred during CrashReportNDKSupport.flatbuffers initializing. " +
                    "Exception Message : " + e.getMessage());
        }

        /*
         * NMCrash Library
         */
        try {
            // Runs before the NDK check, so legacy files are removed even when NDK support is off.
            deleteLegacyLibraries(this.context.getFilesDir().getAbsolutePath());

            if (settings.isNdkSupport()) {
                nmCrashInstalled.set(loadLibrary(this.context, "/nmscrash/lib/", "libnmscrash64-v4.so"));
                // RegisterForNativeCrash is a JNI method and resolves only once a loaded library
                // provides it; if none does, it throws UnsatisfiedLinkError, which the catch below
                // turns into nmCrashInstalled = false.
                RegisterForNativeCrash(this.context.getFilesDir().getAbsolutePath() + "/nmscrash/ndk_crashes");
            } else {
                CrashLogger.info("nmcrash NDK Install Skipped");
            }

        } catch (Exception | UnsatisfiedLinkError e) {
            nmCrashInstalled.set(false);
            CrashLogger.error("Exception occurred during CrashReportNDKSupport.nmcrash initializing. " +
                    "Exception Message : " + e.getMessage());

        }finally {
            initializing.set(false);
            if(isFlatbuffersInstalled()){
                CrashLogger.info("Native Flatbuffers Library Install Success!");
            } else {
                CrashLogger.error("Native Flatbuffers Library Install Failed!!");
            }

            if(isNmCrashInstalled()){
                CrashLogger.info("Native NMCrash Library Install Success!");
            } else {
                CrashLogger.error("Native NMCrash Library Install Failed!!");
            }
        }
    }

    private void deleteLegacyLibraries(String rootPath) {
        String nmCrashInstallPath = rootPath + "/nmscrash/lib/";

        for(String libName : legacyLibraryNames) {
            File libraryFile = new File(nmCrashInstallPath + libName);
            if (libraryFile.exists()) {
                CrashLogger.info("Legacy NDK Library " +  libName + " will be deleted.");
                libraryFile.delete();
            }
        }
    }

    /**
     * Ensures the file exists at filesDir + path + fileName and loads it with System.load. An
     * existing file is reused as is; otherwise the asset under nativeLibBaseDir, then dataDir/lib,
     * then nativeLibraryDir are tried, stopping at the first copy that returns true. Example:
     * "/nmscrash/lib/" and "libnmscrash64-v4.so" give files/nmscrash/lib/libnmscrash64-v4.so.
     * Returns false when no copy succeeds or loading fails.
     */
    private boolean loadLibrary(Context context, String path, String fileName) {
        File installNDKFile = new File(context.getFilesDir() + path + fileName);
        File dataDirLibFile = new File(context.getApplicationInfo().dataDir + "/lib/" + fileName);
        File nativeLibDirFile = new File(context.getApplicationInfo().nativeLibraryDir + "/" + fileName);

        boolean installed;

        if (installNDKFile.exists()) {
            CrashLogger.info("Native Crash Report Library Has Already Installed.");
            installed = true;
        } else {
            installed = CrashUtils.FileUtils.copyAsset(context, nativeLibBaseDir + fileName, path + fileName);

            if (!installed) {
                installed = CrashUtils.FileUtils.copyFile(dataDirLibFile, new File(context.getFilesDir() + path + fileName));
            }

            if(!installed) {
                installed = CrashUtils.FileUtils.copyFile(nativeLibDirFile, new File(context.getFilesDir() + path + fileName));
            }
        }

        if (installed) {
            String absolutePath = context.getFilesDir().getAbsolutePath() + path + fileName;
            boolean loadNative = false;

            try {
                System.load(absolutePath);
                loadNative = true;
            } catch (UnsatisfiedLinkError e) {
                loadNative = this.loadLibraryFromAbi(context, absolutePath, path, fileName);
            } catch (Exception e) {
                loadNative = false;
            }

            return loadNative;
        } else {
            return false;
        }
    }

    /**
     * Picks the first device ABI that is neither the failing file's ABI nor x86, defaulting to
     * "armeabi/", copies that build over the file and loads it again. Example: SUPPORTED_ABIS
     * [arm64-v8a, armeabi-v7a, armeabi] with the failing file's hash matching arm64-v8a leaves
     * [armeabi-v7a, armeabi], so "armeabi-v7a/" + fileName is copied.
     */
    private boolean loadLibraryFromAbi(Context context, String absolutePath, String path, String fileName) {
        // The hash must be taken before installAbiVariants(), because that method deletes this
        // file.
        String hash = CrashUtils.AddressResolver.md5Hex(new File(absolutePath));

        this.installAbiVariants(context, path, fileName);

        String abiVersion = "armeabi/";
        String installedAbi = this.abiByHash.get(hash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // CopyOnWriteArrayList allows entries to be removed while iterating, since its
            // iterator walks a snapshot of the list.
            CopyOnWriteArrayList deviceAbi = new CopyOnWriteArrayList(Build.SUPPORTED_ABIS);
            Iterator abiIterator = deviceAbi.iterator();

            // Skip the ABI of the copy that failed to load, and x86
            while (abiIterator.hasNext()) {
                String abi = (String) abiIterator.next();

                if (abi.equals(installedAbi)) {
                    deviceAbi.remove(abi);
                }

                if (abi.equals("x86")) {
                    deviceAbi.remove(abi);
                }
            }

            if (!TextUtils.isEmpty((CharSequence) deviceAbi.get(0))) {
                abiVersion = (String) deviceAbi.get(0) + "/";
            }
        } else {
            // Before Lollipop only the two legacy ABI fields exist; they are filtered the same
            // way.
            String[] cpuAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            CopyOnWriteArrayList deviceAbi = new CopyOnWriteArrayList(cpuAbis);
            Iterator abiIterator = deviceAbi.iterator();

            while (abiIterator.hasNext()) {
                String abi = (String) abiIterator.next();

                if (abi.equals(installedAbi)) {
                    deviceAbi.remove(abi);
                }

                if (abi.equals("x86")) {
                    deviceAbi.remove(abi);
                }
            }

            if (!TextUtils.isEmpty((CharSequence) deviceAbi.get(0))) {
                abiVersion = (String) deviceAbi.get(0) + "/";
            }
        }

        // installAbiVariants() left no file at absolutePath, so this copy recreates it before the
        // second load.
        CrashUtils.FileUtils.copyAsset(context, abiVersion + fileName, path + fileName);

        try {
            System.load(absolutePath);
            return true;
        } catch (UnsatisfiedLinkError e) {
            CrashLogger.error(e.toString());
            return false;
        }
    }

    // Copies each bundled ABI variant in turn to map its file hash to the ABI name
    private void installAbiVariants(Context context, String path, String fileName) {
        String assetsName = path + fileName;
        String absolutePath = context.getFilesDir().getAbsolutePath() + path + fileName;

        // Each variant is written to the same destination, so the file is deleted before every
        // copy and after the last; the method ends with no file at absolutePath. If two builds are
        // identical they share a hash, and the later ABI name replaces the earlier one.
        CrashUtils.FileUtils.deleteFile(new File(absolutePath));

        CrashUtils.FileUtils.copyAsset(context, "armeabi/" + fileName, assetsName);

        String hash = CrashUtils.AddressResolver.md5Hex(new File(absolutePath));
        this.abiByHash.put(hash, "armeabi");

        CrashUtils.FileUtils.deleteFile(new File(absolutePath));

        CrashUtils.FileUtils.copyAsset(context, "armeabi-v7a/" + fileName, path + fileName);

        String hash1 = CrashUtils.AddressResolver.md5Hex(new File(absolutePath));
        this.abiByHash.put(hash1, "armeabi-v7a");

        CrashUtils.FileUtils.deleteFile(new File(absolutePath));

        CrashUtils.FileUtils.copyAsset(context, "arm64-v8a/" + fileName, path + fileName);

        String hash2 = CrashUtils.AddressResolver.md5Hex(new File(absolutePath));
        this.abiByHash.put(hash2, "arm64-v8a");

        CrashUtils.FileUtils.deleteFile(new File(absolutePath));
    }

    /**
     * Forwards a dump only when the listener passes CrashUtils.Validator.isReady(), the path is
     * non-empty and the file exists; otherwise the call is only logged.
     */
    public void onNativeCrashReport(String filePath, int signalCode, String threadName) {
        CrashLogger.info("onNativeCrashReport Called - path : " + filePath + " / tag : " + signalCode + " / extraInfo : " + threadName);

        if (CrashUtils.Validator.isReady(reportListener) &&
                !TextUtils.isEmpty(filePath) &&
                new File(filePath).exists()) {
            reportListener.handleNdkException(filePath, signalCode, threadName);

        } else {
            CrashLogger.error("onNativeCrashReport Skip : " +
                    "NDK Crash Dump File is not available");
        }
    }

    void setReportListener(ExceptionHandlerComponent reportListener) {
        this.reportListener = reportListener;
    }

    /**
     * Passes the dump directory, files/nmscrash/ndk_crashes, to native code; callable only after a
     * library that provides it has been loaded.
     */
    public native boolean RegisterForNativeCrash(String FullFilePath);
}
