/*
 * Maintains one shared JSON object of common log fields (identity, device, locale, network and
 * session values, plus entries from LogExtensionCache) and keeps it current as the session and app
 * lifecycle change. getCommonLogJSONCopy hands out copies of it with per-entry time and key fields
 * added. Most lifecycle and cache callbacks queue a task on LogThread that compares stored values
 * with fresh ones and, on any change, notifies the listener on the main thread and calls
 * updateLogContext. That path forces both log states to STATE_ORIGIN, issues new context keys for
 * whichever logs the diet flags select, and sends the contexts through LogContextSender; a state
 * moves to STATE_DIET only when a success callback's key still matches the newest key. After
 * session creation the class also sends a full device snapshot once, then changeable device data
 * on a repeating timer, while onStop and onResume track time in background to rotate the session
 * id.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.Configuration;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.logger.Logger;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a session plugin (the IRequest callbacks) and as a LogExtensionCache listener, so
 * both sources feed the same commonLogJSON; the private constructor leaves getInstance as the only
 * way to obtain it.
 */
public class CommonLogManager implements IRequest, LogExtensionCache.CacheEventListener
{
    private static final String TAG = CommonLogManager.class.getSimpleName();
    /**
     * The shared set of common log fields. The constructor writes it directly on the calling
     * thread; later writes happen inside tasks queued on LogThread, and readers go through
     * getCommonLog, which serialises it.
     */
    private JSONObject commonLogJSON;
    /**
     * Receives onUpdated on the main thread when a queued task changes a field; it is null until
     * set, and notifications delivered before then are dropped.
     */
    private CommonLog.CommonLogEventListener commonLogEventListener;
    private static final String VERSION = "1.2.1.4102.1";

    /**
     * Set by onStop when the app is judged to be in the background and cleared by the next
     * onResume task; together with changedBackgroundTime it decides whether the session id is
     * rotated.
     */
    private boolean isBackGround = false;
    /**
     * Epoch seconds (milliseconds divided by 1000) at which onStop last marked the app as
     * backgrounded; only meaningful while isBackGround is true.
     */
    private long changedBackgroundTime;
    /**
     * Session identifier written to I_NMSessionID: created in the constructor and replaced only by
     * onResume after a long enough background period.
     */
    private String sessionId;
    /**
     * Key of the most recently sent game log context; empty until sendLogContextKey first
     * generates one. Success callbacks are compared with it so that only the newest key can switch
     * the game log to STATE_DIET.
     */
    private String gameLogContextKey;
    /**
     * Same role as gameLogContextKey for the platform log context, generated and checked
     * independently of it.
     */
    private String platformLogContextKey;

    /**
     * Runs once, through CommonLogHolder, and fills commonLogJSON synchronously on whichever
     * thread first calls getInstance. Fields that need the application context get empty strings
     * when it is not yet available; onCreatedSession writes all ten of them again later.
     */
    private CommonLogManager()
    {
        Log.i(TAG, "[Plug-in Version] Log : " + VERSION);

        commonLogJSON = new JSONObject();

        Context context = ActivityManager.getInstance().getApplicationContext();

        // UUID text is 36 characters; removing the four dashes leaves 32 hexadecimal digits,
        // upper-cased with an English locale so the result does not depend on the device language.
        sessionId = UUID.randomUUID().toString().replace( "-", "" ).toUpperCase( Locale.ENGLISH );
        gameLogContextKey = "";
        platformLogContextKey = "";

        // Without an application context none of the device or session lookups below can run, so
        // the same ten keys are created with empty values instead.
        if(context == null)
        {
            try
            {
                commonLogJSON.put("I_CountryCD", "");
                commonLogJSON.put("I_PID", "");
                commonLogJSON.put("I_TID", "");
                commonLogJSON.put("I_GameVersion", "");
                commonLogJSON.put("I_UDID", "");
                commonLogJSON.put("I_PlatformADID", "");
                commonLogJSON.put("I_City", "");
                commonLogJSON.put("I_World", "");
                commonLogJSON.put("I_Region", "");
                commonLogJSON.put("I_JoinedCountryCode", "");
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
        else
        { // application context
            // Each field gets its own try block so a JSONException on one key does not stop the
            // remaining fields from being recorded; the same pattern repeats for every field
            // below.
            try
            {
                commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_UDID", getAndroidID(context));
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_City", getCity());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_World", getWorld());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_Region", getRegion());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            try
            {
                commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }

        try
        {
            // From here on the fields do not depend on the context and are written in both
            // branches. I_ChannelType starts at "100", the same value getChannelTypeData produces
            // when no channel is connected.
            commonLogJSON.put("I_OS", "1");
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_ChannelType", "100"); // none value 100
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            // I_ConnectIP and I_NMMobileIP both come from getClientIP, so they hold the same
            // address, or an empty string before the session has one.
            commonLogJSON.put("I_ConnectIP", getClientIP());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_GameCode", Configuration.getGameCode());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            // Publishes the id generated above; onResume is the only place that replaces it, and
            // onCreatedSession leaves it untouched.
            commonLogJSON.put("I_NMSessionID", sessionId);
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_NMMobileIP", getClientIP());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            // Manufacturer and model are stored with their first letter upper-cased, e.g. "abc
            // phone" becomes "Abc phone"; a value already starting with a capital is kept as is.
            commonLogJSON.put("I_NMManufacturer", capitalize(Build.MANUFACTURER));
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            commonLogJSON.put("I_NMModel", capitalize(Build.MODEL));
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        // Extension entries are copied after the built-in fields, so an extension key with the
        // same name as a built-in one (say I_World) overwrites it; null values are skipped rather
        // than written.
        Set<String> keys = LogExtensionCache.getInstance().keySet();
        for(String key : keys)
        {
            String value = LogExtensionCache.getInstance().get(key);

            if(value != null)
            {
                try
                {
                    commonLogJSON.put(key, value);
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
        }

        // The configured market is added only when it is non-empty and no extension entry already
        // supplied I_NMMarket, so an extension value takes precedence over the configuration.
        String market = Configuration.getMarket();
        if (!TextUtils.isEmpty(market)) {
            if (!commonLogJSON.has("I_NMMarket")) {
                try {
                    commonLogJSON.put("I_NMMarket", market);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces any previous listener; the reference is read later on the main thread, at the
     * moment each update notification is delivered, not when the update is queued.
     */
    public void setCommonLogEventListener(CommonLog.CommonLogEventListener commonLogEventListener)
    {
        this.commonLogEventListener = commonLogEventListener;
    }

    /**
     * Reads the current fields asynchronously: the snapshot is taken inside a task on LogThread
     * and then handed to the listener on the main thread, so the caller never blocks.
     */
    public void getElements(final CommonLog.ElementListener elementListener)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                String elements = getCommonLog();

                // An empty serialisation is replaced with "{}" so the listener receives text that
                // parses as a JSON object.
                if(TextUtils.isEmpty(elements))
                {
                    elements = "{}";
                }

                responseElementsOnMainThread(elementListener, elements);
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /*package*/ synchronized String getCommonLog()
    {
        // Serialising yields an independent snapshot string; callers that need an object re-parse
        // it, as getCommonLogJSONCopy and the context builders do, so none of them shares the live
        // commonLogJSON.
        return commonLogJSON.toString();
    }

    /**
     * Builds the base object for one log entry: a deep copy of the common fields plus fields that
     * differ per entry. It never returns null; if copying or adding fails, the caller gets an
     * empty object rather than a partial one.
     */
    JSONObject getCommonLogJSONCopy()
    {
        JSONObject dataObject = null;

        try
        {
            // Pattern yyyy-MM-dd HH:mm:ss:SSS in the US locale keeps the digits ASCII;
            // milliseconds follow a colon, not a dot.
            String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US)).format(Calendar.getInstance().getTime());
            // A fresh 32-digit lower-case hex key per call gives each log entry its own I_LogKey.
            String logKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

            // Re-parsing the serialised string yields a separate object, so the per-entry fields
            // added below never leak into commonLogJSON.
            dataObject = new JSONObject( getCommonLog() );

            dataObject.put("I_Now", now);

            // One timestamp read feeds both I_NMTimestamp and I_NMEventTime, so the two are equal
            // within a single entry.
            long timestamp = Utils.getCurrentTimeMillis();
            dataObject.put("I_NMTimestamp", timestamp);
            dataObject.put("I_LogKey", logKey);
            dataObject.put("I_NMEventTime", timestamp);
        }
        catch ( JSONException e)
        {
            e.printStackTrace();

            dataObject = new JSONObject();
        }

        return dataObject;
    }

    /**
     * Posts onUpdated to the main looper. Tasks that detect a field change call this before
     * updateLogContext, so the listener hears of the change without waiting for the context send.
     */
    private void responseUpdateEventOnMainThread()
    {
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check happens when the post runs, so a listener set or cleared in
                // between is honoured.
                if(commonLogEventListener != null)
                {
                    commonLogEventListener.onUpdated();
                }
            }
        });
    }

    /**
     * Delivers getElements results on the main thread; a null elementListener simply discards the
     * result.
     */
    private void responseElementsOnMainThread(final CommonLog.ElementListener elementListener, final String elements)
    {
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(elementListener != null)
                {
                    elementListener.onGetElements(elements);
                }
            }
        });
    }

    /// IRequest Implementation
    @Override
    public synchronized void onCreatedSession()
    {
        // The Log kit starts with the session: failed log batches are resent from now on.
        LogManager.getInstance().startReprocessLog();

        // The refresh runs on LogThread. It rewrites identity, device and session fields
        // unconditionally rather than comparing them, and raises no update event or context send.
        // I_NMSessionID, I_NMManufacturer and I_NMModel are not rewritten here.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Read when the task runs rather than when onCreatedSession was called, and
                // captured by the timer callbacks below, which test it before every device data
                // send.
                Context context = ActivityManager.getInstance().getApplicationContext();

                try
                {
                    commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_OS", "1");
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_ChannelType", "100"); // none value 100
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_ConnectIP", getClientIP());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_Region", getRegion());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_UDID", getAndroidID(context));
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_World", getWorld());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_City", getCity());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_GameCode", Configuration.getGameCode());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                try
                {
                    commonLogJSON.put("I_NMMobileIP", getClientIP());
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                // Extension entries are re-applied after the built-in fields, so they keep
                // overriding same-named built-ins, as in the constructor.
                Set<String> keys = LogExtensionCache.getInstance().keySet();
                for(String key : keys)
                {
                    String value = LogExtensionCache.getInstance().get(key);
                    if(value != null)
                    {
                        try
                        {
                            commonLogJSON.put(key, value);
                        }
                        catch( JSONException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Registering makes this instance receive the cache's per-field change callbacks
                // from now on, instead of relying on this bulk copy.
                LogExtensionCache.getInstance().registerListener(CommonLogManager.this);

                // The full device snapshot (static settings plus changeable values) is sent once
                // per session creation with the arguments 7 and 1; the periodic sends below use 7
                // and 2 with only the changeable subset.
                if(context != null) // platform log
                {
                    LogImpl.getInstance().sendPlatformLog(7, 1, getDeviceData(context));
                }

                Handler handler = new Handler(Looper.getMainLooper());

                // Read once here; the same interval in seconds sets both the initial delay and the
                // tick period.
                final long deviceDataTimeInterval = getDeviceDataTimeInterval();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside the main-looper runnable, so its ticks are handled on the
                        // main thread. A CountDownTimer calls onTick right after start, so the
                        // first periodic send coincides with the end of the delay: with interval
                        // 300 the sends land at about 300 s, 600 s, 900 s and so on after session
                        // creation.
                        new CountDownTimer(Long.MAX_VALUE, deviceDataTimeInterval * 1000L)
                        {
                            @Override
                            public void onTick(long l) {
                                if(context != null)
                                {
                                    LogImpl.getInstance().sendPlatformLog(7, 2, getChangeableDeviceData(context));
                                }
                            }

                            // restart so the device data keeps being sent periodically
                            @Override
                            public void onFinish() {
                                start();
                            }
                        }.start();
                    }
                }, deviceDataTimeInterval * 1000L);
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Queues a task that moves the logs out of STATE_INIT and reconciles the player id and channel
     * type; then, on the caller's thread, checks whether this module version is running for the
     * first time and starts the diagnostic logger.
     */
    @Override
    public synchronized void onInitializedSession()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                // With the session initialised the constants are known: both logs leave
                // STATE_INIT, and their log contexts are registered once.
                boolean leftInitState = LogManager.getInstance().getGameLogState() == LogManager.STATE_INIT;
                // The test reads the game log state; when it is STATE_INIT both states are set to
                // STATE_ORIGIN, which is what lets updateLogContext get past its STATE_INIT guard.
                if(leftInitState)
                {
                    LogManager.getInstance().changeGameLogState(LogManager.STATE_ORIGIN);
                    LogManager.getInstance().changePlatformLogState(LogManager.STATE_ORIGIN);
                }

                try
                {
                    // optString with an empty default treats a missing I_PID as "", so a player id
                    // that appears for the first time counts as a change.
                    String pid = commonLogJSON.optString("I_PID", "");
                    String currentPid = SessionImpl.getInstance().getPlayerID();

                    if( !pid.equals(currentPid) )
                    {
                        commonLogJSON.put("I_PID", currentPid);
                        isUpdated = true;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // Whatever channel type was stored, initialisation resets it to "100";
                    // onUpdatedSession later computes the real value from the connected channels.
                    String channelType = commonLogJSON.optString("I_ChannelType", "100");

                    if(!channelType.equals("100"))
                    {
                        commonLogJSON.put("I_ChannelType", "100");
                        isUpdated = true;
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                // A field change always triggers a notification and a context send. With no
                // change, leaving STATE_INIT still forces one send, so the first context keys are
                // issued even when the player id and channel type were already current.
                if(isUpdated)
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
                else if(leftInitState)
                {
                    updateLogContext();
                }
            }
        };

        // Everything after this line runs on the calling thread, independently of the queued task.
        LogThread.getInstance().put(runnable);

        /// Common Version Log
        Context context = ActivityManager.getInstance().getApplicationContext();

        // isNewVersion stores the current version as a side effect, so the version log is sent
        // once after each install or module upgrade, not on every session initialisation.
        if(isNewVersion(context))
        {
            String versionName = "Log";
            String gameCode = ConfigurationImpl.getInstance().getGameCode();

            CommonVersionLog.sendNewVersion(versionName, VERSION, gameCode);
        }

        // Called on every initialisation; it returns early unless the session supplies both
        // diagnostic settings.
        startMonitoringLogger(context);
    }

    /**
     * The diagnostic logger writes and uploads its files once the constants give its upload URL
     * and key ("monitoringLogUrl", "monitoringLogAuth"); without them it logs to the console only.
     */
    private void startMonitoringLogger(Context context)
    {
        // Both values come through the session's URL lookup by key; an empty or missing value for
        // either, or no context, leaves the diagnostic logger untouched.
        String url = SessionImpl.getInstance().getUrl("monitoringLogUrl");
        String authenticate = SessionImpl.getInstance().getUrl("monitoringLogAuth");

        if(context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(authenticate))
        {
            return;
        }

        try
        {
            // new URL is evaluated before Logger.init is entered, so a malformed string skips
            // initialisation, authentication and enabling alike.
            Logger.init(context, new URL(url));
            Logger.setAuthenticateValue(authenticate);
            Logger.getConfig().setEnable(true);
        }
        catch( MalformedURLException e )
        {
            e.printStackTrace();
        }
    }

    /*package*/ boolean isNewVersion(Context context)
    {
        boolean isNew = false;

        // Compares the stored version token with VERSION and stores VERSION when they differ, so
        // only the first call after a change returns true; a second call in the same run returns
        // false.
        String token = LogDataManager.getVersion(context);

        if( !token.equals(VERSION))
        {
            isNew = true;
            LogDataManager.setVersion(context, VERSION);
        }

        return isNew;
    }

    /**
     * Initialisation-on-demand holder: the JVM creates the instance once, thread-safely, the first
     * time getInstance touches this class, without explicit locking.
     */
    private static class CommonLogHolder
    {
        final static CommonLogManager instance = new CommonLogManager();
    }

    public static CommonLogManager getInstance()
    {
        return CommonLogHolder.instance;
    }

    /**
     * Collects values that drift while the app runs (battery, memory, free storage, process CPU
     * time) into a map for the platform log. Keys guarded by API level are simply absent on older
     * devices, so receivers cannot expect a fixed key set.
     */
    public Map<String, Object> getChangeableDeviceData(Context context)
    {
        Map<String, Object> data = new HashMap<>();
        // BatteryManager properties need API 21; isCharging needs API 23 and the status property
        // API 26, which is why the checks nest from widest to narrowest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BatteryManager bm = (BatteryManager) context.getSystemService( Context.BATTERY_SERVICE);

            if (bm != null)
            {
                int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                int chargeCounter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                int currentAverage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                int currentNow = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                long energyCounter = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);

                data.put("batteryPropertyCapacity", capacity);
                data.put("batteryPropertyChargeCounter", chargeCounter);
                data.put("batteryPropertyCurrentAverage", currentAverage);
                data.put("batteryPropertyCurrentNow", currentNow);
                data.put("batteryPropertyEnergyCounter", energyCounter);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    int isCharging = bm.isCharging() ? 1 : 0;
                    data.put("isCharging", isCharging);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    data.put("batteryPropertyStatus", status);
                }
            }
        }

        // Memory figures are bytes from the system's MemoryInfo; lowMemory is stored as 1 or 0 so
        // every flag in the map uses the same integer encoding.
        android.app.ActivityManager actManager = (android.app.ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE);
        if( actManager != null )
        {
            android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo ();
            actManager.getMemoryInfo(memInfo);

            long availMem = memInfo.availMem;
            long threshold =  memInfo.threshold;
            int isLowMemory = memInfo.lowMemory ? 1 : 0;

            data.put("availMem", availMem);
            data.put("threshold", threshold);
            data.put("lowMemory", isLowMemory);

            // totalMem exists only from API 16, so older devices report just the available memory
            // and the threshold.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                long totalMem = memInfo.totalMem;
                data.put("totalMem", totalMem);
            }
        }

        long availableInternalMemorySize = getInternalMemorySize();
        long totalInternalMemorySize = getTotalInternalMemorySize();
        // elapsedCpuTime is this process's CPU time in milliseconds, a growing counter; the
        // difference between two periodic sends gives CPU use over that interval.
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();

        data.put("availableInternalMemorySize", availableInternalMemorySize);
        data.put("totalInternalMemorySize", totalInternalMemorySize);
        data.put("elapsedCpuTime", elapsedCpuTime);

        return data;
    }

    /**
     * Builds the one-off device snapshot sent at session creation: package install times, display
     * metrics, system settings, stream volumes, power and notification state, with the changeable
     * values merged in at the end. A missing system service leaves its keys out, while settings
     * reads fall back to -1.
     */
    public Map<String, Object> getDeviceData(Context context)
    {
        Map<String, Object> data = new HashMap<>();

        String packageName = context.getPackageName();
        data.put("packageName", packageName);

        // Install and update times are epoch milliseconds from PackageInfo; if the package lookup
        // fails, those two keys are left out and the rest of the snapshot is still built.
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;

            data.put("firstInstallTime", firstInstallTime);
            data.put("lastUpdateTime", lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Pixel size, density bucket, physical dpi and scale factor of the default display;
        // densityDpi is widened to long alongside the pixel counts.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            long widthPixels = metrics.widthPixels;
            long heightPixels = metrics.heightPixels;
            long densityDpi = metrics.densityDpi;
            float xdpi = metrics.xdpi;
            float ydpi = metrics.ydpi;
            float density = metrics.density;

            data.put("widthPixels", widthPixels);
            data.put("heightPixels", heightPixels);

            data.put("densityDpi", densityDpi);
            data.put("xdpi", xdpi);
            data.put("ydpi", ydpi);
            data.put("density", density);
        }

        // From API 17 these settings live in Settings.Global; older releases read them from
        // Settings.System or Settings.Secure. Both branches write identical map keys, and -1 marks
        // a setting that could not be read, so receivers see one schema on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            int isAutoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
            int isAutoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
            int isAirplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
            int isBluetoothEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, -1);
            int isADBEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
            int isDataRoamingEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, -1);
            int isWifiEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, -1);
            int isDevelopSettingEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1);
            int wifiSleepPolicy = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, -1);
            int wifiMaxDhcpRetryCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_MAX_DHCP_RETRY_COUNT, -1);

            data.put("autoTime", isAutoTime);
            data.put("autoTimeZone", isAutoTimeZone);
            data.put("airplaneModeOn", isAirplaneMode);
            data.put("bluetoothOn", isBluetoothEnabled);
            data.put("adbEnabled", isADBEnabled);
            data.put("dataRoaming", isDataRoamingEnabled);
            data.put("wifiOn", isWifiEnabled);
            data.put("developmentSettingEnabled", isDevelopSettingEnabled);
            data.put("wifiSleepPolicy", wifiSleepPolicy);
            data.put("wifiMaxDhcpRetryCount", wifiMaxDhcpRetryCount);
        }
        else
        {
            int isAutoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, -1 );
            int isAutoTimeZone = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, -1 );
            int isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1 );
            int isBluetoothEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, -1 );
            int isADBEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.ADB_ENABLED, -1 );
            int isDataRoamingEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.DATA_ROAMING, -1 );
            int isWifiEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_ON, -1 );
            int isDevelopSettingEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, -1 );
            int wifiSleepPolicy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1 );
            // This older setting is looked up by its raw name rather than through a constant.
            int wifiMaxDhcpRetryCount = Settings.Secure.getInt(context.getContentResolver(), "wifi_max_dhcp_retry_count", -1 );

            data.put("autoTime", isAutoTime);
            data.put("autoTimeZone", isAutoTimeZone);
            data.put("airplaneModeOn", isAirplaneMode);
            data.put("bluetoothOn", isBluetoothEnabled);
            data.put("adbEnabled", isADBEnabled);
            data.put("dataRoaming", isDataRoamingEnabled);
            data.put("wifiOn", isWifiEnabled);
            data.put("developmentSettingEnabled", isDevelopSettingEnabled);
            data.put("wifiSleepPolicy", wifiSleepPolicy);
            data.put("wifiMaxDhcpRetryCount", wifiMaxDhcpRetryCount);
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            int musicStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int ringStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int notificationStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int voiceCallStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int systemStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int alarmStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int dtmfStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);

            data.put("streamMusic", musicStreamVolume);
            data.put("streamRing", ringStreamVolume);
            data.put("streamNotification", notificationStreamVolume);
            data.put("streamVoiceCall", voiceCallStreamVolume);
            data.put("streamSystem", systemStreamVolume);
            data.put("streamAlarm", alarmStreamVolume);
            data.put("streamDtmf", dtmfStreamVolume);
        }

        // These per-user settings are read from Settings.System on every version; -1 (a float for
        // fontScale, an int elsewhere) marks an entry that could not be read.
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, -1);
        int screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        int userRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.USER_ROTATION, -1);
        int textAutoCaps = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, -1);
        int textAutoPunctuate = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, -1);
        int textAutoReplace = Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, -1);

        data.put("fontScale", fontScale);
        data.put("screenBrightness", screenBrightness);
        data.put("userRotation", userRotation);
        data.put("textAutoCaps", textAutoCaps);
        data.put("textAutoPunctuate", textAutoPunctuate);
        data.put("textAutoReplace", textAutoReplace);

        // isInteractive needs API 20, power-save mode API 21, and idle mode plus the
        // battery-optimisation exemption API 23; each flag is stored as 1 or 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
            {
                int isInteractive = powerManager.isInteractive() ? 1 : 0;
                data.put("isInteractive", isInteractive);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    int isPowerSaveMode = powerManager.isPowerSaveMode() ? 1 : 0;
                    data.put("isPowerSaveMode", isPowerSaveMode);
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    int isDeviceIdleMode = powerManager.isDeviceIdleMode() ? 1 : 0;
                    int isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName) ? 1 : 0;

                    data.put("isDeviceIdleMode", isDeviceIdleMode);
                    data.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations);
                }
            }
        }


        // Notification permission state as 1 or 0, taken from the compat library so one call
        // covers every API level.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if(notificationManagerCompat != null)
        {
            boolean isEnable = notificationManagerCompat.areNotificationsEnabled();

            int iIsEnable = isEnable ? 1 : 0;

            data.put("areNotificationsEnabled", iIsEnable);
        }

        // The two methods use disjoint keys, so the merge only adds entries and never overwrites a
        // value collected above.
        data.putAll(getChangeableDeviceData(context));

        return data;
    }

    /**
     * Total size of the data partition in bytes: block count times block size.
     */
    private long getTotalInternalMemorySize()
    {
        File path = Environment.getDataDirectory();

        StatFs stat = new StatFs(path.getPath());

        // Both factors are widened to long before multiplying, so large partitions cannot overflow
        // int: 4096-byte blocks × 30,000,000 blocks = 122,880,000,000 bytes, far beyond the int
        // range.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
    }

    /**
     * Space available to apps on the data partition: available blocks (those usable by apps,
     * excluding reserved ones) times block size, again computed in long.
     */
    private long getInternalMemorySize()
    {
        File path = Environment.getDataDirectory();

        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    /**
     * Reconciles, on LogThread, only the fields tied to the session change that the action code
     * reports: 1 and 2 refresh I_World; 3 and 4 refresh region, joined country, channel type and
     * player id; 5 refreshes channel type; any other code does nothing.
     */
    @Override
    public synchronized void onUpdatedSession(final int actionCode)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                // All cases share one isUpdated flag, so several changed fields in one action
                // produce a single notification and a single context send.
                switch (actionCode)
                {
                    case 1:
                    case 2:
                    {
                        try
                        {
                            String world = commonLogJSON.optString("I_World", "");
                            String currentWorld = getWorld();

                            if (!world.equals(currentWorld))
                            {
                                // Only a differing world is written, so repeated action codes that
                                // carry the same world raise no event.
                                commonLogJSON.put("I_World", currentWorld);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case 3:
                    case 4:
                    {
                        try
                        {
                            String region = commonLogJSON.optString("I_Region", "");
                            String currentRegion = getRegion();

                            if (!region.equals(currentRegion))
                            {
                                commonLogJSON.put("I_Region", currentRegion);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String joinedCountryCode = commonLogJSON.optString("I_JoinedCountryCode", "");
                            String currentJoinedCountryCode = getJoinedCountryCode();

                            if (!joinedCountryCode.equals(currentJoinedCountryCode))
                            {
                                commonLogJSON.put("I_JoinedCountryCode", currentJoinedCountryCode);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String channelType = commonLogJSON.optString("I_ChannelType", "100");
                            // getChannelTypeData rebuilds the value from the channels connected
                            // now, so connecting or disconnecting a channel changes the string,
                            // e.g. from "100" to a comma-separated list of codes.
                            String currentChannelType = getChannelTypeData();

                            if (!channelType.equals(currentChannelType))
                            {
                                commonLogJSON.put("I_ChannelType", currentChannelType);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String pid = commonLogJSON.optString("I_PID", "");
                            String playerId = SessionImpl.getInstance().getPlayerID();

                            if (!pid.equals(playerId))
                            {
                                commonLogJSON.put("I_PID", playerId);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case 5:
                    {
                        try
                        {
                            String channelType = commonLogJSON.optString("I_ChannelType", "100");
                            String currentChannelType = getChannelTypeData();

                            if (!channelType.equals(currentChannelType))
                            {
                                commonLogJSON.put("I_ChannelType", currentChannelType);
                                isUpdated = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // only update view when updated
                if (isUpdated)
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Queued on LogThread: refreshes the time zone and, after a long enough background period,
     * issues a new session id; either change notifies the listener and resends the log contexts.
     */
    @Override
    public synchronized void onResume()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                try
                {
                    // The device may have changed time zone while paused; comparing with the
                    // stored string avoids a context resend when it did not.
                    String timeZone = commonLogJSON.optString("I_TimeZone", "");
                    String currentTimeZone = Utils.getTimeZoneOnLog();

                    if( !timeZone.equals(currentTimeZone) )
                    {
                        commonLogJSON.put("I_TimeZone", currentTimeZone);
                        isUpdated = true;
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                // The background flag is cleared on every resume, so a single trip to background
                // can rotate the session id at most once. It is only ever set by onStop when
                // the app is no longer in the foreground.
                if(isBackGround)
                {
                    isBackGround = false;
                    // Both times are epoch seconds. With the default 1800 s timeout, backgrounded
                    // at 10,000 and resumed at 11,801 gives 1801 > 1800, so a new id is issued;
                    // resumed at 11,800 gives exactly 1800, which is not greater, so the old id
                    // stays.
                    if((System.currentTimeMillis()/1000) - changedBackgroundTime > getSessionIdTimeout())
                    {
                        // New ids follow the constructor's format: 32 upper-case hex digits.
                        sessionId = UUID.randomUUID().toString().replace( "-", "" ).toUpperCase(Locale.ENGLISH);

                        try
                        {
                            commonLogJSON.put("I_NMSessionID", sessionId);
                            isUpdated = true;
                        }
                        catch( JSONException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // only update view when updated
                if( isUpdated )
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Nothing happens on pause; background detection is done in onStop.
     */
    @Override
    public void onPause()
    {

    }

    /**
     * Runs on the caller's thread, not LogThread, and only records when the app went to
     * background; onResume decides later whether that period was long enough to rotate the session
     * id.
     */
    @Override
    public void onStop()
    {
        Context context = ActivityManager.getInstance().getApplicationContext();
        android.app.ActivityManager actManager = (android.app.ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningTaskInfo> taskInfo;

        // From Android 5.0 getRunningTasks returns only this app's own tasks, so the process
        // importance is checked first.
        android.app.ActivityManager.RunningAppProcessInfo processInfo = new android.app.ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance; anything other than
        // IMPORTANCE_FOREGROUND marks the app as backgrounded at once and skips the task check
        // below.
        android.app.ActivityManager.getMyMemoryState(processInfo);
        if (processInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        {
            isBackGround = true;
            changedBackgroundTime = System.currentTimeMillis() / 1000L;
            return;
        }

        // The process is still foreground-important here, so the top running task decides: if its
        // top activity belongs to another package, this app is treated as backgrounded.
        taskInfo = actManager.getRunningTasks(1);

        // With no task information the stop is ignored, leaving isBackGround unchanged.
        if(taskInfo == null || taskInfo.size() == 0)
        {
            com.zalvovan.Log.d(TAG, "onStop. taskInfo is null or empty");
            return;
        }

        // another app came to the front, so remember when this app went to background
        if (!taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()))
        {
            isBackGround = true;
            changedBackgroundTime = System.currentTimeMillis() / 1000L;
        }
    }

    /**
     * Destroy tears nothing down in this class; listeners and the device data timer are left as
     * they are.
     */
    @Override
    public void onDestroy()
    {

    }

    /**
     * Permission results do not affect any common log field.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {

    }

    /**
     * Activity results do not affect any common log field.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {

    }

    /**
     * A configuration change can carry a new locale, so the stored I_LanguageCD is compared with
     * the current default locale on LogThread; the config argument itself is not read.
     */
    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration config)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                try
                {
                    String languageCode = commonLogJSON.optString("I_LanguageCD", "");
                    // Locale.toString gives forms such as "en_US", the same format the constructor
                    // stored, so an unchanged locale compares equal.
                    String currentLanguageCode = Locale.getDefault().toString();

                    if( !languageCode.equals(currentLanguageCode) )
                    {
                        commonLogJSON.put("I_LanguageCD", currentLanguageCode);
                        isUpdated = true;
                    }

                }catch( JSONException e )
                {
                    e.printStackTrace();
                }

                if( isUpdated )
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Mirrors a removal from LogExtensionCache by dropping the key from commonLogJSON on
     * LogThread. Because extension keys can shadow built-ins, removing one such as I_World leaves
     * that field absent until something writes it again.
     */
    @Override
    public synchronized void notifyElementRemoved( Map<String, Object> data, final String field )
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                // Removing a key that is not present changes nothing and raises no notification.
                if( commonLogJSON.has(field) )
                {
                    commonLogJSON.remove(field);
                    isUpdated = true;
                }

                if( isUpdated )
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Applies a cache put to commonLogJSON on LogThread. The value is read from the data map when
     * the task runs, so it is whatever the map holds at that time, not at notification time.
     */
    @Override
    public synchronized void notifyElementPut( final Map<String, Object> data, final String field )
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                try
                {
                    String log = "";

                    // An existing key is rewritten only when the text differs; getString returns
                    // the stored value as text, so the comparison is always between strings.
                    if ( commonLogJSON.has ( field ) )
                    {
                        log = commonLogJSON.getString(field);
                        // The new value is cast to String, so the cache map is expected to hold
                        // strings for these fields.
                        String newLog = (String)data.get(field);

                        if ( !log.equals(newLog) )
                        {
                            commonLogJSON.put( field, newLog );
                            isUpdated = true;
                        }
                    }
                    else
                    {
                        // A key not yet present always counts as an update, so the first put of a
                        // field triggers a notification and a context send even if its value is
                        // empty.
                        String newLog = (String)data.get(field);

                        commonLogJSON.put( field, newLog );
                        isUpdated = true;
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                if( isUpdated )
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Same reconciliation as notifyElementPut: an update for a key missing from commonLogJSON adds
     * it, and an update to an equal value changes nothing.
     */
    @Override
    public synchronized void notifyElementUpdated( final Map<String, Object> data, final String field )
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean isUpdated = false;

                try
                {
                    String log = "";

                    if ( commonLogJSON.has ( field ) )
                    {
                        log = commonLogJSON.getString(field);
                        String newLog = (String)data.get(field);

                        if ( !log.equals(newLog) )
                        {
                            commonLogJSON.put( field, newLog );
                            isUpdated = true;
                        }
                    }
                    else
                    {
                        String newLog = (String)data.get(field);

                        commonLogJSON.put( field, newLog );
                        isUpdated = true;
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }

                if( isUpdated )
                {
                    responseUpdateEventOnMainThread();
                    updateLogContext();
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * A null or empty client IP becomes "", so the key is written with a string; on Android a null
     * put would remove the key instead.
     */
    private String getClientIP()
    {
        String ip = SessionImpl.getInstance().getClientIP();

        if(TextUtils.isEmpty( ip ))
        {
            ip = "";
        }

        return ip;
    }

    /**
     * Returns "" for a missing region, which lets onUpdatedSession compare it against optString's
     * "" default without meeting null.
     */
    private String getRegion()
    {
        String region = SessionImpl.getInstance().getRegion();

        if( TextUtils.isEmpty( region ))
        {
            region = "";
        }

        return region;
    }

    /**
     * An empty ANDROID_ID is logged as an error and stored as "" instead.
     */
    private String getAndroidID(Context context)
    {
        String value = Utils.getAndroidID(context);

        if(TextUtils.isEmpty( value ))
        {
            com.zalvovan.Log.e( TAG, "ANDROID_ID is null or empty" );
            value = "";
        }

        return value;
    }

    /**
     * Returns whatever advertising id Utils can give right away ("" if none). When the callback
     * later delivers an id, it queues a task that overwrites I_PlatformADID directly; that write
     * raises no update event and no context resend, so contexts sent before the next other change
     * keep the old value.
     */
    private String getAdvertisingID(Context context)
    {
        String value = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback()
        {
            @Override
            public void onReceived(final String advertisingId)
            {
                synchronized (this)
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // An empty id from the callback is stored as "", matching the
                                // synchronous path.
                                if( TextUtils.isEmpty( advertisingId ) )
                                {
                                    commonLogJSON.put( "I_PlatformADID", "" );
                                }
                                else
                                {
                                    commonLogJSON.put( "I_PlatformADID", advertisingId );
                                }
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    };

                    LogThread.getInstance().put(runnable);
                }
            }
        });

        // An empty synchronous result is stored as "" and may later be replaced by the callback's
        // task.
        if(TextUtils.isEmpty(value))
        {
            value = "";
        }

        return value;
    }

    private String getJoinedCountryCode()
    {
        String value = SessionImpl.getInstance().getJoinedCountryCode();

        if(TextUtils.isEmpty( value ))
        {
            value = "";
        }

        return value;
    }

    /**
     * Same normalisation as the other session getters: null or empty becomes "", matching the ""
     * default used in the update comparisons.
     */
    private String getWorld()
    {
        String value = SessionImpl.getInstance().getWorld();

        if(TextUtils.isEmpty( value ))
        {
            value = "";
        }

        return value;
    }

    private String getCity()
    {
        String value = SessionImpl.getInstance().getCity();

        if(TextUtils.isEmpty( value ))
        {
            value = "";
        }

        return value;
    }

    /**
     * Builds the channel type from every channel key ChannelManager knows: each channel with a
     * stored connected id contributes its code, joined by commas in key order; with none connected
     * the result is "100". Two connected channels with codes A and B give "A,B".
     */
    private String getChannelTypeData()
    {
        StringBuffer buffer = new StringBuffer();

        Context ctx = ActivityManager.getInstance().getApplicationContext();

        boolean isEmpty = true;
        ChannelManager channelManager = ChannelManager.getInstance();

        for(String name : channelManager.getChannelKeys())
        {
            String id = ChannelDataManager.getConnectedChannelID(ctx, name);

            if(!TextUtils.isEmpty(id))
            {
                isEmpty = false;

                // The comma goes before every code except the first, so the list never starts or
                // ends with a separator.
                if(buffer.length() > 0 )
                {
                    buffer.append(",");
                }
                buffer.append(channelManager.getChannel(name).getCode());
            }
        }

        if(isEmpty)
        {
            buffer.append("100");
        }

        return buffer.toString();
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched; null or empty input
     * yields "".
     */
    private String capitalize(String value)
    {
        if(value == null || value.length() == 0 )
        {
            return "";
        }

        char first = value.charAt(0);
        if(Character.isUpperCase(first))
        {
            return value;
        }
        else
        {
            return Character.toUpperCase(first) + value.substring(1);
        }
    }

    /**
     * Entry point for resending log contexts after a field change. It does nothing until both logs
     * are out of STATE_INIT, then passes the configured diet flags on.
     */
    private void updateLogContext()
    {
        // STATE_INIT on either log means it is not yet initialised, so no context key is generated
        // until both have left that state.
        if( LogManager.getInstance().getGameLogState() == LogManager.STATE_INIT || LogManager.getInstance().getPlatformLogState() == LogManager.STATE_INIT )
        {
            com.zalvovan.Log.d( TAG, "cannot update: current state is init state");
            return;
        }

        // The diet flags are read from LogConfiguration on every call, so a configuration change
        // takes effect at the next context send.
        boolean isDietGameLog = LogConfiguration.isDietGameLog();
        boolean isDietPlatformLog = LogConfiguration.isDietPlatformLog();

        sendLogContextKey(isDietGameLog, isDietPlatformLog);
    }

    private void sendLogContextKey(boolean isDietGameLog, boolean isDietPlatformLog)
    {
        // Both states are forced to STATE_ORIGIN before sending. Only a matching success callback
        // moves them to STATE_DIET, so any earlier acknowledgement is treated as outdated.
        if( LogManager.getInstance().getGameLogState() != LogManager.STATE_ORIGIN )
        {
            LogManager.getInstance().changeGameLogState(LogManager.STATE_ORIGIN);
        }

        if( LogManager.getInstance().getPlatformLogState() != LogManager.STATE_ORIGIN )
        {
            LogManager.getInstance().changePlatformLogState(LogManager.STATE_ORIGIN);
        }

        // Both flags set: both contexts are built, and if either is null nothing is sent and
        // neither key changes, leaving both logs in STATE_ORIGIN.
        if(isDietGameLog && isDietPlatformLog)
        {
            JSONObject gameLogContext = getGameLogContext();
            JSONObject platformLogContext = getPlatformLogContext();

            if(gameLogContext == null)
            {
                com.zalvovan.Log.e( TAG, "game log context is null");
                return;
            }

            if( platformLogContext == null)
            {
                com.zalvovan.Log.e( TAG, "platform log context is null");
                return;
            }

            // Example: send 1 issues key k1, a field change triggers send 2 with k2, and then k1's
            // success arrives; since k1 differs from k2 the log stays in STATE_ORIGIN until k2
            // succeeds.
            gameLogContextKey = generateLogContextKey();
            platformLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(gameLogContextKey, platformLogContextKey, gameLogContext, platformLogContext);
        }
        else if(isDietGameLog && !isDietPlatformLog)
        {
            // Game log only: the platform key keeps its previous value and only the game context
            // is sent; the boolean argument is true here and false in the platform-only branch.
            JSONObject gameLogContext = getGameLogContext();

            if(gameLogContext == null)
            {
                com.zalvovan.Log.e( TAG, "game log context is null");
                return;
            }

            gameLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(true, gameLogContextKey, gameLogContext);
        }
        else if(!isDietGameLog && isDietPlatformLog)
        {
            // Platform log only: the game key keeps its previous value and only the platform
            // context is sent.
            JSONObject platformLogContext = getPlatformLogContext();

            if( platformLogContext == null)
            {
                com.zalvovan.Log.e( TAG, "platform log context is null");
                return;
            }

            platformLogContextKey = generateLogContextKey();

            LogContextSender sender = createLogContextSender();
            sender.send(false, platformLogContextKey, platformLogContext);
        }
        else
        {
            // Neither diet flag set: nothing is sent and both logs stay in STATE_ORIGIN.
            com.zalvovan.Log.d( TAG, "game & platform Log is origin Log");
        }
    }

    public String getGameLogContextKey()
    {
        // The latest generated key, which may belong to a send not yet acknowledged; "" before the
        // first send.
        return gameLogContextKey;
    }

    public String getPlatformLogContextKey()
    {
        return platformLogContextKey;
    }

    private JSONObject getGameLogContext()
    {
        // A fresh copy of the common fields, or null if the snapshot cannot be parsed, which makes
        // sendLogContextKey skip the send.
        JSONObject context = null;

        try
        {
            context = new JSONObject(getCommonLog());
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return context;
    }

    private JSONObject getPlatformLogContext()
    {
        // Same copy as the game context, but with I_GameCode replaced by a fixed value so the
        // platform context carries its own game code; a failure yields null and the send is
        // skipped.
        JSONObject context = null;

        try
        {
            context = new JSONObject(getCommonLog());
            context.put("I_GameCode", "netmarbles");
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
            context = null;
        }

        return context;
    }

    /**
     * Each send gets a new sender whose callbacks only queue a key check on LogThread, so state
     * changes happen on the same thread that writes the key fields in updateLogContext.
     */
    private LogContextSender createLogContextSender()
    {
        LogContextSender sender = new LogContextSender();

        sender.setOnSendListener(new LogContextSender.OnSendListener()
        {
            @Override
            public void onSuccessGame(final String logContextKey)
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Compares against the key field as it is when the task runs; a newer send
                        // in the meantime makes this acknowledgement stale.
                        if( logContextKey.equals(gameLogContextKey))
                        {
                            LogManager.getInstance().changeGameLogState(LogManager.STATE_DIET);
                        }
                    }
                };

                LogThread.getInstance().put(runnable);
            }

            // A failure leaves the state at STATE_ORIGIN, and the next context update tries again.
            @Override
            public void onFailureGame()
            {
            }

            @Override
            public void onSuccessPlatform(final String logContextKey)
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same staleness check for the platform side, independent of the game key.
                        if( logContextKey.equals(platformLogContextKey))
                        {
                            LogManager.getInstance().changePlatformLogState(LogManager.STATE_DIET);
                        }
                    }
                };

                LogThread.getInstance().put(runnable);
            }

            @Override
            public void onFailurePlatform()
            {
            }
        });

        return sender;
    }

    private String generateLogContextKey()
    {
        // 32 lower-case hex digits, the same format as I_LogKey.
        return UUID.randomUUID().toString().replace( "-", "" ).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Interval in seconds for the periodic device data, from the session setting
     * deviceDataTimeInterval. Only values strictly between 60 and 3600 are accepted: "120" gives
     * 120, while "60", "3600" or "abc" fall back to 300.
     */
    private long getDeviceDataTimeInterval()
    {
        long defaultInterval = 300;
        String keyValue = SessionImpl.getInstance().getUrl("deviceDataTimeInterval");

        if( !TextUtils.isEmpty(keyValue))
        {
            try
            {
                long interval = Long.parseLong(keyValue);
                if(interval > 60 && interval < 60 * 60)
                {
                    defaultInterval = interval;
                }
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return defaultInterval;
    }

    /**
     * Time in background, in seconds, after which onResume issues a new session id. The default is
     * 1800; a setting is accepted only if strictly between 0 and 43,200, so "600" gives 600 while
     * "0" or "43200" keep 1800.
     */
    private long getSessionIdTimeout()
    {
        long defaultTimeout = 30 * 60;
        String keyValue = SessionImpl.getInstance().getUrl("sessionIdTimeout");

        if( !TextUtils.isEmpty(keyValue))
        {
            try
            {
                long timeout = Long.parseLong(keyValue);

                if(timeout > 0 && timeout < 12 * 60 * 60)
                {
                    defaultTimeout = timeout;
                }
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return defaultTimeout;
    }
}
