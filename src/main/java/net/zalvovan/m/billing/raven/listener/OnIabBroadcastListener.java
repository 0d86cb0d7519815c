package net.zalvovan.m.billing.raven.listener;

/** Listener of the market's promotion broadcast; kept for the deprecated register calls, which ignore it. */
public interface OnIabBroadcastListener {
}
