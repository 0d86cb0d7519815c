// Stand-in for the nmss anti-cheat SDK (nmss.app), which no registry serves: called members only. It keeps its
// state and logs it (tag "NmssSa"); it never vouches for the app: the certificate value is empty and the
// integrity check reports an error.
package nmss.app;

import android.app.Activity;
import android.util.Log;

public final class NmssSa {
    private static final NmssSa INSTANCE = new NmssSa();
    private Activity activity;
    private String userId;

    private NmssSa() {
    }

    public static NmssSa getInstObj() {
        return INSTANCE;
    }

    public void init(Activity activity, Object callback) {
        this.activity = activity;
        Log.i("NmssSa", "init");
    }

    public void run(String userId) {
        if (activity == null) {
            Log.e("NmssSa", "run before init");
            return;
        }
        this.userId = userId;
        Log.i("NmssSa", "run " + userId);
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    public String getCertValue(String serverToken) {
        return "";
    }

    public void onPause() {
        Log.i("NmssSa", "pause " + userId);
    }

    public void onResume() {
        Log.i("NmssSa", "resume " + userId);
    }

    /** Returns true when the app fails the integrity check, which it always does here. */
    public boolean detectApkIntgError(boolean checkSignature, boolean checkFiles) {
        Log.w("NmssSa", "app integrity not verified");
        return true;
    }

    public void GetPoint(float x, float y) {
        Log.d("NmssSa", "point " + x + "," + y);
    }
}
