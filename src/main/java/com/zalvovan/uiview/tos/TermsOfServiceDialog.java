/*
 * Shows a full-screen dialog with two web pages, a terms page and a personal-information page,
 * each with an agree toggle and an optional cancel toggle, and records the user's choice.
 * adjustLayout builds the whole view tree on create and again whenever the host calls
 * onConfigurationChanged. The two WebViews and a set of boolean flags live outside that tree, so
 * load progress, load errors and toggle choices carry over each rebuild. Every toggle click ends
 * in checkAllAgree, which records agreement or cancellation, sets the public result flags and
 * dismisses. The host must forward onConfigurationChanged, onResume and onPause, since they are
 * plain methods and not framework overrides.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TermsOfServiceDialog extends Dialog {
	private static final String TAG = TermsOfServiceDialog.class.getName();

	private LinearLayout tosAgreeTotalLayout;
	private LinearLayout tosAgreeLayout;
	private LinearLayout termsAgreeLayout;
	private LinearLayout personalAgreeLayout;
	private RoundLinearLayout termsRoundLinearLayout;
	private RoundLinearLayout personalRoundLinearLayout;

	private TextView titleTextView;
	private TextView termsAgreeTextView;
	private TextView personalAgreeTextView;
	private TextView termsAgreeCancelTextView;
	private TextView personalAgreeCancelTextView;

	private FrameLayout termsAgreeButtonLayout;
	private FrameLayout personalAgreeButtonLayout;
	private FrameLayout termsAgreeCancelButtonLayout; 
	private FrameLayout personalAgreeCancelButtonLayout; 

	private ImageView termsAgreeCheckImageView;
	private ImageView personalAgreecheckImageView;
	private ImageView termsAgreeCancelCheckImageView;
	private ImageView personalAgreeCancelcheckImageView;

	private WebView termsWebView;
	private WebView personalWebView;

	private ProgressBar termsProgressBar;
	private ProgressBar personalProgressBar;

	private View errorViewTerms;
	private View errorViewPersonal;

	/**
	 * Tags set on the two WebViews; the shared webViewClient and webChromeClient compare against
	 * TERMS_WEBVIEW_TAG to tell which page fired a callback, and treat any other tag as the
	 * personal page.
	 */
	private final String TERMS_WEBVIEW_TAG = "TERMS_WEBVIEW_TAG";
	private final String PERSONAL_WEBVIEW_TAG = "PERSONAL_WEBVIEW_TAG";
	/**
	 * Passed as the duration argument of the toast shown in checkAllAgree.
	 */
	private final int TERMS_OF_SERVICE_TOAST_TIME = 1;

	private Activity activity;
	private Context resourceContext;

	/**
	 * Result flags for the caller, read after the dialog closes; only checkAllAgree sets them, and
	 * only to true.
	 */
	public boolean isSelectedTermsOfService;
	public boolean isSelectedPersonal;
	public boolean isSelectedTermsOfServiceCancel;
	public boolean isSelectedPersonalCancel;

	private String termsURL;
	private String personalURL;
	/**
	 * Compared with TermsOfService.LOCATION_INFO and TermsOfService.TERMS_OF_SERVICE to choose the
	 * title, the cancel toggles, the agree button look and what checkAllAgree records.
	 */
	private int location;
	/**
	 * System UI flags captured from the activity's decor view in the constructor and reapplied to
	 * this dialog's window whenever it regains focus.
	 */
	private int systemUiVisibility;

	// This parameter is used to know if they have been selected for termsAgree, personalAgree, termsAgreeCancel, personalAgreeCancel.
	private boolean isSelectedTermsButtonForConfigurationChanged;
	private boolean isSelectedPersonalButtonForConfigurationChanged;
	private boolean isSelectedTermsCancelButtonForConfigurationChanged;
	private boolean isSelectedPersonalCancelButtonForConfigurationChanged;
	/**
	 * Start true because initWebView begins both loads at once; the page callbacks update them so
	 * a rebuild in the middle of a load shows the bars again.
	 */
	private boolean isVisibleTermsProgressBar;
	private boolean isVisiblePersonalProgressBar;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads them to show or
	 * hide the error view, and initWebView reloads a page whose flag is still set.
	 */
	private boolean isErrorTerms = false;;
	private boolean isErrorPersonal = false;;

	public TermsOfServiceDialog(Activity activity, String termsURL, String personalURL, int location /* TermsOfService.LOCATION_INFO or TermsOfService.TERMS_OF_SERVICE */,int theme) {
		super(activity, theme);

		/* Set property of Window */
		final Window window = getWindow();
		if (window != null) {
			// requestFeature must come before any content is set, which is why it sits in the
			// constructor, ahead of the setContentView call that onCreate reaches through
			// adjustLayout.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);	
		}

		this.activity = activity;

		this.termsURL = termsURL;
		this.personalURL = personalURL;
		this.location = location;
		final Window activityWindow = activity.getWindow();
		// Copies the activity's system bar flags so the dialog window shows the same bar state as
		// the activity beneath it.
		systemUiVisibility = activityWindow.getDecorView().getSystemUiVisibility();	
		if (window != null) {
			window.getDecorView().setSystemUiVisibility(systemUiVisibility);
		}
		isVisibleTermsProgressBar = true;
		isVisiblePersonalProgressBar = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Set property of Dialog */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final Window window = getWindow();
			if (window != null) {
				// Hardware acceleration is requested only from API 11 up, where the flag exists.
				window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}

		/* Set Layout of TermsOfService */
		adjustLayout();
	}

	/*
	 * Call onConfigurationChanged() to adjust the layout when the screen orientation is changed.
	 */
	public void onConfigurationChanged() {
		// Rebuilds the whole layout for the new configuration; the existing WebViews are moved
		// into the new containers and the ForConfigurationChanged flags restore the toggle states.
		adjustLayout();
	}

	public void onResume() {
		// Forwards the host's resume to both WebViews; the null checks cover calls after dismiss
		// has destroyed them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (termsWebView != null) {
				termsWebView.onResume();
			}
			if (personalWebView != null) {
				personalWebView.onResume();
			}
		}
	}
	
	public void onPause() {
		// Forwards the host's pause to both WebViews so their content stops working while the host
		// is paused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (termsWebView != null) {
				termsWebView.onPause();
			}
			if (personalWebView != null) {
				personalWebView.onPause();
			}
		}
	}

	@Override
	public void dismiss() {
		// The WebViews are destroyed before the dialog closes and the fields nulled, so the later
		// lifecycle calls and error-view click handlers skip them, and a new layout build would
		// create fresh ones.
		Utils.destroyWebView(termsWebView);
		termsWebView = null;
		Utils.destroyWebView(personalWebView);
		personalWebView = null;
		super.dismiss();
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);

		// Reapplies the flags captured in the constructor each time the dialog window gains focus,
		// keeping it in step with the activity.
		if(hasFocus) {
			final Window window = getWindow();
			if (window != null) {
				final View decorview = window.getDecorView();
				if (decorview != null) {
					decorview.setSystemUiVisibility(systemUiVisibility);
				}
			}
		}
	} 

	private void adjustLayout() {

		// setContentView replaces the entire view tree, so every view reference below must be
		// looked up again; references from the previous tree no longer belong to the window.
		setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos"));

		// Runs first so the WebViews, whether new or kept from a previous build, are inserted at
		// the bottom of their new containers.
		initWebView();

		modifyResourcesLocale(); // Must run before the init methods below, which use resourceContext.

		// The title and the button labels read strings through resourceContext, which is why they
		// run after modifyResourcesLocale.
		initTitleTextView();

		// Must run before initButton and initLayout, both of which use the four button layout
		// fields it fills.
		initButtonLayout();

		initButton();
		initLayout();

		// Restores progress bar visibility from the isVisible flags kept across rebuilds.
		initProgressBar();

		// The error views come last so they can use resourceContext and copy state from the views
		// of the previous tree.
		initErrorViewTerms();
		initErrorViewPersonal();
	}

	private void initLayout() {
		tosAgreeTotalLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
		tosAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_layout"));
		termsAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_layout"));
		personalAgreeLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_layout"));

		termsRoundLinearLayout = (RoundLinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_round_layout"));
		personalRoundLinearLayout = (RoundLinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_round_layout"));
		// On API 11 through 17 the rounded layouts are switched to software layers; other versions
		// keep the default layer type.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			termsRoundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			personalRoundLinearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// With no terms URL the terms section is hidden and both its toggles start selected, so
		// checkAllAgree only waits for the personal toggle; the flags keep this after a rebuild.
		if(true == TextUtils.isEmpty(termsURL)) {
			termsAgreeLayout.setVisibility(View.GONE);
			termsAgreeButtonLayout.setSelected(true);
			termsAgreeCancelButtonLayout.setSelected(true);
			isSelectedTermsButtonForConfigurationChanged = true;
			isSelectedTermsCancelButtonForConfigurationChanged = true;
		}
		
		if(true == TextUtils.isEmpty(personalURL)) {
			personalAgreeLayout.setVisibility(View.GONE);
			personalAgreeButtonLayout.setSelected(true);
			personalAgreeCancelButtonLayout.setSelected(true);
			isSelectedPersonalButtonForConfigurationChanged = true;
			isSelectedPersonalCancelButtonForConfigurationChanged = true;
		}

		// Outside LOCATION_INFO the cancel toggles are hidden and pre-selected; checkAllAgree
		// still never dismisses on cancel in that mode because its cancel branch also requires
		// LOCATION_INFO.
		if(TermsOfService.LOCATION_INFO != location) {
			termsAgreeCancelButtonLayout.setVisibility(View.GONE);
			termsAgreeCancelButtonLayout.setSelected(true);
			personalAgreeCancelButtonLayout.setVisibility(View.GONE);
			personalAgreeCancelButtonLayout.setSelected(true);
			isSelectedTermsCancelButtonForConfigurationChanged = true;
			isSelectedPersonalCancelButtonForConfigurationChanged = true;
		}
		
		// With only the terms section left, the agree area is given a weight sum of 1 and padded
		// by 50 pixels on the top and bottom in portrait, or on the left and right in landscape.
		if(true == TextUtils.isEmpty(personalURL)) {
			tosAgreeLayout.setWeightSum(1);	
			tosAgreeLayout.setGravity(Gravity.NO_GRAVITY);
			if(Configuration.ORIENTATION_PORTRAIT == activity.getApplicationContext().getResources().getConfiguration().orientation) {
				tosAgreeTotalLayout.setPadding(0, 50, 0, 50);
			} else {
				tosAgreeTotalLayout.setPadding(50, 0, 50, 0);
			}
		}
		
		// Reapplies each toggle's state from its flag after inflation; a selected toggle also gets
		// the pressed check image, while the else branches leave the image as the layout inflated
		// it.
		if(true == isSelectedTermsButtonForConfigurationChanged) {
			termsAgreeButtonLayout.setSelected(true);
			termsAgreeCheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
		} else {
			termsAgreeButtonLayout.setSelected(false);
		}

		if(true == isSelectedTermsCancelButtonForConfigurationChanged) {
			termsAgreeCancelButtonLayout.setSelected(true);
			termsAgreeCancelCheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
		} else {
			termsAgreeCancelButtonLayout.setSelected(false);
		}

		if(true == isSelectedPersonalButtonForConfigurationChanged) {
			personalAgreeButtonLayout.setSelected(true);
			personalAgreecheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
		} else {
			personalAgreeButtonLayout.setSelected(false);
		}

		if(true == isSelectedPersonalCancelButtonForConfigurationChanged) {
			personalAgreeCancelButtonLayout.setSelected(true);
			personalAgreeCancelcheckImageView.setBackgroundResource(Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed"));
		} else {
			personalAgreeCancelButtonLayout.setSelected(false);
		}
	}

	private void initErrorViewTerms() {
		// The error container is expected to hold at least two children, the second being the
		// message label; with fewer children or a non-TextView label, the layout's own text stays.
		View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_error_layout"));
		if(errorView == null) {
			Log.w(TAG, "nm_tos_terms_error_layout is not found.");
			return;
		}

		ViewGroup errorViewGroup = (ViewGroup) errorView;
		if(errorViewGroup.getChildCount() >= 2) {
			View errorTextView = errorViewGroup.getChildAt(1);
			if(errorTextView != null && errorTextView instanceof TextView) {
				// resourceContext can be null if modifyResourcesLocale returned early; the label
				// then keeps its inflated text, and a missing string resource is only printed.
				if(resourceContext != null) {
					try {
						String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
						if(TextUtils.isEmpty(errorText) == false) {
							((TextView)errorTextView).setText(errorText);
						}
					} catch(Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Tapping the error view reloads the terms page; onPageStarted then clears the error flag
		// and shows the progress bar again.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "errorView click");
				if(termsWebView != null) {
					termsWebView.reload();
				}
			}
		});

		/* in case error view already exist */
		if(errorViewTerms != null) {
			// errorViewTerms still points at the view from the tree that setContentView replaced,
			// so its visibility and enabled state are copied onto the new view before the field is
			// swapped.
			errorView.setVisibility(errorViewTerms.getVisibility());
			errorView.setEnabled(errorViewTerms.isEnabled());
		}
		errorViewTerms = errorView;
	}

	private void initErrorViewPersonal() {
		// Same steps as initErrorViewTerms, applied to the personal error container and
		// personalWebView.
		View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_error_layout"));
		if(errorView == null) {
			Log.w(TAG, "nm_tos_personal_error_layout is not found.");
			return;
		}

		ViewGroup errorViewGroup = (ViewGroup) errorView;
		if(errorViewGroup.getChildCount() >= 2) {
			View errorTextView = errorViewGroup.getChildAt(1);
			if(errorTextView != null && errorTextView instanceof TextView) {
				if(resourceContext != null) {
					try {
						String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
						if(TextUtils.isEmpty(errorText) == false) {
							((TextView)errorTextView).setText(errorText);
						}
					} catch(Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "errorView click");
				if(personalWebView != null) {
					personalWebView.reload();
				}
			}
		});

		/* in case error view already exist */
		if(errorViewPersonal != null) {
			// Carries the personal error view's visibility and enabled state over from the
			// replaced tree.
			errorView.setVisibility(errorViewPersonal.getVisibility());
			errorView.setEnabled(errorViewPersonal.isEnabled());
		}
		errorViewPersonal = errorView;
	}

	private void setErrorViewTerms() {
		// Called from onPageFinished; shows the terms error view only if onReceivedError flagged
		// the load that just ended.
		if(errorViewTerms == null) {
			Log.w(TAG, "errorViewTerms is null");
			return;
		}
		Log.v(TAG, "isErrorTerms : " + isErrorTerms);
		if(isErrorTerms) {
			errorViewTerms.setVisibility(View.VISIBLE);
		} else {
			errorViewTerms.setVisibility(View.GONE);
		}
	}

	private void setErrorViewPersonal() {
		// Personal counterpart of setErrorViewTerms, driven by isErrorPersonal.
		if(errorViewPersonal == null) {
			Log.w(TAG, "errorViewPersonal is null");
			return;
		}
		Log.v(TAG, "isErrorPersonal : " + isErrorPersonal);
		if(isErrorPersonal) {
			errorViewPersonal.setVisibility(View.VISIBLE);
		} else {
			errorViewPersonal.setVisibility(View.GONE);
		}
	}

	private void setTermsProgressBar(int visibility) {
		// The null check covers layouts without a progress bar, which initProgressBar only logs.
		if(termsProgressBar == null) {
			Log.w(TAG, "termsProgressBar is null");
			return;
		}
		termsProgressBar.setVisibility(visibility);
	}

	private void setPersonalProgressBar(int visibility) {
		if(personalProgressBar == null) {
			Log.w(TAG, "personalProgressBar is null");
			return;
		}
		personalProgressBar.setVisibility(visibility);
	}

	private void modifyResourcesLocale() {

		// Keeps string lookups in step with the JVM default locale: if it differs from the first
		// locale in the resource configuration, the configuration is set to the default and
		// resourceContext is built from it.
		Locale defLocale = Locale.getDefault();
		if(defLocale == null) {
			Log.w(TAG, "Locale.getDefault() is null");
			return;
		}

		Resources resources = activity.getApplicationContext().getResources();
		Configuration configuration = resources.getConfiguration();
		if(configuration == null) {
			Log.w(TAG, "android.content.res.Configuration is null");
			return;
		}

		Locale configLocale = null;

		// From API 24 the configuration holds a LocaleList whose first entry is used; older
		// versions keep a single locale field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList locales = configuration.getLocales();
			if(locales.size() > 0) {
				configLocale = locales.get(0);
			}
		} else {
			configLocale = configuration.locale;
		}

		// A null or missing configuration locale leaves an empty string, which differs from any
		// default locale with a non-empty name, so the update below runs.
		String configLocaleString = "";
		if(configLocale != null) {
			configLocaleString = configLocale.toString();
		}

		Log.d(TAG, "Locale.getDefault(): " + defLocale.toString() + ", Configuration.locale: " + configLocaleString);

		// For example, a default of ko_KR against a configuration of en_US fails the equals check,
		// so the configuration is switched to ko_KR and applied to the base context's resources.
		if(defLocale.toString().equals(configLocaleString) == false) {
			/* If system default locale is changed, configuration locale should be also changed. */
			Log.d(TAG, "Set Default Locale.");

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				configuration.setLocales(new LocaleList(defLocale));
			} else {
				configuration.locale = defLocale;
			}

			resources = activity.getBaseContext().getResources();
			resources.updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		}

		// Below API 25 strings come from the base context, whose resources were updated above;
		// from API 25 a configuration context is created from the same configuration object
		// instead.
		resourceContext = activity.getBaseContext();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {  // SDK_INT >= 25.
			resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
		}
	}

	private void initProgressBar() {		
		termsProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_progressbar"));
		if(termsProgressBar == null) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
		personalProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_progressbar"));
		if(personalProgressBar == null) {
			Log.w(TAG, "nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
		
		// The bars start visible; after a rebuild they follow the last page callback, so a
		// finished page keeps its bar hidden.
		if(true == isVisibleTermsProgressBar) {
			setTermsProgressBar(View.VISIBLE);
		} else {
			setTermsProgressBar(View.GONE);
		}
		
		if(true == isVisiblePersonalProgressBar) {
			setPersonalProgressBar(View.VISIBLE);
		} else {
			setPersonalProgressBar(View.GONE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {		
		// Each WebView is created and starts loading only once; later builds skip this block and
		// reuse the running instance.
		if(termsWebView == null) {
			termsWebView = new WebView(activity);
			FrameLayout.LayoutParams termsWebViewFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			termsWebView.setLayoutParams(termsWebViewFrameLayoutParams);
			// JavaScript, plugins and multiple windows are turned on for the loaded pages; both
			// WebViews share the same two client objects and are told apart by their tags.
			termsWebView.getSettings().setJavaScriptEnabled(true);
			termsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			termsWebView.getSettings().setSupportMultipleWindows(true);
			termsWebView.setTag(TERMS_WEBVIEW_TAG);
			termsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			termsWebView.setWebViewClient(webViewClient);
			termsWebView.setWebChromeClient(webChromeClient);
			termsWebView.loadUrl(termsURL);
		}
		FrameLayout termsWebViewLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_webview_layout"));
		if(termsWebView != null) {
			// A kept WebView is still attached to the container of the replaced tree, and a view
			// can have only one parent, so it is detached first; the cast assumes that parent is a
			// FrameLayout.
			if(termsWebView.getParent() != null) {
				((FrameLayout)termsWebView.getParent()).removeView(termsWebView);
			}
			// Index 0 puts the WebView at the bottom of the FrameLayout so the progress bar and
			// error view inside the same container draw above it.
			termsWebViewLayout.addView(termsWebView, 0);
			// A page whose last load failed is loaded again when the layout is rebuilt.
			if(isErrorTerms == true) {
				termsWebView.loadUrl(termsURL);
			}
		}

		if(personalWebView == null) {
			// Same setup as the terms WebView, tagged for the personal page and loading
			// personalURL.
			personalWebView = new WebView(activity);
			FrameLayout.LayoutParams personalWebViewFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			personalWebView.setLayoutParams(personalWebViewFrameLayoutParams);
			personalWebView.getSettings().setJavaScriptEnabled(true);
			personalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			personalWebView.getSettings().setSupportMultipleWindows(true);
			personalWebView.setTag(PERSONAL_WEBVIEW_TAG);
			personalWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			personalWebView.setWebViewClient(webViewClient);
			personalWebView.setWebChromeClient(webChromeClient);
			personalWebView.loadUrl(personalURL);
		}
		FrameLayout personalWebViewLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_webview_layout"));
		if(personalWebView != null) {
			if(personalWebView.getParent() != null) {
				((FrameLayout)personalWebView.getParent()).removeView(personalWebView);
			}
			// Index 0 keeps the personal progress bar and error view drawn above the page.
			personalWebViewLayout.addView(personalWebView, 0);
			if(isErrorPersonal == true) {
				personalWebView.loadUrl(personalURL);
			}
		}
	}

	private void initTitleTextView() {
		// A missing title view is logged and leaves the method before any string lookup.
		titleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));		
		if(titleTextView == null) {
			Log.w(TAG, "nm_termsOfService_view_title is not found. nm_tos_view.xml is modified?");
			return;
		}

		String title = "";
		try {
			// LOCATION_INFO uses the lbs title string and every other location the general title;
			// each falls back to the application context's resources when resourceContext is null.
			if(TermsOfService.LOCATION_INFO == location) {
				if(resourceContext != null) {
					int resourceId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_lbs_title");
					title = resourceContext.getString(resourceId);
				} else {
					int resourceId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_lbs_title");
					title = activity.getApplicationContext().getResources().getString(resourceId);
				}
			} else {
				if(resourceContext != null) {
					int resourceId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_title");
					title = resourceContext.getString(resourceId);
				} else {
					int resourceId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_title");
					title = activity.getApplicationContext().getResources().getString(resourceId);
				}
			}
			titleTextView.setText(title);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each of the four toggles works the same way: a click flips the layout's selected state,
	 * swaps its check image between the plain and pressed drawables, mirrors the state into its
	 * ForConfigurationChanged flag and then calls checkAllAgree.
	 */
	private void initButtonLayout() {
		termsAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_button_layout"));
		personalAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_button_layout"));
		termsAgreeCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_button_layout"));
		personalAgreeCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_button_layout"));

		termsAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Log.v(TAG, "termsAgreeButtonLayout click");				

				// For example, a first click on an unselected terms toggle shows the pressed
				// check, selects it and sets its flag to true; a second click reverses all three.
				if(true == termsAgreeButtonLayout.isSelected()) {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					termsAgreeCheckImageView.setBackgroundResource(resourceId);
					termsAgreeButtonLayout.setSelected(false);
					isSelectedTermsButtonForConfigurationChanged = false;
				} else {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					termsAgreeCheckImageView.setBackgroundResource(resourceId);
					termsAgreeButtonLayout.setSelected(true);
					isSelectedTermsButtonForConfigurationChanged = true;
				}
				checkAllAgree();
			}
		});

		// Cancel toggle for the terms page; its selection only leads to dismissal in LOCATION_INFO
		// mode.
		termsAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(true == termsAgreeCancelButtonLayout.isSelected()) {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					termsAgreeCancelCheckImageView.setBackgroundResource(resourceId);
					termsAgreeCancelButtonLayout.setSelected(false);
					isSelectedTermsCancelButtonForConfigurationChanged = false;
				} else {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					termsAgreeCancelCheckImageView.setBackgroundResource(resourceId);
					termsAgreeCancelButtonLayout.setSelected(true);
					isSelectedTermsCancelButtonForConfigurationChanged = true;
				}
				checkAllAgree();
			}
		});

		// Agree toggle for the personal page; with the terms toggle also selected, this click
		// completes agreement.
		personalAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(true == personalAgreeButtonLayout.isSelected()) {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					personalAgreecheckImageView.setBackgroundResource(resourceId);					
					personalAgreeButtonLayout.setSelected(false);		
					isSelectedPersonalButtonForConfigurationChanged = false;
				} else {					
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					personalAgreecheckImageView.setBackgroundResource(resourceId);					
					personalAgreeButtonLayout.setSelected(true);	
					isSelectedPersonalButtonForConfigurationChanged = true;
				}
				checkAllAgree();
			}
		});

		// Cancel toggle for the personal page, paired with the terms cancel toggle in
		// checkAllAgree.
		personalAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(true == personalAgreeCancelButtonLayout.isSelected()) {
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check");
					personalAgreeCancelcheckImageView.setBackgroundResource(resourceId);					
					personalAgreeCancelButtonLayout.setSelected(false);		
					isSelectedPersonalCancelButtonForConfigurationChanged = false;
				} else {					
					int resourceId = Utils.getResourceId(activity, "drawable", "nm_tos_agree_check_pressed");
					personalAgreeCancelcheckImageView.setBackgroundResource(resourceId);					
					personalAgreeCancelButtonLayout.setSelected(true);	
					isSelectedPersonalCancelButtonForConfigurationChanged = true;
				}
				checkAllAgree();
			}
		});
	}

	private void initButton() {
		// Fills the check image fields that initLayout and the click listeners change.
		termsAgreeCheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_imageview"));		
		personalAgreecheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_imageview"));
		termsAgreeCancelCheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_imageview"));		
		personalAgreeCancelcheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_imageview"));		

		termsAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_textview"));	

		// Labels come from resourceContext when modifyResourcesLocale set it, otherwise from the
		// application context; both branches do the same work apart from that source.
		if(resourceContext != null) {
			int resourceId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_accept"); 
			String termsAgreeText = resourceContext.getString(resourceId);
			termsAgreeTextView.setText(termsAgreeText);			
			termsAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview"));
			resourceId = Utils.getResourceId(resourceContext, "string", "nm_terms_of_service_cancel"); 
			String termsCancelText = resourceContext.getString(resourceId);
			termsAgreeCancelTextView.setText(termsCancelText);			

			personalAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));			
			// The personal agree label reuses the terms accept string.
			personalAgreeTextView.setText(termsAgreeText);
			personalAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview"));

			// In LOCATION_INFO mode the terms agree button gets the pressed background and black
			// text.
			if(TermsOfService.LOCATION_INFO == location) {
				int resid = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");
				termsAgreeButtonLayout.setBackgroundResource(resid);
				termsAgreeTextView.setTextColor(Color.BLACK);
			}
		} else {
			// Fallback path using the application context's resources, with the same lookups and
			// LOCATION_INFO styling as above.
			int resourceId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_accept"); 
			String termsAgreeText = activity.getApplicationContext().getResources().getString(resourceId);
			termsAgreeTextView.setText(termsAgreeText);			
			termsAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview"));
			resourceId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_cancel"); 
			String termsCancelText = activity.getApplicationContext().getResources().getString(resourceId);
			termsAgreeCancelTextView.setText(termsCancelText);			

			personalAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));			
			personalAgreeTextView.setText(termsAgreeText);
			personalAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview"));

			if(TermsOfService.LOCATION_INFO == location) {
				int resid = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");
				termsAgreeButtonLayout.setBackgroundResource(resid);
				termsAgreeTextView.setTextColor(Color.BLACK);
			}
		}	
	}

	/**
	 * Load flow for each page: onPageStarted clears the error flag and shows the bar,
	 * onReceivedError sets the flag during the load, and onPageFinished hides the bar and shows or
	 * hides the error view from that flag.
	 */
	WebViewClient webViewClient = new WebViewClient() {		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : "+url);
			if(view.getTag().equals(TERMS_WEBVIEW_TAG)) {
				isErrorTerms = false; //reset error flag of termsWebView
				setTermsProgressBar(View.VISIBLE);
				// The flag is recorded as well as applied so a rebuild during loading brings the
				// bar back.
				isVisibleTermsProgressBar = true;
			} else {
				isErrorPersonal = false; //reset error flag of personalWebView
				setPersonalProgressBar(View.VISIBLE);
				isVisiblePersonalProgressBar = true;
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			Log.v(TAG, "onReceivedError : "+failingUrl);
			// Only the flag is set here; the error view changes once onPageFinished runs for the
			// same load.
			if(view.getTag().equals(TERMS_WEBVIEW_TAG)) {
				isErrorTerms = true;
			} else {
				isErrorPersonal = true;
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : "+url);			
			if(view.getTag().equals(TERMS_WEBVIEW_TAG)) {
				setTermsProgressBar(View.GONE);
				setErrorViewTerms();
				// The flag records the hidden bar so initProgressBar keeps it hidden after a
				// rebuild.
				isVisibleTermsProgressBar = false;
			} else {
				setPersonalProgressBar(View.GONE);
				setErrorViewPersonal();
				isVisiblePersonalProgressBar = false;
			}
			super.onPageFinished(view, url);
		}
	};

	/**
	 * Progress is passed to a bar only while it is visible, that is, between onPageStarted and
	 * onPageFinished.
	 */
	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(view.getTag().equals(TERMS_WEBVIEW_TAG)) {
				if(termsProgressBar != null && termsProgressBar.getVisibility() == View.VISIBLE) {
					termsProgressBar.setProgress(newProgress);
				}
			} else {
				if(personalProgressBar != null && personalProgressBar.getVisibility() == View.VISIBLE) {
					personalProgressBar.setProgress(newProgress);
				}
			}
		}		
	};

	private void checkAllAgree() {

		// Agreement needs both agree toggles selected; a page with an empty URL had its toggles
		// pre-selected in initLayout, so one click on the other page's toggle is enough.
		if((true == termsAgreeButtonLayout.isSelected()) &&
				(true == personalAgreeButtonLayout.isSelected())) {			
			isSelectedTermsOfService = true;
			isSelectedPersonal = true;

			// In TERMS_OF_SERVICE mode the player is marked as having seen the terms; in
			// LOCATION_INFO mode the agreement is stored locally and also sent to agreementUrl
			// when the session has one.
			if(TermsOfService.TERMS_OF_SERVICE == location) {
				AuthDataManager.INSTANCE.setShownTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
			} else if(TermsOfService.LOCATION_INFO == location) {
				TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
				String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");
				if (agreementUrl != null) {
					Log.i(TAG, "agreementUrl : " + agreementUrl);
					TosNetwork.registerLBSAgreement(agreementUrl, SessionImpl.getInstance().getPlayerID(), ConfigurationImpl.getInstance().getGameCode(), SessionImpl.getInstance().getGameToken());
				} else {  // in case agreementUrl is null
					Log.i(TAG, "agreementUrl is null");
				}
			}
			
			if(TermsOfService.TERMS_OF_SERVICE == location) {
				// For the KR country code in TERMS_OF_SERVICE mode, a toast confirms the agreement
				// with the app's label and today's date.
				if(SessionImpl.getInstance().getCountryCode().equals("KR") == true) {
					// The app name comes from the label resource declared in the application info.
					int stringId = activity.getApplicationInfo().labelRes;
					String appName = activity.getString(stringId);
					String time = TermsOfServiceDialog.this.getCurrentTime();
					Toast.makeText(activity, "[ " + appName + " ] " + time + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다.", TERMS_OF_SERVICE_TOAST_TIME).show();
				}
			}
			
			// dismiss also destroys both WebViews, so no further page callbacks update this
			// dialog.
			TermsOfServiceDialog.this.dismiss();

		} else if((true == termsAgreeCancelButtonLayout.isSelected()) &&
				(true == personalAgreeCancelButtonLayout.isSelected())) {
			if(TermsOfService.LOCATION_INFO == location) {
				isSelectedTermsOfServiceCancel = true;
				isSelectedPersonalCancel = true;
				TermsOfServiceDialog.this.dismiss();
			}
		}
	}

	/**
	 * Formats the current time as a four-digit year, two-digit month and two-digit day separated
	 * by a dot and a space, using the default locale and time zone.
	 */
	private String getCurrentTime() {
		long mNow;
		Date mReDate;
		SimpleDateFormat mFormat;
		mNow = System.currentTimeMillis();
		mReDate = new Date(mNow);
		mFormat = new SimpleDateFormat ("yyyy. MM. dd");
	
		return mFormat.format(mReDate);
	}
}
