// Stand-in for the Singular attribution SDK (com.singular.sdk): told the resolved launch link.
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
