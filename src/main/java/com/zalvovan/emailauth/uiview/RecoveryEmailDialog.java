/*
 * A themed, title-less dialog that shows a recovery email address and reports the user's choice to
 * an Executor.EmailAuthViewListener before dismissing itself. The close button and the back key
 * each report resultCode -1 with "user cancel", and the confirm button reports 0 with "show". The
 * activity's system UI visibility flags are copied once at construction and reapplied whenever the
 * dialog window regains focus, so the dialog matches the activity's system bar state.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

public class RecoveryEmailDialog extends Dialog {
    private static final String TAG = RecoveryEmailDialog.class.getName();
    private Activity activity;
    private String emailAddress;
    private Executor.EmailAuthViewListener listener = null;
    /**
     * Snapshot of the activity decor view flags taken in the constructor; later changes on the
     * activity are not picked up.
     */
    private int systemUiVisibility = 0;

    /**
     * requestFeature must run before any content is set, so the window is set up here rather than
     * in onCreate. SOFT_INPUT_ADJUST_NOTHING stops the layout from resizing or panning when a
     * keyboard appears.
     */
    public RecoveryEmailDialog(Activity context, int theme, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(context, theme);
        this.activity = context;
        this.emailAddress = emailAddress;
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(Utils.getDrawableId(context.getApplicationContext(), "nm_email_auth_background_color"));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        systemUiVisibility = context.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and view ids are resolved by resource name at runtime. A view missing from the
        // layout only logs a warning and leaves that control without behaviour.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        Button closeRecoveryEmailButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if ( closeRecoveryEmailButton == null ) {
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            closeRecoveryEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";

                    // The listener hears the result before the dialog dismisses itself, and a null
                    // listener is allowed.
                    if (listener != null) {
                        listener.onResult(response);
                    }

                    RecoveryEmailDialog.this.dismiss();
                }
            });
        }

        Button confirmRecoveryEmailButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if ( confirmRecoveryEmailButton == null ) {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            confirmRecoveryEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = 0;
                    response.resultMessage = "show";

                    if (listener != null) {
                        listener.onResult(response);
                    }

                    RecoveryEmailDialog.this.dismiss();
                }
            });
        }

        TextView emailAddressTextView = (TextView) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (emailAddressTextView == null) {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            // A null or empty address keeps whatever text the layout defines.
            if (!TextUtils.isEmpty(emailAddress)) {
                emailAddressTextView.setText(emailAddress);
            }
        }
    }

    /**
     * Reapplying the stored flags on every focus gain, not just once, restores them after anything
     * changed them while the dialog was unfocused.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View view = window.getDecorView();
                if (view != null) {
                    view.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";

        if (listener != null) {
            listener.onResult(response);
        }
        super.onBackPressed();
    }
}
