package com.zalvovan.core;

import android.content.Intent;

/**
 * The game activity's lifecycle events, handed on to the kits by ActivityManager.
 */
public interface ApplicationCallback {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(android.content.res.Configuration newConfig);
}
