package net.zalvovan.crash.impl;

/**
 * Keys of a raw dump map (a properties file in "/dump_current"), read by name when the map is
 * rebuilt into a JSON report.
 */
enum ReportKey {
    ANDROID_VERSION,
    APP_VERSION_NAME,
    BATTERY,
    BREADCRUMB,
    CARRIER,
    CRASH_TIMESTAMP,
    DISK_FREE,
    DISK_TOTAL,
    FREE_MEM_SIZE,
    LOCALE,
    NDK_DUMPDATA,
    ORIENTATION,
    PHONE_MODEL,
    PIRATED,
    PRODUCT,
    SD_FREE,
    SD_TOTAL,
    SO_DATA,
    STACK_TRACE,
    TAG,
    TIME_ZONE,
    TOTAL_MEM_SIZE,
    UNITY_VERSION,
    VM_FREE_MEM,
    VM_MAX_MEM
}
