package com.zalvovan.uiview.tos;

import com.zalvovan.uiview.CommonWebViewConfiguration;

/**
 * View settings of the buy-limit page (BuyLimitDialog): those of the common web view, with its defaults.
 */
public class BuyLimitViewConfiguration extends CommonWebViewConfiguration {
    public static class Builder extends CommonWebViewConfiguration.Builder {
        @Override
        public BuyLimitViewConfiguration build() {
            return new BuyLimitViewConfiguration(this);
        }
    }

    BuyLimitViewConfiguration(Builder builder) {
        super(builder);
    }
}
