/*
 * Declares a view that is shown from a layout with an optional listener, placed and closed, and
 * also receives application and session callbacks.
 */
package com.zalvovan.plugin;

import androidx.annotation.Nullable;

import com.zalvovan.UIView;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

public interface IUIView extends ApplicationCallback, SessionCallback {
    void close();

    void setLocation(int gravity, int options);

    void show(int layoutId, @Nullable UIView.UIViewListener listener);
}
