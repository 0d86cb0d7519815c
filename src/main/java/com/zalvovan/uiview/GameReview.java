/*
 * Runs an in-game review prompt as a single shared plugin object that the host opens through
 * show() or through a "/show" deep link. Both entry paths check the INTERNET permission, read the
 * review URLs and the game token from the session, and request review settings from the server.
 * The response then passes checks on the market URL, the "open" flag, the stored status and the
 * stored open count, after which a background image is fetched and the ask dialog is posted to the
 * main thread. The ask dialog's dismiss can open a web review dialog, whose dismiss can open a
 * reward dialog, while onActivityResult can open the reward or error dialog. The dialogs share the
 * listener, reviewInfo, pinId and reviewUrl fields, so a flow reads the settings written by the
 * request that started it.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewDeepLinkManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.ReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.util.Utils;

import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance(), so one instance holds the dialog fields, the parsed settings
 * and the current listener for the whole process.
 */
public class GameReview implements IUIView, IDeepLink {
    private static final String TAG = GameReview.class.getName();

    /**
     * Sent with each review-settings request and stored by isNewVersion(), so a change of this
     * constant is reported once on the next session creation.
     */
    public static final String VERSION = "1.4.4.4002.1";

    /**
     * onActivityResult acts only on results that carry this request code and ignores all others.
     */
    public static final int GAME_REVIEW_REQUEST_CODE = 40407;   //리뷰의 고유 RequestCode

    /**
     * While this field is non-null, both showReview and the posted runnable in showAskReviewDialog
     * refuse a second prompt and report onFailed; the ask dialog's dismiss listener sets it back
     * to null.
     */
    private AskReviewDialog askReviewDialog;
    private ReviewDialog reviewDialog;
    private RewardReviewDialog rewardReviewDialog;
    private ErrorReviewDialog errorDialog;

    /**
     * Static and written through setLocation(), so every caller shares one location; the "/show"
     * deep link compares its "location" parameter against it.
     */
    public static int GAME_REVIEW;

    /**
     * Listener of the flow in progress, set in showAskReviewDialog and handed to the dialogs; the
     * reward and error dismiss listeners and onDestroy set it to null, so later callbacks skip
     * reporting.
     */
    private UIView.UIViewListener listener;

    /**
     * Both URLs are read from the session again at the start of each show, and reviewUrl is the
     * base of the web review page.
     */
    private String reviewInfoUrl;
    private String reviewUrl;
    /**
     * Player ID copied from the session by initializeRewardReview; it keys the stored status and
     * open count, and it fills the cookies and query parameters of the review page.
     */
    private String pinId;
    /**
     * Holds the "callback" parameter of the latest "/show" deep link so getCallback() can return
     * it; it is cleared on close and on "/close".
     */
    private String callbackKit;

    private GameReviewViewConfiguration configuration;
    /**
     * Wrapper listener from the showReview path, kept so a "/callback" deep link can report
     * onClosed to the caller; the wrapper's own onClosed clears it.
     */
    private UIViewListener savedListener;

    /**
     * Overwritten by each successful settings response, then read by the ask and reward dialogs
     * and used as the version key for stored status and count.
     */
    private ReviewInformation reviewInfo;

    /**
     * Texts, market URL, background image and version of one review campaign, as parsed from the
     * server response.
     */
    public class ReviewInformation {
        public String title;
        public String description;
        public String buttonMarket;
        public String buttonOpinion;
        public String buttonLater1;
        public String buttonLater2;
        public String rewardTitle;
        public String rewardDesc;
        public String buttonClose;
        public String marketUrl;
        public String bgImgUrl;
        public Bitmap bgImgBitmap;
        public long version;
        public String locale = "";

        /**
         * Missing keys become empty strings, or 0 for version, so no field is null except
         * bgImgBitmap, which is filled in later after the image fetch.
         */
        public ReviewInformation(JSONObject json) {
            this.title = json.optString("title", "");
            this.description = json.optString("description", "");
            this.buttonMarket = json.optString("buttonMarket", "");
            this.buttonOpinion = json.optString("buttonOpinion", "");
            this.buttonLater1 = json.optString("buttonLater1", "");
            this.buttonLater2 = json.optString("buttonLater2", "");
            this.rewardTitle = json.optString("rewardTitle", "");
            this.rewardDesc = json.optString("rewardDesc", "");
            this.buttonClose = json.optString("buttonClose", "");
            // Chosen from the nested "marketUrl" object according to the market configured in the
            // SDK; see getMarketUrl.
            this.marketUrl = getMarketUrl(json.optJSONObject("marketUrl"));
            this.bgImgUrl = json.optString("bgImgUrl", "");
            this.version = json.optLong("version", 0);
            this.locale = json.optString("locale", "");
        }

        /**
         * Returns an empty string when the configured market is empty or is not one of the names
         * handled below.
         */
        private String getMarketUrl(JSONObject json) {
            String ret = "";
            final String market = com.zalvovan.Configuration.getMarket();
            if (!TextUtils.isEmpty(market)) {
                if (market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) {
                    ret = json.optString("googlePackage");
                    if (!ret.contains("market://details?id=")) {
                        ret = "market://details?id=" + ret;
                    }
                } else if (market.equalsIgnoreCase("onestore") || market.equalsIgnoreCase("tStore")) {
                    // The value for the other supported store is used as it stands, without adding
                    // any prefix.
                    ret = json.optString("tStorePackage");
                } else {
                    Log.i(TAG, "Market not supported : "  + market);
                }
            }
            return ret;
        }
    }

    @Override
    public void setLocation(int location, int direction) {
        // The direction argument is ignored, and the location is written to the static field that
        // deep links are checked against.
        this.GAME_REVIEW = location;
    }

    @Override
    public void show(int location, UIViewListener listener) {
        // A default configuration is built once and kept, so a later setViewConfiguration call can
        // still replace it.
        if (configuration == null) {
            configuration = new GameReviewViewConfiguration.Builder().build();
        }
        // The activity in front at call time owns every dialog of this flow; a null activity is
        // reported through onFailed inside showReview.
        showReview(ActivityManager.getInstance().getActivity(), configuration, listener);
    }

    @Override
    public void close() {
        // Each dismiss runs that dialog's own dismiss listener, which may report to the listener
        // and clears the matching field.
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }

        if(reviewDialog != null) {
            reviewDialog.dismiss();
        }

        if(rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }

        if(errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Lifecycle calls are forwarded only to the web review dialog, and only while it is on
        // screen.
        if (reviewDialog != null && reviewDialog.isShowing()) {
            reviewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (reviewDialog != null && reviewDialog.isShowing()) {
            reviewDialog.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Same dismissals as close(), but afterwards the listener is set to null, so callbacks
        // that run after this point report to no one.
        if (askReviewDialog != null) {
            askReviewDialog.dismiss();
        }

        if(rewardReviewDialog != null) {
            rewardReviewDialog.dismiss();
        }

        if(errorDialog != null) {
            errorDialog.dismiss();
        }

        if(reviewDialog != null) {
            reviewDialog.dismiss();
        }

        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the web review dialog reacts to configuration changes; the other dialogs receive
        // nothing.
        if (reviewDialog != null && reviewDialog.isShowing()) {
            reviewDialog.onConfigurationChanged();
        }
    }

    /**
     * Nothing here depends on runtime permissions; INTERNET is checked in initializeRewardReview
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the screen started with this request code, and results under any
        // other code are left to other plugins.
        if(requestCode == GAME_REVIEW_REQUEST_CODE) {
            // A RESULT_CANCELED return is the case treated as a completed review: the ask dialog
            // is closed, the reward dialog is queued and onRewarded is reported.
            if(resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Comeback : review popup");

                if(askReviewDialog != null && askReviewDialog.isShowing()) {
                    askReviewDialog.dismiss();
                }

                // The reward dialog is posted to the main looper, so the onRewarded call below
                // reaches the listener before that dialog appears.
                showRewardReviewDialog();

                if (listener != null) {
                    listener.onRewarded();
                }
            } else {
                // Any result code other than RESULT_CANCELED shows the error dialog, whose dismiss
                // reports onClosed and drops the listener.
                showErrorDialog();
            }
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion stores the current VERSION, so the new-version log is sent only once after
        // each change of the constant.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            WebViewLog.Companion.sendNewVersion("GameReview", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onUpdatedSession(int reason) {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Shows "message [code]", with the message taken from a string resource; for example code
     * -5610100 gives the localized text followed by " [-5610100]".
     */
    private void showAlertDialog(Activity activity, String code) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            final String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error"));
            final String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm"));

            final StringBuffer sb = new StringBuffer();
            sb.append(message);
            sb.append(" [");
            sb.append(code);
            sb.append("]");

            alertDialog.setMessage(sb.toString());
            alertDialog.setPositiveButton(confirm, null);

            // No dialog is created for a finishing activity, so the alert is silently dropped in
            // that case.
            if (!activity.isFinishing()) {
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes deep links by URI path: "/show" starts a prompt that reports back through deep links,
     * "/close" dismisses the web review dialog and "/callback" reports onClosed to the saved
     * listener.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity no alert can be shown, so this case is only logged.
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5610100");
            return;
        }

        final String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5610101");
            return;
        }

        // Any path not listed below, such as "/open", falls to the default branch and shows an
        // error alert.
        switch (path) {
            case "/show":
                // Any of these query parameters may be null when absent; "callback" and "close"
                // are checked with isEmpty before use.
                final String loc = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");

                Log.d(TAG, "/show location: " + loc + ", callback: " + callback + ", close: " + close);

                try {
                    // A missing or non-numeric "location" makes parseInt throw
                    // NumberFormatException, which is caught below and gives the same alert code
                    // as a location that does not match GAME_REVIEW.
                    if (Integer.parseInt(loc) != GameReview.GAME_REVIEW) {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5611101");
                        return;
                    }

                    // Also sets pinId, which the stored status and open count below are keyed by.
                    if (! initializeRewardReview(activity.getApplicationContext())) {
                        Log.w(TAG, "invalid configuration.");
                        showAlertDialog(activity, "-5611102");
                        return;
                    }

                    SessionImpl session = SessionImpl.getInstance();
                    final String playerId = session.getPlayerID();
                    final String gameToken = session.getGameToken();
                    // Unlike showReview, an empty token is rejected here as well as a null one.
                    if(TextUtils.isEmpty(gameToken)) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5610001");
                        return;
                    }

                    // A null from either lookup stops the flow before any network request is made.
                    reviewInfoUrl = session.getUrl("reviewInfoUrl");
                    reviewUrl = session.getUrl("reviewConsultUrl");
                    if(reviewInfoUrl == null || reviewUrl == null) {
                        Log.w(TAG, "reviewInfoUrl / reviewUrl is null or empty.");
                        showAlertDialog(activity, "-5611002");
                        return;
                    }

                    // Applies the same checks as showReview's handler, but each failure shows an
                    // alert with its own code instead of calling onFailed.
                    HttpAsyncTask.HttpAsyncTaskListener reviewListener = new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String responseBody) {
                            int accessCount = 0;
                            if (result.isSuccess()) {
                                // parsing json to ReviewInformation Object
                                boolean isOnService = false;
                                try {
                                    JSONObject obj = new JSONObject(responseBody);
                                    int responseErrorCode = obj.optInt("errorCode", -1);
                                    String responseErrorMsg = obj.optString("errorMessage", "");

                                    // Any errorCode other than 0, including the default -1 when
                                    // the key is missing, shows the -5611103 alert from the else
                                    // branch.
                                    if(responseErrorCode == 0) {
                                        reviewInfo = new ReviewInformation(obj);
                                        //real offset market name from SDK
                                        final String marketName = com.zalvovan.Configuration.getMarket();
                                        // For the Google market, a URL that is only the bare
                                        // prefix carries no package name and is rejected.
                                        if (marketName.equalsIgnoreCase("googleplay") || marketName.equalsIgnoreCase("google")) {
                                            final String tempPkg = reviewInfo.marketUrl.replace("market://details?id=", "");
                                            if (TextUtils.isEmpty(tempPkg)) {
                                                Log.e(TAG, "Market url not supported" + reviewInfo.marketUrl + "\nPlease check your game config");
                                                Log.w(TAG, "invalid reviewInfo configuration.");
                                                showAlertDialog(activity, "-5611104");
                                                return;
                                            }
                                        }
                                        // The market URL must resolve to something
                                        // Utils.isAvailableIntent accepts on this device, or the
                                        // prompt is refused.
                                        if(!Utils.isAvailableIntent(activity.getApplicationContext(), reviewInfo.marketUrl)){
                                            Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                            Log.w(TAG, "invalid reviewInfo configuration.");
                                            showAlertDialog(activity, "-5611104");
                                            return;
                                        }

                                        // accessCount drives the throttle rule below, and a
                                        // missing "open" flag counts as closed.
                                        accessCount = obj.optInt("accessCount", 0);
                                        isOnService = obj.optBoolean("open", false);
                                        if (!isOnService) {
                                            Log.w(TAG, "Not Opend : Please check your game config");
                                            Log.w(TAG, "invalid reviewInfo configuration.");
                                            showAlertDialog(activity, "-5611104");
                                            return;
                                        }

                                        // Stored status per player and campaign version: 3 is
                                        // written when the reward dialog is dismissed, and 2 is
                                        // reached after two closes of the web review without
                                        // sending.
                                        int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                                        if(status == 2) {
                                            Log.d(TAG, "User clicked \"Do not show review\"");
                                            showAlertDialog(activity, "-5611105");
                                            return;
                                        } else if(status == 3) {
                                            Log.d(TAG, "User already rewarded");
                                            showAlertDialog(activity, "-5611106");
                                            return;
                                        }

                                        //review open count
                                        int reviewOpenCount = GameReviewDataManager.loadReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version);
                                        // Throttle rule: the ask dialog shows only when the stored
                                        // open count is 0 or a multiple of the server's
                                        // accessCount. With accessCount 3 the dialog appears at
                                        // counts 0, 3, 6 and so on, and counts 1, 2, 4 and 5 are
                                        // skipped. A skipped attempt still increments the stored
                                        // count, so repeated calls eventually land on a multiple.
                                        // An accessCount of 0 combined with a nonzero count is
                                        // treated as a skip.
                                        if( !(reviewOpenCount == 0 || (accessCount != 0 && reviewOpenCount % accessCount == 0)) ) {
                                            // The skipped attempt is still counted, so the next
                                            // call tests count + 1 against the rule above.
                                            GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, reviewOpenCount + 1);
                                            Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + reviewOpenCount);
                                            Log.w(TAG, "Skipped because of access count");

                                            showAlertDialog(activity, "-5611107");
                                            return;
                                        }

                                        // Copied into a final local so the image callback can pass
                                        // it on; showAskReviewDialog saves this value + 1 once the
                                        // dialog is on screen.
                                        final int reviewCount = reviewOpenCount;
                                        // The status argument of the callback is not checked, so
                                        // the dialog is shown with whatever bitmap the fetch
                                        // returned.
                                        GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                            @Override
                                            public void onGet(int status, Bitmap bitmap) {
                                                reviewInfo.bgImgBitmap = bitmap;
                                                // Stored before the dialog opens so getCallback()
                                                // can return it while the prompt is on screen.
                                                callbackKit = callback;
                                                // The "close" deep link is started before the ask
                                                // dialog is shown, not when it closes.
                                                if(!TextUtils.isEmpty(close)) {
                                                    Log.d(TAG, "start close deeplink.");
                                                    GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCloseUri(close));
                                                }

                                                if(configuration == null) {
                                                    configuration = new GameReviewViewConfiguration.Builder().build();
                                                }

                                                // Turns dialog events into deep links; onRewarded
                                                // opens the rewarded URI and onClosed opens the
                                                // callback URI when one was given. This listener is
                                                // not stored in savedListener.
                                                UIViewListener onDeepLinkUIViewListener = new UIViewListener() {
                                                    @Override
                                                    public void onOpened() {
                                                        Log.d(TAG, "onDeepLink GameReview Opened");
                                                    }

                                                    @Override
                                                    public void onClosed() {
                                                        Log.d(TAG, "onDeepLink GameReview Closed");
                                                        if(!TextUtils.isEmpty(callback)) {
                                                            Log.d(TAG, "start callback deeplink.");
                                                            GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getCallbackUri(callback));
                                                        }

                                                        callbackKit = null;
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                        Log.d(TAG, "onDeepLink GameReview Failed");
                                                    }

                                                    @Override
                                                    public void onRewarded() {
                                                        Log.d(TAG, "onDeepLink GameReview Rewarded");
                                                        GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.getRewardedUri());
                                                    }
                                                };

                                                // Runs on the main thread through a posted runnable,
                                                // whichever thread delivered the image.
                                                showAskReviewDialog(activity, reviewCount, configuration, onDeepLinkUIViewListener);
                                            }
                                        });
                                    } else {
                                        // The server answered but with a nonzero or missing
                                        // errorCode.
                                        Log.w(TAG, "Fail to get reviewInfo data");
                                        showAlertDialog(activity, "-5611103");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.w(TAG, "Fail to get reviewInfo data");
                                    showAlertDialog(activity, "-5611103");
                                }
                            } else {
                                Log.w(TAG, "Fail to get reviewInfo data");
                                showAlertDialog(activity, "-5611103");
                            }
                        }
                    };

                    // Asynchronous; every outcome, including failure, is handled inside
                    // reviewListener.
                    GameReviewNetwork.requestGoodReview(reviewInfoUrl, playerId, gameToken, VERSION, reviewListener);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5611101");
                }

                break;
            // Dismissing here runs the review dialog's dismiss listener, which may report onClosed
            // and advance the stored status.
            case "/close":
                if (reviewDialog != null) {
                    reviewDialog.dismiss();
                }

                callbackKit = null;

                break;
            // Reports onClosed only when a showReview flow left a wrapper in savedListener;
            // deep-link flows leave none, so nothing is reported for them.
            case "/callback":
                if (savedListener != null) {
                    savedListener.onClosed();
                }

                break;
            // Unknown paths show an alert, unlike a null activity, which ends the call without
            // one.
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5610102");
        }
    }

    /**
     * Compares the stored version with VERSION and writes VERSION on any difference, so two calls
     * after an update return true and then false.
     */
    boolean isNewVersion(Context context) {
        final String currentVersion = GameReviewDataManager.getVersion(context);
        if (!currentVersion.equals(VERSION)) {
            GameReviewDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * The holder class creates the instance when getInstance() first runs, and the JVM's class
     * initialization makes that creation happen only once.
     */
    private static class GameReviewHolder {
        static final GameReview instance = new GameReview();
    }

    /**
     * Private so getInstance() is the only way to obtain the plugin.
     */
    private GameReview() {
        android.util.Log.i(TAG, "[Plug-in Version] GameReview : " + VERSION);
    }

    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    /**
     * @brief view의 기본 설정을 변경한다
     * @param config view에 대한 설정값
     */
    public static void setViewConfiguration(GameReviewViewConfiguration config) {
        final String params = "Parameters\n" +
                "configuration : " + config;

        Log.APICalled("void GameReview.setViewConfiguration()", params);
        Log.d(TAG, params);
        // Takes effect for the next show() or "/show"; a null config is replaced with a default
        // the next time show() runs.
        getInstance().configuration = config;
    }

    /**
     * @brief 게임 리뷰 다이얼로그를 보여준다.
     * @param activity 게임의 activity
     * @param config view에 대한 설정값
     * @param listener 결과를 받을 listener
     */
    private void showReview(final Activity activity, final GameReviewViewConfiguration config, final UIViewListener listener) {
        // Checks run in order (prompt already pending, activity, permission, session URLs, token),
        // and the first failure reports onFailed and returns without a network call.
        if(askReviewDialog != null) {
            Log.w(TAG, "Dialog already showing");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        if(activity == null) {
            Log.e(TAG,"Show review failed - Activity is null");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        // Also captures pinId from the session for this flow.
        if(!initializeRewardReview(activity.getApplicationContext())) {
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        //reviewInfo server
        SessionImpl session = SessionImpl.getInstance();
        reviewInfoUrl = session.getUrl("reviewInfoUrl");
        reviewUrl = session.getUrl("reviewConsultUrl");
        if(reviewInfoUrl == null || reviewUrl == null) {
            Log.e(TAG,"GMC2 not contains review_info_url or review_url");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        final String playerId = session.getPlayerID();
        final String gameToken = session.getGameToken();

        // Only a null token is rejected here, so an empty token still goes on to the request.
        if(gameToken == null) {
            Log.e(TAG,"gameToken is null");
            Log.w(TAG, "not authenticated.");
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        //reviewInfo server request
        final HttpAsyncTask.HttpAsyncTaskListener reviewListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {

                // The application context is used for storage and intent checks, so they do not
                // depend on the activity staying alive.
                final Context context = activity.getApplicationContext();

                JSONObject json;
                int accessCount = 0;
                if(result.isSuccess()) {
                    // parsing json to ReviewInformation Object
                    boolean isOnService = false;
                    try {
                        json = new JSONObject(body);

                        int errorCode = json.optInt("errorCode", -1);
                        String errorMessage = json.optString("errorMessage", "");
                        // A nonzero errorCode is logged with the server's message and reported as
                        // onFailed.
                        if(errorCode == 0) {
                            reviewInfo = new ReviewInformation(json);
                            //real offset market name from SDK
                            final String marketName = com.zalvovan.Configuration.getMarket();
                            // Rejects a Google market URL that has no package name after the
                            // prefix.
                            if (marketName.equalsIgnoreCase("googleplay") || marketName.equalsIgnoreCase("google")) {
                                final String tempPkg = reviewInfo.marketUrl.replace("market://details?id=", "");
                                if (TextUtils.isEmpty(tempPkg)) {
                                    Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                    return;
                                }
                            }
                            if(!Utils.isAvailableIntent(context, reviewInfo.marketUrl)){
                                Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            }

                            accessCount = json.optInt("accessCount", 0);
                            isOnService = json.optBoolean("open", false);
                            if (!isOnService) {
                                Log.w(TAG, "Not Opend : Please check your game config");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            }

                            // Status 2 or 3 means the prompt is no longer offered for this
                            // campaign version.
                            int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

                            if (status == 2) {
                                Log.d(TAG, "User clicked \"Do not show review\"");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            } else if (status == 3) {
                                Log.d(TAG, "User already rewarded");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            }

                            //review open count
                            int reviewOpenCount = GameReviewDataManager.loadReviewCount(context, pinId, reviewInfo.version);
                            // Same throttle as the deep link path: the dialog shows only when the
                            // count is 0 or divisible by accessCount. With accessCount 2, counts 1
                            // and 3 are skipped and counted up, and counts 2 and 4 show. A zero
                            // accessCount with a nonzero count is treated as a skip.
                            if (!(reviewOpenCount == 0 || (accessCount != 0 && reviewOpenCount % accessCount == 0))) {
                                GameReviewDataManager.saveReviewCount(context, pinId, reviewInfo.version, reviewOpenCount + 1);
                                Log.d(TAG, "Server Access Count : " + accessCount + " review open Count : " + reviewOpenCount);
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            }

                            // Copied into a final local for the image callback, the same as in the
                            // deep-link path.
                            final int reviewCount = reviewOpenCount;
                            GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
                                @Override
                                public void onGet(int status, Bitmap bitmap) {
                                    reviewInfo.bgImgBitmap = bitmap;
                                    // Forwards every event to the caller's listener; onClosed also
                                    // clears savedListener and callbackKit so a later "/callback"
                                    // deep link reports nothing for this flow.
                                    UIViewListener uiViewListener = new UIViewListener() {
                                        @Override
                                        public void onOpened() {
                                            if (listener != null) {
                                                listener.onOpened();
                                            }
                                        }

                                        @Override
                                        public void onClosed() {
                                            savedListener = null;
                                            callbackKit = null;
                                            if (listener != null) {
                                                listener.onClosed();
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            if (listener != null) {
                                                listener.onFailed();
                                            }
                                        }

                                        @Override
                                        public void onRewarded() {
                                            if (listener != null) {
                                                listener.onRewarded();
                                            }
                                        }
                                    };

                                    // Saved before the dialog opens, so a "/callback" deep link
                                    // arriving during the prompt can close this flow.
                                    savedListener = uiViewListener;
                                    showAskReviewDialog(activity, reviewCount, config, uiViewListener);
                                }
                            });
                        } else {
                            Log.e(TAG, "CustomerSupport error code : " + errorCode + ", server error message : " + errorMessage);
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }


            }
        };

        // Asynchronous; the caller hears back only through the listener, never through a return
        // value.
        GameReviewNetwork.requestGoodReview(reviewInfoUrl, playerId, gameToken, VERSION, reviewListener);
    }
    //
    // Private Methods
    //
    private boolean initializeRewardReview(Context context) {
        //Validate Permissions
        if(!Utils.checkPermission(context, Manifest.permission.INTERNET)) {
            // Without INTERNET the prompt cannot run, so a hint naming the manifest line to add is
            // logged and false is returned.
            StringBuffer sb = new StringBuffer();
            sb.append("Permission Denied\n");
            sb.append("Please Check AndroidManifest\n");
            sb.append("<uses-permission android:name=\"");
            sb.append(Manifest.permission.INTERNET);
            sb.append("\"/>\n");
            String message = sb.toString();
            Log.e(TAG, message);

            return false;
        }

        // Read at each show, so a change of player between shows is picked up here.
        pinId = SessionImpl.getInstance().getPlayerID();

        return true;
    }

    /**
     * Posts the ask dialog to the main thread, becomes the owner of the listener field and counts
     * the opening in storage.
     */
    private void showAskReviewDialog(final Activity activity, final  int saveReviewCount, final GameReviewViewConfiguration config, final UIViewListener uiViewListener) {
        // Dialogs must be created on the main thread, and network callbacks may arrive on another
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because two requests can both pass the earlier
                // check before either dialog exists.
                if(askReviewDialog != null) {
                    Log.w(TAG, "Dialog already showing");
                    if(uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                    return;
                }
                // 별점 dialog
                listener = uiViewListener;

                // Translucent theme by default, with the Material theme from Lollipop on.
                int deviceSdk = Build.VERSION.SDK_INT;
                int theme = android.R.style.Theme_Translucent_NoTitleBar;
                if(deviceSdk >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                }

                askReviewDialog = new AskReviewDialog(activity,theme, config, listener);
                askReviewDialog.setReviewInformation(reviewInfo);
                askReviewDialog.setPinId(pinId);

                // Chooses the next step from the button flags the dialog set: Later and back
                // report onClosed, Review opens the web review dialog, and Market reports nothing
                // here.
                DialogInterface.OnDismissListener askReviewDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(askReviewDialog.getIsUserClickLater()) {
                            Log.i(TAG, "User clicked later button");

                            if( listener != null) {
                                listener.onClosed();
                            }

                        } else if(askReviewDialog.getIsUserClickReview()) {
                            Log.i(TAG, "User clicked Review button");
                            // The listener stays set, so the review dialog and the reward dialog
                            // that follows can still report to it.
                            showReviewdialog();
                        } else if(askReviewDialog.getIsUserClickMarket()) {
                            // No close is reported on this branch; the later return is handled by
                            // onActivityResult when it carries GAME_REVIEW_REQUEST_CODE.
                            Log.i(TAG, "User clicked market button");
                        } else {
                            Log.i(TAG, "User clicked backpressed button");

                            if( listener != null) {
                                listener.onClosed();
                            }
                        }
                        // Cleared last, after the flags are read, so a new prompt can start once
                        // the dismiss finishes.
                        askReviewDialog = null;
                    }
                };

                // For a finishing activity nothing is shown and onFailed is reported, and the
                // stored count is left unchanged.
                if(!activity.isFinishing()) {
                    askReviewDialog.setOnDismissListener(askReviewDismissListener);
                    // The window is shown while not focusable and is made focusable again right
                    // after show().
                    askReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    askReviewDialog.show();
                    askReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    GameReviewLog.showReviewView();
                    // 총 On 카운트
                    GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, saveReviewCount + 1);


                    if (listener != null) {
                        listener.onOpened();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });
    }

    /**
     * Opens the web review page on the main thread, and its dismiss leads to the reward dialog or
     * to a close.
     */
    private void showReviewdialog() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //Get Activity
                final Activity activity = ActivityManager.getInstance().getActivity();

                //set cookie
                final String partnerCode = com.zalvovan.Configuration.getGameCode();

                String urlString = "";
                StringBuffer sb = new StringBuffer();
                // Yields "<reviewUrl>/game/<gameCode>/reply"; that path is both the cookie URL and
                // the base of the consult URL.
                sb.append(reviewUrl).append("/").append("game").append("/").append(partnerCode).append("/").append("reply");
                urlString = sb.toString();
                Log.d(TAG, "review url " + urlString);

                // Cookies are written for this URL before the dialog is built with it.
                setCookie(activity, urlString);

                int deviceSdk = Build.VERSION.SDK_INT;
                int theme = android.R.style.Theme_Translucent_NoTitleBar;

                if (deviceSdk >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                }

                // The same path with the device, player, locale and extension parameters added as
                // a query string.
                String urlToUse = getConsultUrl(activity.getApplicationContext(), urlString);

                // Built with the shared configuration field, not the config passed to showReview.
                reviewDialog = new ReviewDialog(activity, theme, urlToUse, configuration, listener);

                DialogInterface.OnDismissListener reviewDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "User sent review : " + reviewDialog.getIsSendReview());

                        // A sent review leads to the reward dialog, whose dismiss reports onClosed
                        // and stores status 3.
                        if(reviewDialog.getIsSendReview()) {
                            Log.i(TAG, "Finished Review");
                            // 피드백 성공

                            showRewardReviewDialog();

                        } else if(!reviewDialog.getIsClickDeepLink()) {
                            if(listener != null) {
                                listener.onClosed();
                            }

                            int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                            // The status is capped at 2 here, so a stored 3 for the reward is
                            // never lowered.
                            if(status < 2) {
                                GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, ++status);
                            }
                        }

                        // Cleared so onResume, onPause and configuration changes are no longer
                        // forwarded.
                        reviewDialog = null;
                    }
                };
                reviewDialog.setOnDismissListener(reviewDismissListener);

                // For a finishing activity the dialog is built but never shown.
                if(!activity.isFinishing()) {
                    reviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    reviewDialog.show();
                    reviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    //피드백 성공했을때의 rewarded popup
    private void showRewardReviewDialog() {
        // Captured before posting, so the runnable uses the activity that was in front when the
        // reward was triggered.
        final Activity activity = ActivityManager.getInstance().getActivity();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener rewardReviewDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "User clicked : rewardReView Button");

                        //save Review info when the reward dialog is dismissed
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, 3);

                        if(listener != null) {
                            listener.onClosed();
                        }

                        // Ends the flow: no later callback reaches this listener.
                        listener = null;
                        rewardReviewDialog = null;
                    }
                };

                int deviceSdk = Build.VERSION.SDK_INT;
                int theme = android.R.style.Theme_Translucent_NoTitleBar;

                if (deviceSdk >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                }

                // For a finishing activity no reward dialog appears, so no status 3 is stored and
                // no onClosed is reported.
                if(!activity.isFinishing()) {
                    rewardReviewDialog = new RewardReviewDialog(activity, theme, reviewInfo);
                    rewardReviewDialog.setOnDismissListener(rewardReviewDismissListener);
                    rewardReviewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    rewardReviewDialog.show();
                    rewardReviewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
    }

    //피드백 실패시 예외 처리
    private void showErrorDialog() {
        // Activity captured before the post, the same as for the reward dialog.
        final Activity activity = ActivityManager.getInstance().getActivity();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnDismissListener errorDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "User clicked : error reward confirm Button");
                        if(listener != null) {
                            listener.onClosed();
                        }

                        listener = null;
                        errorDialog = null;
                    }
                };

                int deviceSdk = Build.VERSION.SDK_INT;
                int theme = android.R.style.Theme_Translucent_NoTitleBar;

                if (deviceSdk >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                }

                if(!activity.isFinishing()) {
                    errorDialog = new ErrorReviewDialog(activity, theme);
                    // Not cancelable, so back does not dismiss it and the dismiss callback fires
                    // only through the dialog's own controls or close().
                    errorDialog.setCancelable(false);
                    errorDialog.setOnDismissListener(errorDismissListener);
                    errorDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    errorDialog.show();
                    errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    //log
                    GameReviewLog.rewardFail();
                }
            }
        });
    }

    //set deviceInfo to Cookie
    private void setCookie(Context context, String url) {
        // Writes player and device values as cookies for the review URL, replacing one name
        // already stored for it.
        final String model = Build.MODEL;
        final String osType = "ANDROID";
        final int nickNameOpenFlag = 1;
        final String gameVersion = Utils.getAppVersion(context);
        final String userId = pinId;
        final String gameCode = com.zalvovan.Configuration.getGameCode();
        String language = Locale.getDefault().toString();

        StringBuffer sb = new StringBuffer();
        // Pairs joined with ";" so they can be split into single cookies below, for example
        // "pinId=<id>" and "device=<model>".
        sb.append("pinId").append("=").append(pinId).append(";");
        sb.append("device").append("=").append(model).append(";");
        sb.append("osType").append("=").append(osType).append(";");
        sb.append("gameVersion").append("=").append(gameVersion).append(";");
        sb.append("nickName").append("=").append(pinId).append(";");
        sb.append("nickNameOpenFlag").append("=").append(nickNameOpenFlag).append(";");
        sb.append("gameCode").append("=").append(gameCode).append(";");
        sb.append("userId").append("=").append(userId).append(";");
        sb.append("NS_Lang").append("=").append(language);

        final String cookieStrings = sb.toString();

        // Each piece is set as its own cookie, since setCookie takes one cookie per call.
        final String[] cookies = cookieStrings.split(";");

        // Before Lollipop the cookie store needs CookieSyncManager to be created and started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context).startSync();
        }

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Existing cookies come back as "a=1; b=2"; the first name found is written again with an
        // empty value and a past expiry, then the loop stops.
        final String cookiesString = cookieManager.getCookie(url);
        if (cookiesString != null) {
            final String[] cookieStr = cookiesString.split(";");
            for (String identifier : cookieStr) {
                final String[] cookie = identifier.split("=");
                if(cookie.length > 0) {
                    final String cookieString = cookie[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(url, cookieString);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        cookieManager.removeExpiredCookie();
                    break;
                }
            }
        }

        // Written after the expiry step, so the new values replace what was stored.
        for (String cookieString : cookies) {
            cookieManager.setCookie(url, cookieString);
        }

        // Sync before Lollipop and flush from Lollipop on, so the WebView sees the cookies once
        // the page loads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Appends fixed and device parameters to the page URL; values are passed through Uri.encode,
     * and the same pinId fills four parameters.
     */
    private String getConsultUrl(Context context, String homePageUrl) {
        String country = SessionImpl.getInstance().getCountryCode();

        final String lang = ConfigurationImpl.getInstance().getLanguage();
        String language = lang;
        // Falls back to the device default locale, for example "en_US", when no language is
        // configured.
        if (TextUtils.isEmpty(lang)) {
            language = Locale.getDefault().toString();
        }

        final String androidVersion = Build.VERSION.RELEASE;
        final String gameVersion = Utils.getAppVersion(context);
        final String device = Build.MODEL;

        StringBuffer s = new StringBuffer();
        s.append(homePageUrl);
        s.append("?gameCode=");
        // Uri.encode escapes reserved characters in the value.
        s.append(Uri.encode(com.zalvovan.Configuration.getGameCode()));
        s.append("&consultType=");
        s.append(Uri.encode("SDTY0003"));
        s.append("&consultUserPinId=");
        s.append(Uri.encode(pinId));
        s.append("&pinId=");
        s.append(Uri.encode(pinId));
        s.append("&nickName=");
        s.append(Uri.encode(pinId));
        s.append("&userId=");
        s.append(Uri.encode(pinId));
        s.append("&partnerCode=");
        s.append(Uri.encode("zalvovan"));
        s.append("&osType=");
        s.append(Uri.encode("DVTY0001"));
        s.append("&osVersion=");
        s.append(Uri.encode(androidVersion));
        s.append("&gameVersion=");
        s.append(Uri.encode(gameVersion));
        s.append("&lcCountry=");
        s.append(Uri.encode(country));
        s.append("&lcLocale=");
        s.append(Uri.encode(language));
        s.append("&device=");
        s.append(Uri.encode(device));
        s.append("&channelUserId=");
        // A JSON-style object of channel IDs, encoded as a single parameter value.
        s.append(Uri.encode(getChannelUserIDList()));
        s.append("&nickNameOpenFlag=1");//1 is on
        s.append("&store=");
        s.append(Uri.encode(com.zalvovan.Configuration.getMarket()));
        s.append("&sdkVer=");
        s.append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));
        s.append("&nmlocalizedlevel=");
        s.append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

        // Extension keys are appended as they are, and only their values are encoded.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                s.append("&");
                s.append(key);
                s.append("=");
                s.append(Uri.encode(value));
            }
        }

        return s.toString();
    }

    /**
     * Builds {"code":"id",...} from channel codes with a non-empty member ID; for example, with
     * A→1 and B→2 it gives {"A":"1","B":"2"}, and with no such channels it gives an empty string.
     */
    private String getChannelUserIDList() {
        StringBuilder sb = new StringBuilder();

        Set<String> channelCodes = ChannelManager.getInstance().getChannelKeys();
        if (channelCodes != null) {
            for (String channelCode : channelCodes) {
                String memberID = ChannelManager.getInstance().getChannelID(channelCode);

                // Channels without a member ID are left out, so no empty values appear in the
                // output.
                if(TextUtils.isEmpty(memberID))
                    continue;

                // The first entry opens the object and each later one closes the previous value
                // first.
                if(sb.length() == 0) {
                    sb.append("{\"");
                } else {
                    sb.append("\",\"");
                }

                sb.append(channelCode);
                sb.append("\":\"");
                sb.append(memberID);
            }
        }

        // Closes the last value and the object only if some entry was written, which keeps the
        // empty case empty.
        if(sb.length() != 0) {
            sb.append("\"}");
        }

        return sb.toString();
    }

    /*
     * @return callback;
     */
    public String getCallback() {
        // Non-null only between a "/show" deep link and the close of that prompt, "/close", or the
        // close of a showReview flow.
        return callbackKit;
    }
}
