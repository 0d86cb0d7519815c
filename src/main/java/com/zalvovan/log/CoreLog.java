/*
 * Supplies a Logger tagged with a "Core" context whose default context map is rebuilt from
 * session, configuration and device values on each call. makeDefaultContext renames the configured
 * zone, maps the market name to a short code through a static table, and adds a market entry only
 * when a code was found.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoreLog extends Logger {

    /**
     * Lookup is exact and case-sensitive, so a market not listed here yields no market entry; the
     * field is public, static and not final.
     */
    public static HashMap<String, String> marketMap = new HashMap<String, String>() {{
        put("googleplay", "GGL");
        put("kakaomarket", "KKM");
        put("kakaoshop", "KKS");
        put("onestore", "TST");
        put("alipay", "ALP");
        put("weixin", "LTC");
        put("qq", "QQ");
        put("baidu", "BID");
        put("huawei", "LHW");
        put("lenovo", "LLV");
    }};

    private CoreLog(@Nullable String id, @NotNull LogContext context) {
        super(id, context);
    }

    private CoreLog(@NotNull LogContext context) {
        super(context);
    }

    public CoreLog() {
        super(new LogContext("Core", "4.7.1.2"));
    }

    @Override
    public @Nullable HashMap<String, Object> makeDefaultContext() {
        String zone = Configuration.getZone();
        // "dev" becomes "cp-dev" and "real" becomes "prod", ignoring case; any other zone,
        // including null, passes through unchanged.
        if ("dev".equalsIgnoreCase(zone)) {
            zone = "cp-dev";
        } else if ("real".equalsIgnoreCase(zone)) {
            zone = "prod";
        }

        String mk = "";
        String market = Configuration.getMarket();
        // For example "onestore" gives "TST", while "OneStore" leaves mk as "" because containsKey
        // is case-sensitive.
        if (market != null && market.length() > 0 && marketMap.containsKey(market)) {
            mk = marketMap.get(market);
        }

        // These copies are needed because the anonymous map initializer can capture only
        // effectively final locals, and zone and mk are reassigned above.
        final String finalZone = zone;
        final String finalMk = mk;

        return new HashMap<String, Object>() {{
            put(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID());
            put(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld());
            put(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion());
            put(LogConst.contextKey("zone"), finalZone);
            put(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage());
            put(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode());
            put(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode());
            put(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode());
            put(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()));
            // When the market is null, empty or unmapped, the key is left out rather than stored
            // as an empty string.
            if (finalMk != null && finalMk.length() > 0) {
                put(LogConst.contextKey("market"), finalMk);
            }
        }};
    }

}
