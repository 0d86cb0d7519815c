package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class CrashUtils {

    static class FileUtils {

        static boolean copyAsset(Context context, String assetName, String destFileName) {
            byte[] buffer = new byte[1024];
            InputStream in = null;
            FileOutputStream out = null;
            try {
                AssetManager am = context.getAssets();
                in = am.open(assetName);

                File outFile = new File(context.getFilesDir(), destFileName);

                if (!outFile.exists()) {
                    File dir = outFile.getParentFile();
                    dir.mkdirs();
                }

                out = new FileOutputStream(outFile);
                int len = 0;
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                return false;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
            return true;
        }

        static boolean copyFile(File src, File dest) {
            byte[] buffer = new byte[1024];
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(src);

                if (!dest.exists()) {
                    File dir = dest.getParentFile();
                    dir.mkdirs();
                }

                out = new FileOutputStream(dest);
                int len = 0;
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                return false;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
            return true;
        }

        private static void closeQuietly(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (IOException e) {
            }
        }

        static boolean deleteFile(File file) {
            if (file == null || !file.exists() || !file.canRead()) {
                return false;
            }

            return file.delete();
        }

        static String[] listReports(Context context, String path) {
            File file = new File(context.getFilesDir(), "/nmscrash" + path);
            if (!file.exists()) {
                CrashLogger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");

                return new String[0];
            }
            CrashLogger.debug("Looking for files in " + file.getAbsolutePath());
            String[] result = file.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".stacktrace");
                }
            });
            if (result == null) {
                return new String[0];
            }
            return result;
        }

        static boolean deleteReport(Context context, String path, String filename) {
            boolean result = false;
            File file = new File(context.getFilesDir(), "/nmscrash/" + path + "/" + filename);
            try {
                result = file.delete();
                if (!result) {
                    CrashLogger.warn("Could not delete error report : " + filename);
                }
            } catch (SecurityException e) {
            }
            return result;
        }

        static void writeReport(Context context, byte[] buffer, String path, String filename) throws IOException {
            CrashLogger.debug("Writting crash report file " + filename + ".");
            File file = new File(context.getFilesDir(), "/nmscrash/" + path + "/" + filename);
            FileOutputStream trace = new FileOutputStream(file);
            try {
                trace.write(buffer);
            } finally {
                trace.close();
            }
        }

        static void writeBytes(byte[] buffer, File file) throws IOException {
            CrashLogger.debug("Writting file " + file + ".");
            if (file == null) return;
            FileOutputStream trace = new FileOutputStream(file);
            try {
                trace.write(buffer);
            } finally {
                trace.close();
            }
        }

        static byte[] readReport(Context context, String path, String filename) {
            File file = new File(context.getFilesDir() + "/nmscrash/" + path, filename);
            return readBytes(file);
        }

        static byte[] readBytes(File file) {
            if (!file.exists() || !file.canRead()) {
                return new byte[0];
            }

            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                in.read(buffer);
                in.close();
                return buffer;
            } catch (Exception e) {
            } finally {
                closeQuietly(in);
            }
            return new byte[0];
        }

        static Map<String, Object> readProperties(Context context, String path, String filename) {
            Map<String, Object> properties = null;
            String fileName = context.getFilesDir() + "/nmscrash" + path + "/" + filename;
            FileInputStream fileInputStream = null;
            try {
                File file = new File(fileName);
                fileInputStream = new FileInputStream(file);
                BufferedInputStream bufferedStream = new BufferedInputStream(fileInputStream, 8192);

                bufferedStream.mark(Integer.MAX_VALUE);
                boolean isDefault = isDefaultCharset(bufferedStream);
                bufferedStream.reset();
                if (!isDefault) {
                    properties = loadProperties(new InputStreamReader(bufferedStream, "UTF-8"));
                } else {
                    properties = loadProperties(new InputStreamReader(bufferedStream));
                }
            } catch (IOException ie) {
                properties = null;
            } finally {
                closeQuietly(fileInputStream);
            }
            return properties;
        }

        // Scans up to the first '#', '\n' or '='; only byte 21 before that selects the default charset
        private static boolean isDefaultCharset(BufferedInputStream bufferedStream) throws IOException {
            boolean isDefault = false;
            int buffByte;
            while ((buffByte = (byte) bufferedStream.read()) != '#'
                    && buffByte != '\n'
                    && buffByte != '=') {
                if (buffByte == 21) {
                    isDefault = true;
                    break;
                } else if (buffByte == -1) {
                    isDefault = false;
                    break;
                }
            }
            return isDefault;
        }

        private static synchronized Map<String, Object> loadProperties(Reader reader) throws IOException {
            int mode = 0; // 0:NONE, 1:SLASH, 2:UNICODE, 3:CONTINUE, 4:KEY_DONE, 5:IGNORE
            int unicode = 0, count = 0;
            char nextChar, buf[] = new char[40];
            int offset = 0, keyLength = -1, intVal;
            boolean firstChar = true;

            Map<String, Object> properties = new HashMap<String, Object>();

            BufferedReader br = new BufferedReader(reader, 8192);

            while (true) {
                intVal = br.read();
                if (intVal == -1) {
                    break;
                }
                nextChar = (char) intVal;

                if (offset == buf.length) {
                    char[] newBuf = new char[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, offset);
                    buf = newBuf;
                }
                if (mode == 2) {
                    int digit = Character.digit(nextChar, 16);
                    if (digit >= 0) {
                        unicode = (unicode << 4) + digit;
                        if (++count < 4) {
                            continue;
                        }
                    } else if (count <= 4) {
                        throw new IllegalArgumentException("luni.09");
                    }
                    mode = 0;
                    buf[offset++] = (char) unicode;
                    if (nextChar != '\n' && nextChar != '\u0085') {
                        continue;
                    }
                }
                if (mode == 1) {
                    mode = 0;
                    switch (nextChar) {
                        case '\r':
                            mode = 3; // Look for a following \n
                            continue;
                        case '\u0085':
                        case '\n':
                            mode = 5; // Ignore whitespace on the next line
                            continue;
                        case 'b':
                            nextChar = '\b';
                            break;
                        case 'f':
                            nextChar = '\f';
                            break;
                        case 'n':
                            nextChar = '\n';
                            break;
                        case 'r':
                            nextChar = '\r';
                            break;
                        case 't':
                            nextChar = '\t';
                            break;
                        case 'u':
                            mode = 2;
                            count = unicode = 0;
                            continue;
                    }
                } else {
                    switch (nextChar) {
                        case '#':
                        case '!':
                            if (firstChar) {
                                while (true) {
                                    intVal = br.read();
                                    if (intVal == -1) {
                                        break;
                                    }
                                    nextChar = (char) intVal;
                                    if (nextChar == '\r' || nextChar == '\n' || nextChar == '\u0085') {
                                        break;
                                    }
                                }
                                continue;
                            }
                            break;
                        case '\n':
                            if (mode == 3) {
                                mode = 5;
                                continue;
                            }
                            // Otherwise the line ends here
                        case '\u0085':
                        case '\r':
                            if (offset > 0 || (offset == 0 && keyLength == 0)) {
                                if (keyLength == -1) {
                                    keyLength = offset;
                                }
                                String temp = new String(buf, 0, offset);
                                properties.put(temp.substring(0, keyLength), temp.substring(keyLength));
                            }
                            offset = 0;
                            mode = 0;
                            keyLength = -1;
                            firstChar = true;
                            continue;
                        case ':':
                        case '=':
                            if (keyLength == -1) {
                                keyLength = offset;
                                mode = 0;
                                continue;
                            }
                            break;
                        case '\\':
                            if (mode == 4) {
                                keyLength = offset;
                            }
                            mode = 1;
                            continue;
                    }
                    if (Character.isWhitespace(nextChar)) {
                        if (mode == 3) {
                            mode = 5;
                        }
                        if (offset == 0 || offset == keyLength || mode == 5) {
                            continue;
                        }
                        if (keyLength == -1) {
                            mode = 4;
                            continue;
                        }
                    }
                    if (mode == 5 || mode == 3) {
                        mode = 0;
                    }

                    firstChar = false;
                    if (mode == 4) {
                        keyLength = offset;
                        mode = 0;
                    }
                    buf[offset++] = nextChar;
                    continue;
                }
                if (mode == 4) {
                    keyLength = offset;
                    mode = 0;
                }
                buf[offset++] = nextChar;
                firstChar = false;
            }
            if (mode == 2 && count <= 4) {
                throw new IllegalArgumentException("luni.08");
            }
            if (keyLength == -1 && offset > 0) {
                keyLength = offset;
            }
            if (keyLength >= 0) {
                String temp = new String(buf, 0, offset);
                String key = temp.substring(0, keyLength);
                String value = temp.substring(keyLength);
                if (mode == 1) {
                    value += "\u0000";
                }
                properties.put(key, value);
            }

            return properties;

        }

    }

    static class AddressResolver {

        static long baseMillis = 0;
        static long baseNanos = 0;

        static void initTimeBase(long millis, long nanos) {
            if (baseMillis != 0 || baseNanos != 0) {
                return;
            }
            baseMillis = millis;
            baseNanos = nanos;
        }

        // Base time plus the time elapsed since the stored nanoTime
        static long getUptime(boolean isSec) {
            long currentNanos = System.nanoTime();
            long duration = (long) ((currentNanos - baseNanos) / 1000000.0);
            long killTs = (baseMillis + duration);
            return isSec ? (killTs / 1000) : killTs;
        }

        static String[] resolveHostAddresses(String domain) throws UnknownHostException {
            try {
                InetAddress[] inetAddress;
                try {
                    inetAddress = Inet4Address.getAllByName(domain);
                } catch (UnknownHostException e) {
                    throw e;
                }
                if (inetAddress.length < 1) {
                    throw new UnknownHostException("No such ip address from domain[" + domain + "]");
                }

                String[] ipAddress = new String[inetAddress.length];
                for (int i = 0, ipSize = inetAddress.length; i < ipSize; i++) {
                    ipAddress[i] = inetAddress[i].getHostAddress();
                }
                return ipAddress;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * The URL that the current thread is requesting, as NetworkHooks saw it, or "".
         */
        static String resolveLocal(boolean consume) {
            return NetworkHooks.currentUrl(consume);
        }

        static String getSdkVersion() {
            String version = "";
            try {
                Class<?> configuration = Class.forName("com.zalvovan.Configuration");
                Method method = configuration.getDeclaredMethod("getSDKVersion");
                if (method != null) {
                    method.setAccessible(true);
                    version = (String) method.invoke(configuration);
                }
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            return version;
        }

        static int getBatteryLevelPercent(Context context) {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = 0;
            try {
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (level == -1 || scale == -1) {
                    return 50;
                }
                level = (int) (((float) level / (float) scale) * 100.0f);
            } catch (NullPointerException e) {
                CrashLogger.error("NullPointerException was occurred. Error Message : " + e.getMessage());
            }

            return level;
        }

        static int getOrientation(Context context) {
            return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        }

        static long getAvailMemoryMb(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            long availMem = -1;
            try {
                am.getMemoryInfo(mi);
                availMem = mi.availMem / 1048576L;
            } catch (NoSuchFieldError e) {
            } catch (NullPointerException e) {
            }

            return availMem;
        }

        static long getTotalMemoryMb(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            long totalMem = -1;
            try {
                am.getMemoryInfo(mi);
                totalMem = mi.totalMem / 1048576L;
            } catch (NoSuchFieldError e) {
            } catch (NullPointerException e) {
            }

            return totalMem;
        }

        static long getJavaFreeHeapMb() {
            return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L;
        }

        static long getJavaMaxHeapMb() {
            return Runtime.getRuntime().maxMemory() / 1048576L;
        }

        static PackageInfo getPackageInfo(Context context) {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }

            try {
                return pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                CrashLogger.debug("Failed to find PackageInfo for current App : " + context.getPackageName());
            } catch (RuntimeException e) {
            }
            return null;
        }

        static int getStorageTotalMb(boolean isExternal) {
            try {
                StatFs dataStatFs = getStatFs(isExternal);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    @SuppressWarnings("deprecation")
                    int blockCount = dataStatFs.getBlockCount();
                    @SuppressWarnings("deprecation")
                    int blockSize = dataStatFs.getBlockSize();
                    return (int) ((long) blockCount * blockSize / 1048576L);
                }
                long blockCount = dataStatFs.getBlockCountLong();
                long blockSize = dataStatFs.getBlockSizeLong();
                return (int) ((blockCount * blockSize) / 1048576L);
            } catch (NoSuchMethodError ignored) {
            }

            return -1;
        }

        static int getStorageAvailableMb(boolean isExternal) {
            try {
                StatFs dataStatFs = getStatFs(isExternal);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    @SuppressWarnings("deprecation")
                    long availBlocks = dataStatFs.getAvailableBlocks();
                    @SuppressWarnings("deprecation")
                    long blockSize = dataStatFs.getBlockSize();
                    return (int) ((availBlocks * blockSize) / 1048576L);
                }
                long availBlocks = dataStatFs.getAvailableBlocksLong();
                long blockSize = dataStatFs.getBlockSizeLong();
                return (int) ((availBlocks * blockSize) / 1048576L);
            } catch (NoSuchMethodError ignored) {
            }

            return -1;
        }

        static int getBlockSize() {
            try {
                StatFs dataStatFs = getStatFs(false);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    @SuppressWarnings("deprecation")
                    long blockSize = dataStatFs.getBlockSize();
                    return (int) blockSize;
                }
                long blockSize = dataStatFs.getBlockSizeLong();
                return (int) blockSize;
            } catch (NoSuchMethodError ignored) {
            }

            return 4096;
        }

        private static StatFs getStatFs(boolean isExternal) {
            String root;

            if (isExternal) {
                root = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                root = Environment.getDataDirectory().getPath();
            }

            return new StatFs(root);
        }

        static byte[] gzipString(String input) {
            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(input.length());
                GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput);

                gzipOutput.write(input.getBytes());
                gzipOutput.close();

                byte[] output = byteOutput.toByteArray();

                byteOutput.close();

                return output;
            } catch (IOException e) {
                return new byte[0];
            }
        }

        static byte[] gzipBytes(byte[] content) {
            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(content.length);
                GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput);

                gzipOutput.write(content);
                gzipOutput.close();

                byte[] output = byteOutput.toByteArray();

                byteOutput.close();
                return output;
            } catch (IOException e) {
                return new byte[0];
            }
        }

        static String md5Hex(File f) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return "";
            }

            InputStream is;

            try {
                is = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                return "";
            }

            byte[] buffer = new byte[8192];
            int read;

            try {
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                byte[] md5sum = digest.digest();
                BigInteger bigInt = new BigInteger(1, md5sum);
                String output = String.format("%32s", bigInt.toString(16));
                return output.replace(' ', '0');
            } catch (IOException e) {
                return "";
            } finally {
                try {
                    is.close();
                } catch (IOException ee) {
                    CrashLogger.error("Failed to close inputstream. Exception message : " + ee.getMessage());
                }
            }
        }

        // Rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        static String readLogcat(int lines) {
            if (lines < 1) {
                return "";
            }

            StringBuilder logBuilder = new StringBuilder();
            Process process = null;
            BufferedReader log = null;
            try {
                ProcessBuilder builder = new ProcessBuilder("logcat", "-v", "time", "-t", String.valueOf(lines));
                process = builder.redirectErrorStream(true).start();
                log = new BufferedReader(new InputStreamReader(process.getInputStream()), getBlockSize());

                String line;
                while ((line = log.readLine()) != null) {
                    logBuilder.append(line + '\n');
                }
            } catch (IOException e) {
                CrashLogger.error("IO exception occurred. Exception message : " + e.getMessage());
            } finally {
                FileUtils.closeQuietly(log);
                if (process != null) {
                    process.destroy();
                }
            }

            return logBuilder.toString();
        }

        static String getAbi() {
            String abi = "armeabi";
            String osArch = System.getProperty("os.arch");
            if (osArch.contains("v7")) {
                abi += "-v7a";
            } else if (osArch.contains("aarch64")) {
                abi = "arm64-v8a";
            }

            return abi;
        }

        static String summarizeStackTrace(String validStack) {
            int newLine = validStack.indexOf('\n');
            String summary = "Unknown Exception";
            String exception = "";

            if (newLine != -1) {
                summary = validStack.substring(0, newLine);
                if (summary.startsWith("java.lang.Error: FATAL EXCEPTION")) {
                    newLine = validStack.indexOf("Caused by: ");
                    if (newLine != -1) {
                        newLine = newLine + "Caused by: ".length();
                        summary = validStack.substring(newLine);
                        int summaryLineEnd = summary.indexOf('\n');
                        if (summaryLineEnd != -1) {
                            summary = summary.substring(0, summaryLineEnd);
                            newLine = newLine + summaryLineEnd;
                        } else {
                            summary = "Unknown Exception";
                        }
                    }
                } else if (summary.startsWith("Native Crash Reason :")) {
                    newLine = -1;
                }

                summary = summary.trim();

                if (newLine != -1) {
                    newLine++;
                    int position = validStack.substring(newLine).indexOf('\n');
                    if (position != -1) {
                        exception = validStack.substring(newLine, position + newLine).trim();
                    }
                }

                summary = summary.trim();
                if (exception.length() > 0) {
                    summary = summary + ":\n" + exception;
                }

                if (summary.length() > 256) {
                    summary = summary.substring(0, 255);
                }
            }

            return summary;
        }

        static String base64Encode(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return "";
            }

            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        static byte[] readAndDeleteDump(String path) {
            byte[] dump;

            File file = new File(path);
            if (file.exists()) {
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new FileInputStream(file));
                    dump = new byte[in.available()];
                    in.readFully(dump);
                    in.close();
                } catch (IOException e) {
                    CrashLogger.error("Error to write dumpData. Error message : " + e.getMessage());
                    return new byte[0];
                } finally {
                    FileUtils.closeQuietly(in);
                    file.delete();
                }
                return dump;
            }
            return new byte[0];
        }

        static boolean isRooted() {
            String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys")) {
                return true;
            }
            String[] paths = {"/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"};

            for (String path : paths) {
                if (new File(path).exists())
                    return true;
            }

            BufferedReader bufferedReader = null;
            Process process = null;
            String result = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                result = bufferedReader.readLine();
            } catch (Throwable t) {
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }

            return result != null;
        }

        static String getTimezoneOffset() {
            Date curDate = Calendar.getInstance().getTime();

            SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
            String pre = dateFormat.format(curDate);
            pre = pre.substring(0, 3) + ":" + pre.substring(3);

            return pre;
        }


        static Map<String, String> md5OfSharedLibs(String soDirectory) {
            try {
                File dir = new File(soDirectory);
                List<File> soList = findSharedLibs(dir);
                Map<String, String> result = new HashMap<String, String>();
                for (File file : soList) {
                    String md5 = md5Hex(file);
                    if (!TextUtils.isEmpty(md5)) {
                        result.put(file.getName(), md5);
                    }
                }
                return result;
            } catch (Exception e) {
            }
            return new HashMap<String, String>();
        }


        private static List<File> findSharedLibs(File dir) {
            List<File> result = new ArrayList<File>();
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    result.addAll(findSharedLibs(file));
                } else {
                    String name = file.getName();
                    if (name.endsWith(".so")) {
                        result.add(file);
                    }
                }
            }
            return result;
        }
    }

    static class Validator {

        static boolean isReady(ComponentBase ctrl) {
            return ctrl != null && ctrl.isEnabled();
        }

        static Field findFieldByType(Class<?> cls, Class<?> type) {
            Field[] fields = cls.getDeclaredFields();
            Field result = null;
            for (Field f : fields) {
                if (type.isAssignableFrom(f.getType())) {
                    result = f;
                    break;
                }
            }
            if (result != null) {
                result.setAccessible(true);
            }
            return result;
        }

        static Method findMethod(Class<?> cls, String methodName, Class<?>... args) {
            if (cls == null || TextUtils.isEmpty(methodName)) {
                return null;
            }
            Method method = null;
            if (args == null) {
                Method[] methods = cls.getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equals(methodName)) {
                        method = m;
                        m.setAccessible(true);
                        break;
                    }
                }
            } else {
                try {
                    method = cls.getDeclaredMethod(methodName, args);
                } catch (NoSuchMethodException e) {
                    CrashLogger.error("NoSuchMethodException Occurred ReflectionUtils.getMethod. Error Message : " + e.getMessage());
                }
                if (method != null) {
                    method.setAccessible(true);
                }
            }
            return method;
        }

        static Object getFieldValue(Field field, Object target) {
            if (field == null) return null;

            Object object = null;
            field.setAccessible(true);
            try {
                object = field.get(target);
            } catch (IllegalAccessException e) {
                CrashLogger.error("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
            } catch (IllegalArgumentException e) {
                CrashLogger.error("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
            }

            return object;
        }
    }

    static class ResourceUtils {
        static int getStringId(Context context, String name) {
            return context.getResources().getIdentifier(name,
                    "string", context.getPackageName());
        }

        static int getViewId(Context context, String name) {
            return context.getResources().getIdentifier(name,
                    "id", context.getPackageName());
        }

        static int getLayoutId(Context context, String name) {
            return context.getResources().getIdentifier(name,
                    "layout", context.getPackageName());
        }
    }

    static class ThreadUtils {

        static void runOnMainThread(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        static int dpToPx(Context context, float px) {
            return (int) (px * ((context.getResources().getDisplayMetrics().densityDpi / 160f)));
        }

        static void showToast(final Context context, final int messageId) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
