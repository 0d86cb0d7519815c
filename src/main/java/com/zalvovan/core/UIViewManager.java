package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * <p>The UIViewManager class allows you to use the UIView. </p>
 * <p>This class is deprecated. </p>
 */
@Deprecated
public class UIViewManager {
    private static final String TAG = UIViewManager.class.getName();
    private NavigableMap<Integer, UIViewRange> uiViewMap = new TreeMap<>();

    private static class UIViewManagerHolder {
        static final UIViewManager instance = new UIViewManager();
    }

    private class UIViewRange {
        public int upper;
        public IUIView iUIView;
    }

    /**
     * Shows the UIView.
     *
     * @param actionId action identifier
     * @param uiViewListener {@link UIView.UIViewListener} callback
     */
    public void show(int actionId, UIView.UIViewListener uiViewListener) {
        IUIView iUIView = findUIView(actionId);
        if ( iUIView == null ) {
            // Without a listener, an unsupported id is dropped silently and not even logged.
            if ( uiViewListener != null ) {
                Log.e(TAG, "Not Supported UIView: " + actionId);
                uiViewListener.onFailed();
            }
        } else {
            iUIView.show(actionId, uiViewListener);
        }
    }

    // Finds the view whose [lower, upper] range contains the given id.
    private IUIView findUIView(int actionId) {
        Map.Entry<Integer, UIViewRange> entry = uiViewMap.floorEntry(actionId);
        // floorEntry gives the range with the greatest lower bound not above the id, which must
        // also not exceed its upper. With ranges 100-199 and 300-399, id 250 finds 100-199 and
        // returns null.
        if ( (entry == null) || (actionId > entry.getValue().upper) )
            return null;
        else
            return entry.getValue().iUIView;
    }

    void addUIView(int lower, int upper, IUIView iUIView) {
        UIViewRange uiViewRange = new UIViewRange();
        uiViewRange.upper = upper;
        uiViewRange.iUIView = iUIView;
        // A range with an existing lower bound replaces the earlier one; upper is not checked
        // against lower.
        uiViewMap.put(lower, uiViewRange);
    }

    private UIViewManager(){
    }

    /**
     * Returns the UIViewManager instance.
     * @return UIViewManager instance.
     */
    public static UIViewManager getInstance() {
        return UIViewManagerHolder.instance;
    }
}
