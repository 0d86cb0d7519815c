/*
 * Stand-in for the game's own part (the host game that embeds this SDK): an Activity that sets the game code and the
 * gateway, starts the SDK with Session.createSession and signs in, and forwards its intents, lifecycle and activity results
 * to the SDK; it also starts the crash reporter as a game does. It prints what the SDK reports.
 */
package com.zalvovan.host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

public class HostActivity extends Activity {
  public static final String EXTRA_GAME_CODE = "gameCode";
  public static final String EXTRA_GATEWAY_URL = "gatewayUrl";
  public static final String EXTRA_CRASH_SERVER_URL = "crashServerUrl";

  /** The sign-in result once it arrived, else null. */
  public volatile com.zalvovan.Result signInResult;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ConfigurationImpl.getInstance().setGameCode(getIntent().getStringExtra(EXTRA_GAME_CODE));
    ConfigurationImpl.getInstance().setGatewayUrl(getIntent().getStringExtra(EXTRA_GATEWAY_URL));
    CrashReportConfig crashConfig = new CrashReportConfig();
    crashConfig.setServerUrl(getIntent().getStringExtra(EXTRA_CRASH_SERVER_URL));
    CrashReporter.initialize(this, getIntent().getStringExtra(EXTRA_GAME_CODE), crashConfig);
    System.out.println("createSession: " + Session.createSession(this));
    Session.getInstance().signIn(result -> {
      signInResult = result;
      System.out.println("signIn: " + result);
      if (result.isSuccess()) {
        System.out.println("signed-in player id: " + Session.getInstance().getPlayerID());
        CrashReporter.setUserKey(Session.getInstance().getPlayerID());
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    ActivityManager.getInstance().onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityManager.getInstance().onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    ActivityManager.getInstance().onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityManager.getInstance().onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ActivityManager.getInstance().onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    ActivityManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ActivityManager.getInstance().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
  }
}
