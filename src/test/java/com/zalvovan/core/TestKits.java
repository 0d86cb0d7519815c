package com.zalvovan.core;

import android.net.Uri;

import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test support: stand-in kits that record the deep links of a host and the platform logs that reach the log kit. */
public final class TestKits {
  private TestKits() {
  }

  /** The deep links that reach this host from now on (it replaces the host's kit). */
  public static List<Uri> deepLinks(String host) {
    List<Uri> links = new CopyOnWriteArrayList<>();
    ActivityManager.getInstance().addDeepLink(host, links::add);
    return links;
  }

  /** The platform logs ({"I_LogId", "I_LogDetailId", "I_LogDes"}) that reach the log kit from now on (it replaces it). */
  public static List<JSONObject> platformLogs() {
    List<JSONObject> logs = new CopyOnWriteArrayList<>();
    TransferManager.getInstance().addTransfer(new ITransfer() {
      @Override
      public String getKitName() {
        return "Log";
      }

      @Override
      public void onReceived(Transfer.TransferMessage message) {
        try {
          logs.add(new JSONObject(message.requestParams.getString("logDataJSON")));
        } catch (JSONException e) {
          throw new AssertionError(e);
        }
      }
    });
    return logs;
  }
}
