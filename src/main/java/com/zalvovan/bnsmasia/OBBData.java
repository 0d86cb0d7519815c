/*
 * Holds a fixed table of file descriptors, where each XAPKFile records a main flag, a version
 * string and a size, and xAPKS lists them.
 */
package com.zalvovan.bnsmasia;

public class OBBData {
    public static class XAPKFile {
        public final boolean mIsMain;
        public final long mFileSize;
        public final String mFileVersion;

        /**
         * Package-private, so only code in this package can create entries; all fields are final.
         */
        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public static final String AppType = "";

    /**
     * Holds exactly one entry, flagged as main.
     */
    public static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true,
                    "202003" /* file version */,
                    73474937 /* file size */
            )
    };
}
