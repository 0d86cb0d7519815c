package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A kit that handles the deep links nm{gameCode}://{host}/... of the hosts it is registered for.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
