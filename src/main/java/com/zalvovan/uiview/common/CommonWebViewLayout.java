/*
 * Binds an already inflated web view dialog layout to behavior driven by a
 * CommonWebViewConfiguration. The constructor stores the activity, a resource context, the dialog,
 * an externally created WebView and a full-screen container. Only when a dialog is given does it
 * run initLayout, which finds each view by resource name through Utils.getViewId and
 * dialog.findViewById, wires click handlers that act on the WebView or close the dialog, and sets
 * visibility from the configuration. A missing view is logged and ends that init step early, so
 * fields that step would have filled stay null. Getters expose the found views to other code.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewLayout {
	private static final String TAG = CommonWebViewLayout.class.getCanonicalName();

	private Activity activity;
	/**
	 * Used only to look up the not-show-today label and the network error text. When null, the
	 * texts already in the layout are kept.
	 */
	private Context resourceContext;

	private FrameLayout webViewView;
	private FrameLayout fullScreenView;
	private LinearLayout controllerLayout;
	private ImageButton backPressedButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
	private Button floatingBackButton;
	private LinearLayout titlebarLayout;
	private View errorView;
	private RelativeLayout notShowToday;
	private ProgressBar progressBar;
	private TextView titleTextView;
	private TextView notShowTodayTextView;
	private CheckBox notShowTodayCheckBox;
    private Button closeButton;

	/**
	 * Supplied from outside and moved into webViewView by initWebView. Every click handler checks
	 * it for null on each click, not once at setup.
	 */
	private WebView webView;

	private CommonWebViewDialog dialog;
	private CommonWebViewConfiguration configuration;

	/**
	 * Without a dialog no view is looked up, so every view getter except getWebView and
	 * getFullScreenView returns null.
	 */
	public CommonWebViewLayout(Activity activity,
							   Context resourceContext,
							   CommonWebViewDialog dialog,
							   WebView webView,
							   FrameLayout fullScreenView,
							   CommonWebViewConfiguration configuration) {
		this.activity = activity;
		this.resourceContext = resourceContext;
		this.dialog = dialog;
		this.webView = webView;
		this.configuration = configuration;
		this.fullScreenView = fullScreenView;

		if (this.dialog != null) {
			initLayout();
		}
	}

	/**
	 * Order matters: initTitleBar must run before initProgressBar, because the progress bar offset
	 * reads titleTextView. Each step handles its own missing views and returns early, so one
	 * missing view does not stop the later steps.
	 */
	public void initLayout() {
		initCloseButton();
		initTitleBar();
		initStroke();
		initErrorView();
		initWebView();
		initFloatingBack();
		initController();
		initProgressBar();
		initNotShowToday();
	}

    /**
     * The only behavior wired here is closing the dialog. Visibility of the button is left as the
     * layout defines it.
     */
    private void initCloseButton() {
        closeButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");

                dialog.close();
            }
        });
    }
    
    /**
     * If either view is missing, the method returns before setting visibility, so the layout's
     * default is kept. A null configuration hides the bar.
     */
    private void initTitleBar() {
        titlebarLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }

        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
        	titlebarLayout.setVisibility(View.GONE);
        }
    }

    private void initStroke() {
    	// Falls back to "#FFCC00" when there is no configuration or its color is null or empty.
    	// The same default is used again below when parsing fails.
    	String strokeColor = (configuration == null) ? null : configuration.getStrokeColor();
    	if (TextUtils.isEmpty(strokeColor)) {
    		strokeColor = "#FFCC00";
    	}

    	// The title stroke is colored only when the title bar is used. A missing stroke view
    	// returns from the whole method, which also skips the dimmed stroke below.
    	if (configuration != null && configuration.isUseTitleBar()) {
        	View strokeTitleView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
        	if (strokeTitleView == null) {
        		Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
        		return;
        	}

        	// Color.parseColor throws IllegalArgumentException for an unknown name or malformed
        	// hex such as "#GG0000". The catches swap in the default color, so a bad configured
        	// value never aborts layout setup.
        	try {
        		strokeTitleView.setBackgroundColor(Color.parseColor(strokeColor));
        	} catch (NumberFormatException e) {
        		strokeTitleView.setBackgroundColor(Color.parseColor("#FFCC00"));
        	} catch (IllegalArgumentException e) {
        		strokeTitleView.setBackgroundColor(Color.parseColor("#FFCC00"));
        	}
        }

        if (configuration != null && configuration.isUseDim()) {
        	View strokeDimView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
    		if (strokeDimView == null) {
    			Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
    			return;
    		}

    		// Stroke width is 6 dp converted to pixels for the dialog's display, so the border
    		// looks the same thickness across screen densities.
    		int dpToPx = Utils.dpToPixel(6.0F, dialog.getContext());
        	// The cast requires the dimmed stroke view's background to be a GradientDrawable. A
        	// view with no background is skipped by the null check.
        	GradientDrawable strokeDrawable = (GradientDrawable) strokeDimView.getBackground();
        	if (strokeDrawable != null) {
        		try {
        			strokeDrawable.setStroke(dpToPx, Color.parseColor(strokeColor));
        		} catch (NumberFormatException e) {
        			strokeDrawable.setStroke(dpToPx, Color.parseColor("#FFCC00"));
        		}catch (IllegalArgumentException e) {
        			strokeDrawable.setStroke(dpToPx, Color.parseColor("#FFCC00"));
        		}
        	}
        }
    }

	/**
	 * The floating button only goes back when history exists. A tap with no back history does
	 * nothing.
	 */
	private void initFloatingBack() {
    	floatingBackButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
    	if (floatingBackButton == null) {
    		Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
    		return;
    	}

    	floatingBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : floatingBackButton");
				if (webView == null)
					return;

				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

    	// When dimming is off but the not-show-today row is shown, the bottom margin is set to 16.
    	// LayoutParams margins are raw pixels, not dp. The cast requires the button's parent to be
    	// a LinearLayout.
    	if (configuration != null) {
			if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
				LinearLayout.LayoutParams floatingBackButtonLayoutparams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
				floatingBackButtonLayoutparams.bottomMargin = 16;
				floatingBackButton.setLayoutParams(floatingBackButtonLayoutparams);
			}

    		// Shown only if configured and the WebView already has back history at setup time.
    		// Otherwise the layout's default visibility stays and must be changed elsewhere.
    		if (configuration.isUseFloatingBackButton()) {
    			if (webView != null && webView.canGoBack()) {
    				floatingBackButton.setVisibility(View.VISIBLE);
    			}
    		}
    	}
	}

	/**
	 * Buttons are looked up in order: back, forward, refresh, stop, browser, share. A missing one
	 * returns immediately, leaving later buttons null and skipping the visibility and enabled
	 * setup at the end.
	 */
	private void initController() {
    	controllerLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
    	if (controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

    	backPressedButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
    	if (backPressedButton == null) {
    		Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	backPressedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : backPressedButton");
				if (webView == null)
					return;

				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

    	forwardButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
    	if (forwardButton == null) {
    		Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : forwardButton");
				if (webView == null)
					return;

				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

    	refreshButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
    	if (refreshButton == null) {
    		Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	// After a reload starts, refresh is hidden and stop is shown. The stop handler does the
    	// reverse, so only one of the pair is visible after either tap.
    	refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : refreshButton");
				if (webView == null)
					return;

				webView.reload();

				if (refreshButton != null) {
					refreshButton.setVisibility(View.GONE);
				}
				if (stopButton != null) {
					stopButton.setVisibility(View.VISIBLE);
				}
			}
		});

    	// Stop is looked up after refresh's listener is attached. That listener reads the
    	// stopButton field at click time, so it sees the value assigned here.
    	stopButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
    	if (stopButton == null) {
    		Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : stopButton");
				if (webView == null)
					return;

				webView.stopLoading();

				if (stopButton != null) {
					stopButton.setVisibility(View.GONE);
				}
				if (refreshButton != null) {
					refreshButton.setVisibility(View.VISIBLE);
				}
			}
		});

    	browserButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
    	if (browserButton == null) {
    		Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	// Opens the WebView's current URL in whatever activity handles ACTION_VIEW, usually an
    	// external browser. An empty URL does nothing, and having no handler only prints the stack
    	// trace.
    	browserButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d(TAG, "User Click : browserButton");
    			if (webView == null) {
    				return;
    			}

    			String url = webView.getUrl();
    			if (!TextUtils.isEmpty(url)) {
    				try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
    			}
    		}
    	});

    	shareButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
    	if (shareButton == null) {
    		Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
    	}
    	// Sends the current URL as plain text through ACTION_SEND, letting the system choose the
    	// target app. An empty URL does nothing.
    	shareButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d(TAG, "User Click : shareButton");
    			if (webView == null) {
    				return;
    			}

    			String url = webView.getUrl();
    			if (!TextUtils.isEmpty(url)) {
    				try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        intent.setType("text/plain");
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
    			}
    		}
    	});

    	// When the controller bar is used, getControllerBarConfiguration is dereferenced for each
    	// flag, so it must not be null then. A null configuration hides the bar.
    	if (configuration != null && configuration.isUseControllerBar()) {
    		controllerLayout.setVisibility(View.VISIBLE);

    		// The configuration flags only enable or disable buttons. None of them hides a button.
    		if (configuration.getControllerBarConfiguration().isUseBack()) {
    			backPressedButton.setEnabled(true);
    		} else {
    			backPressedButton.setEnabled(false);
    		}
    		if (configuration.getControllerBarConfiguration().isUseForward()) {
    			forwardButton.setEnabled(true);
    		} else {
    			forwardButton.setEnabled(false);
    		}
    		// Both branches start with stop visible and refresh hidden, matching a page that is
    		// loading. The flag only decides whether that pair can be tapped.
    		if (configuration.getControllerBarConfiguration().isUseRefresh()) {
    			stopButton.setVisibility(View.VISIBLE);
    			refreshButton.setVisibility(View.GONE);
    			stopButton.setEnabled(true);
    			refreshButton.setEnabled(true);
    		} else {
    			stopButton.setVisibility(View.VISIBLE);
    			refreshButton.setVisibility(View.GONE);
    			stopButton.setEnabled(false);
    			refreshButton.setEnabled(false);
    		}
    		if (configuration.getControllerBarConfiguration().isUseBrowser()) {
    			browserButton.setEnabled(true);
    		} else {
    			browserButton.setEnabled(false);
    		}
    		if (configuration.getControllerBarConfiguration().isUseShare()) {
    			shareButton.setEnabled(true);
    		} else {
    			shareButton.setEnabled(false);
    		}
    	} else {
    		controllerLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * The progress bar starts hidden. Other code can show it through getProgressBar.
     */
    private void initProgressBar() {
    	progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
    	if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

    	// Pushes the bar below the title by adding the title text view's layout height. For
    	// example, a top margin of 0 and a height of 120 gives 120. This needs a fixed height,
    	// because WRAP_CONTENT (-2) or MATCH_PARENT (-1) would be added as negative numbers. The
    	// cast requires the bar's parent to be a FrameLayout.
    	if (configuration != null && configuration.isUseTitleBar()) {
    		FrameLayout.LayoutParams progressBarLayoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
    		progressBarLayoutParams.topMargin += titleTextView.getLayoutParams().height;
    		progressBar.setLayoutParams(progressBarLayoutParams);
    	}
    	progressBar.setVisibility(View.GONE);
    }

    /**
     * A missing row, checkbox or label ends the method early. Any listener already attached stays
     * in place.
     */
    private void initNotShowToday() {
    	notShowToday = (RelativeLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
		if (notShowToday == null) {
			Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
			return;
		}

		if (configuration != null && configuration.isUseNotShowToday()) {
			notShowToday.setVisibility(View.VISIBLE);
        } else {
        	notShowToday.setVisibility(View.GONE);
        }

		notShowTodayCheckBox = (CheckBox) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
		if (notShowTodayCheckBox == null) {
			Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		// Tapping the checkbox always closes the dialog. Before closing, it saves a record only if
		// the WebView currently has a non-empty URL. That check uses the WebView's URL, while the
		// saved "url" field comes from dialog.getUrl().
		notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null) {
					String url = webView.getUrl();
					if (!TextUtils.isEmpty(url)) {
						// The date is formatted with the device's default locale and time zone. It
						// is eight digits with no separators: four for the year, two for the
						// month, two for the day.
						String strDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("date", strDate);
							jsonObject.put("url", dialog.getUrl());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v(TAG, "User clicked checkbox. save info.\n" + jsonObject);
						// CommonWebViewDataManager keeps the saved record. Its handling of the
						// record is not part of this class.
						CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), jsonObject);
					}
				}
				dialog.close();
			}
		});

		// The label is looked up only after the checkbox is wired. If the label is missing, the
		// checkbox still works but the label text and click are not set.
		notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
		if (notShowTodayTextView == null) {
			Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		// The label text is replaced only when the string resource resolves to a non-empty value.
		// A missing resource is caught, and the layout text stays.
		if (resourceContext != null) {
			try {
				String notShowTodayText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_common_webview_not_show_today"));
				if (!TextUtils.isEmpty(notShowTodayText)) {
					notShowTodayTextView.setText(notShowTodayText);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

        // Tapping the label does exactly what tapping the checkbox does, saving the record when a
        // URL is loaded and then closing. Both handlers must be changed together to keep them in
        // step.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        String strDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("date", strDate);
                            jsonObject.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.v(TAG, "User clicked checkbox. save info.\n" + jsonObject);
                        CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), jsonObject);
                    }
                }
                dialog.close();
            }
        });
	}

    /**
     * The cast requires the error layout to be a ViewGroup. Its second child, at index 1, is
     * treated as the message text only when it exists and is a TextView.
     */
    private void initErrorView() {
    	errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
    	if (errorView == null) {
    		Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
    	}

    	if (((ViewGroup) errorView).getChildCount() >= 2) {
			View errorMessageView = ((ViewGroup) errorView).getChildAt(1);
			if (errorMessageView != null && errorMessageView instanceof TextView) {
				if (resourceContext != null) {
					try {
						// The network error text comes from resourceContext, not the activity. The
						// layout text is kept when that context is null, the resource is missing
						// or the string is empty.
						String networkError = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
						if (!TextUtils.isEmpty(networkError)) {
							((TextView) errorMessageView).setText(networkError);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

    	// Tapping anywhere on the error view reloads the current page. Showing and hiding this
    	// view is left to other code through getErrorView.
    	errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "errorView click");
				if (webView != null) {
					webView.reload();
				}
			}
		});
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
    	// A missing container returns before the full-screen view is attached, so both steps are
    	// skipped.
    	webViewView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
    	if (webViewView == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

    	// A view that already has a parent makes addView throw IllegalStateException, so the
    	// WebView is first detached. The cast assumes that old parent is a FrameLayout. Index 0
    	// draws it beneath any sibling overlays in the container, such as the error view.
    	if (webView != null) {
			if (webView.getParent() != null) {
				((FrameLayout) webView.getParent()).removeView(webView);
			}
			webViewView.addView(webView, 0);
      	}

    	// The full-screen container is detached from any earlier FrameLayout parent in the same
    	// way. It is then appended last, so it draws above the frame's other children.
    	FrameLayout fullDimview = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
		if (fullDimview == null) {
			Log.w(TAG, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
			return;
		}

    	if (fullScreenView != null) {
			if (fullScreenView.getParent() != null) {
				((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
			}
			fullDimview.addView(fullScreenView);
		}
    }

    /**
     * Returns the WebView exactly as passed in, whether or not initLayout ran.
     */
    public WebView getWebView() {
    	return webView;
    }

    /**
     * This and the following getters return null when the view was not found or an early return
     * skipped its lookup.
     */
    public FrameLayout getWebViewFrameLayout() {
    	return webViewView;
    }

    public FrameLayout getFullScreenView() {
    	return fullScreenView;
    }

    public ProgressBar getProgressBar() {
    	return progressBar;
    }

    public LinearLayout getControllerLayout() {
    	return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
    	return backPressedButton;
    }

    public ImageButton getForwardButton() {
    	return forwardButton;
    }

    public ImageButton getRefreshButton() {
    	return refreshButton;
    }

    public ImageButton getStopButton() {
    	return stopButton;
    }

    public Button getFloatingBackButton() {
    	return floatingBackButton;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }
    
    public TextView getTitleTextView() {
        return titleTextView;
    }
    
    public View getErrorView() {
    	return errorView;
	}
    
    public RelativeLayout getNotShowToday() {
		return notShowToday;
	}

    public Button getCloseButton() {
        return closeButton;
    }
}
