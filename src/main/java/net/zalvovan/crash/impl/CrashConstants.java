package net.zalvovan.crash.impl;

/**
 * Kinds of crash and the codes sent for them. The kind code is the report's "type"; it is never 0
 * or -1, because the minimal path reads "0" as a missing type.
 */
class CrashConstants {

    enum CrashKind {
        JAVA_UNCHECKED,
        JAVA_CHECKED,
        UNITY_UNCHECKED,
        UNITY_CHECKED,
        NDK,
        ANR,
        CUSTOM,
        PLATFORM;

        static int toCode(CrashKind kind) {
            return kind.ordinal() + 1;
        }
    }

    /**
     * Values sent as the report's "tag": the default, or the out-of-memory cases.
     */
    enum CrashDefaults {
        DEFAULT_VALUE(0),
        VM_OUT_OF_MEMORY(1),
        NATIVE_OUT_OF_MEMORY(2);

        final int code;

        CrashDefaults(int code) {
            this.code = code;
        }

        int getValue() {
            return code;
        }
    }
}
