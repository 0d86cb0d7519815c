// Stand-in for the Singular attribution SDK (com.singular.sdk): the configuration handed to Singular.init.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    final String apiKey;
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        this.linkIntent = intent;
        this.linkHandler = handler;
        return this;
    }
}
