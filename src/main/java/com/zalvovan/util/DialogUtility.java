/*
 * Shows confirm dialogs and sends the user either to launch an installed game or to its store
 * page. The static isShowPopup flag acts as a guard: each public entry returns early while it is
 * set, sets it itself, and clears it when the flow ends or its dialog is dismissed.
 * showRunorInstallGame first fetches game info over HTTP through requestGameInfo, picks a package
 * name and store URL from the JSON reply, then either shows the start-game dialog or opens the
 * store; showRunOrInstallGame skips the request and uses the package name it is given. The dialogs
 * share isPositive so the dismiss listener knows which button closed them.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class DialogUtility {
    private static final String TAG = DialogUtility.class.getName();
    private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";
    /**
     * Set by the button handlers just before cancel(), read by the dismiss listener to choose the
     * positive or negative callback, then reset to false.
     */
    public static volatile boolean isPositive = false;
    /**
     * True while a dialog flow is in progress; the public entry points refuse to start another
     * while it is set.
     */
    public static volatile boolean isShowPopup = false;

    /**
     * Posts to the UI thread, so it can be called from the HTTP callback as well; the message is
     * looked up by resource name at runtime.
     */
    private static void showErrorToast(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String format = "string";
                int stringId = Utils.getResourceId(activity.getApplicationContext(), format, "nm_uiview_network_error");
                String network_err = activity.getApplicationContext().getResources().getString(stringId);
                Toast.makeText(activity, network_err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a title-less dialog from the layout named "nm_confirm_dialog_no_titlebar", with the
     * right button as confirm and the left as cancel. Both buttons call cancel(), which also
     * dismisses, so the single dismiss listener dispatches to posPopUp or negPopUp. A dismissal by
     * other means leaves isPositive false and so runs negPopUp.
     */
    private static void showAskDialog(final Activity activity, final String descStr, final String confirm, final String cancle, final DialogInterface.OnClickListener posPopUp
   , final DialogInterface.OnClickListener negPopUp) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");

        dialog.setContentView(layoutId);

        //.. For Making Transparency.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        TextView info = (TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
        info.setText(descStr);
        Button confirm_button = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
        //set text on the button
        confirm_button.setText(confirm);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before cancel(), because cancel triggers the dismiss listener that
                // reads it.
                isPositive = true;
                dialog.cancel();
            }
        });
        Button cancle_button = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
        cancle_button.setText(cancle);
        cancle_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Both listeners are invoked without null checks, so callers must pass non-null
                // ones.
                if (isPositive) {
                    posPopUp.onClick(dialog, 0);
                } else {
                    negPopUp.onClick(dialog, 0);
                }

                //.. Set the flag for initialize that auto close start game dialog value
                isPositive = false;
                isShowPopup = false;
            }
        });
        dialog.show();
    }

    /**
     * Wraps showAskDialog with localized start-game text. Confirm launches startPackage through
     * its launch intent when the package manager returns one; cancel runs the optional runnable.
     */
    private static void showStartGameDialog(final Activity activity, final String startPackage, final Runnable runnable) {
        DialogInterface.OnClickListener posPopup = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final Intent intent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(startPackage);
                if ( intent != null ) {
                    activity.startActivity(intent);
                }

                //.. Set the flag for confirming that there is no showing popup
                isShowPopup = false;
            }
        };

        DialogInterface.OnClickListener negPopup = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if ( runnable != null )
                    runnable.run();

                //.. Set the flag for confirming that there is no showing popup
                isShowPopup = false;
            }
        };

        // Dialog creation is posted to the UI thread because this may be reached from the HTTP
        // callback in showRunorInstallGame.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String format = "string";
                int descId = Utils.getResourceId(activity.getApplicationContext(), format, "nm_uiview_start_game_desc");
                String descStr = activity.getApplicationContext().getResources().getString(descId);
                int confirmId = Utils.getResourceId(activity.getApplicationContext(), format, "nm_uiview_start_game_confirm");
                String confirmStr = activity.getApplicationContext().getResources().getString(confirmId);
                int cancleId = Utils.getResourceId(activity.getApplicationContext(), format, "nm_uiview_start_game_cancle");
                String cancleStr = activity.getApplicationContext().getResources().getString(cancleId);

                showAskDialog(activity, descStr, confirmStr, cancleStr, posPopup, negPopup);

                //.. Set the flag for confirming that there is a showing popup
                isShowPopup = true;
            }
        });
    }

    public static void showRunOrInstallGame(final Activity activity, final String packageName, int cmdCode) {

        // A second call while a dialog flow is active does nothing.
        if ( isShowPopup == true ) {
            Log.d(TAG, "Already popup is showing");
            return;
        }

        //.. Set the flag for checking if there is popup showing
        isShowPopup = true;

        // In this branch the flag stays set until the start-game dialog is dismissed.
        if ( Utils.isInstalledPackage(activity.getApplicationContext(), packageName) ) {
            //.. The game that is for launched already is installed, only play
            showStartGameDialog(activity, packageName, null);
        } else {
            //.. Not installed game, move to google market.
            try {
                String referralUrl = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL + packageName,  cmdCode);

                final Intent market =
                        new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(referralUrl));
                activity.startActivity(market);
            } catch ( Exception e ) {
                // Any failure, such as no activity able to handle the URL, is only printed; the
                // flag is still cleared below.
                e.printStackTrace();
            }

            isShowPopup = false;
        }
    }

    /**
     * Asynchronous variant that fetches game info for gameCode from mobileBaseURL and decides once
     * the reply arrives. The runnable runs only if the start-game dialog is shown and the user
     * cancels it.
     */
    public static void showRunorInstallGame(final Activity activity, final String mobileBaseURL, final String gameCode,
            int cmdCode, final Runnable runnable) {

        if ( isShowPopup == true ) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
        isShowPopup = true;
        requestGameInfo(mobileBaseURL, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result nmResult, String value) {
                boolean isInstalled = false;
                // On a failed request the flag is cleared so the user can try again.
                if (!nmResult.isSuccess()) {
                    showErrorToast(activity);
                    isShowPopup = false;
                    return;
                } else {
                    try {
                        JSONObject o = new JSONObject(value);
                        JSONArray games = o.getJSONArray("games");
                        // Only the first entry of games is used; an empty array throws
                        // JSONException, which is handled below as an error.
                        JSONObject game = games.getJSONObject(0);
                        JSONObject android = game.getJSONObject("packageName");

                        String market = Configuration.getMarket();
                        // The package key is the market name plus "Package", so market "tStore"
                        // looks up "tStorePackage"; if that key is missing or empty,
                        // "googlePackage" is read, and getString throws if that key is missing
                        // too.
                        String key = market + "Package";

                        String start_packageName = null;

                        if ( android.has(key) ) {
                            start_packageName = android.getString(key);
                        }

                        // Set default Package Name.
                        if ( TextUtils.isEmpty(start_packageName) ) {
                            key = "googlePackage";
                            start_packageName = android.getString(key);
                        }

                        isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), start_packageName);

                        // Get Market Url from appstore jsonArray.
                        String marketURL = null;
                        JSONArray appstores = game.getJSONArray("appStores");
                        // Rewritten to "tstore" for the substring match below; other market names
                        // are compared as returned.
                        if (!TextUtils.isEmpty(market) && true == market.equals("tStore")) {
                            market = "tstore";
                        }
                        for (int i = 0; i < appstores.length(); ++i) {
                            JSONObject loopObj = appstores.getJSONObject(i);

                            String appstoreType = loopObj.getString("appStoreType");
                            String appstoreUrl = loopObj.getString("appStoreUrl");

                            // The first entry whose type contains both the market name and
                            // "Mobile" wins; if none matches, marketURL stays null.
                            if ((appstoreType.contains(market) && appstoreType.contains("Mobile"))) {
                                marketURL = appstoreUrl;
                                break;
                            }
                        }

                        // Checked after the store lookup, so an empty package name still ends as
                        // an error without opening anything.
                        if (TextUtils.isEmpty(start_packageName)) {
                            showErrorToast(activity);
                            isShowPopup = false;
                            return;
                        }

                        if (isInstalled) {
                            showStartGameDialog(activity, start_packageName, runnable);
                        } else {
                            try {
                                Intent marketIntent;

                                String referralUrl;

                                // Falls back to the Google market URL for the package when no
                                // matching store entry was found.
                                if (TextUtils.isEmpty(marketURL)) {
                                    referralUrl = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL + start_packageName, cmdCode);
                                } else {
                                    referralUrl = ReferralReceiver.makeReferralUrl(marketURL, cmdCode);
                                }

                                marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl));
                                activity.startActivity(marketIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showErrorToast(activity);
                            }
                            // Cleared whether or not the store opened, since no dialog is left to
                            // clear it on dismissal.
                            isShowPopup = false;
                        }
                    } catch (JSONException e) {
                        // Malformed or incomplete JSON ends the flow with the same error toast and
                        // clears the guard.
                        e.printStackTrace();
                        showErrorToast(activity);
                        isShowPopup = false;
                    }
                }
            }
        });
    }

    /**
     * Builds the GET URL as baseUrl + "/extend?gameCode=" + gameCode, so base "B" and code "g1"
     * give "B/extend?gameCode=g1". The params map is empty, so all input travels in the query
     * string.
     */
    private static void requestGameInfo(String baseUrl, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer sb = new StringBuffer().append(baseUrl)
            .append("/extend")
            .append("?gameCode=").append(gameCode);
        HashMap<String, String> params = new HashMap<String, String>();
        final HttpAsyncTask asyncTask = new HttpAsyncTask(sb.toString(), "GET");
        Log.d(TAG, "requestGameInfo");
        asyncTask.execute(params, listener);
    }

    /**
     * Public form of showAskDialog that also checks and sets the isShowPopup guard. It builds the
     * dialog on the calling thread, so it must be called on the UI thread, unlike the start-game
     * path, which posts there itself.
     */
    public static void showAlertDialog(final Activity activity, final String desc, final String confirm
        , final String cancle, final DialogInterface.OnClickListener posPopUp, final DialogInterface.OnClickListener negPopUp) {
        if ( isShowPopup == true ) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
        isShowPopup = true;

        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar");
        dialog.setContentView(layoutId);

        //.. For Making Transparency.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        TextView info = (TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
        info.setText(desc);
        Button confirm_button = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
        //set text on the button
        confirm_button.setText(confirm);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = true;
                dialog.cancel();
            }
        });
        Button cancle_button = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
        cancle_button.setText(cancle);
        cancle_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isPositive) {
                    posPopUp.onClick(dialog, 0);
                } else {
                    negPopUp.onClick(dialog, 0);
                }

                //.. Set the flag for initialize that auto close start game dialog value
                isPositive = false;
                isShowPopup = false;
            }
        });
        dialog.show();
    }
}
