/*
 * Holds the common web view's on/off settings in a Builder and exposes them through getters. Only
 * six flags can be set; local data, the stroke colour, the immersive mode and the controller bar's
 * buttons are fixed by the getters. The configuration keeps the Builder object itself instead of
 * copying its fields, so changing that builder after build also changes every configuration built
 * from it.
 */
package com.zalvovan.uiview;

/**
 * View settings of the stand-alone common web view (CommonWebView.show, CommonWebViewDialog, CommonWebViewLayout).
 * Defaults: title bar, progress bar and every controller button on; stroke #FFCC00; dim, floating back button,
 * controller bar and not-show-today off; pages are loaded from their URL.
 */
public class CommonWebViewConfiguration {

	/**
	 * getUseImmersiveSticky returns NONE in every case.
	 */
	public enum ImmersiveMode { NONE, USE, NOT_USE }

	/** The controller bar's buttons; all are on. */
	public static class ControllerBarConfiguration {
		public boolean isUseBack() { return true; }
		public boolean isUseForward() { return true; }
		public boolean isUseRefresh() { return true; }
		public boolean isUseBrowser() { return true; }
		public boolean isUseShare() { return true; }
	}

	public static class Builder {
		boolean useDim = false;
		boolean useTitleBar = true;
		boolean useFloatingBackButton = false;
		boolean useControllerBar = false;
		boolean useProgressBar = true;
		boolean useNotShowToday = false;

		/**
		 * Each setter returns the builder so that calls can be chained, for example new
		 * Builder().setUseDim(true).setUseTitleBar(false).build().
		 */
		public Builder setUseDim(boolean use) { useDim = use; return this; }
		public Builder setUseTitleBar(boolean use) { useTitleBar = use; return this; }
		public Builder setUseFloatingBackButton(boolean use) { useFloatingBackButton = use; return this; }
		public Builder setUseControllerBar(boolean use) { useControllerBar = use; return this; }
		public Builder setUseProgressBar(boolean use) { useProgressBar = use; return this; }
		public Builder setUseNotShowToday(boolean use) { useNotShowToday = use; return this; }

		/**
		 * Subclasses override build to return their own configuration type built from the same
		 * flags.
		 */
		public CommonWebViewConfiguration build() {
			return new CommonWebViewConfiguration(this);
		}
	}

	private final Builder values;
	/**
	 * One instance is made per configuration, and none of its getters depends on any flag.
	 */
	private final ControllerBarConfiguration controllerBar = new ControllerBarConfiguration();

	/**
	 * Protected so that a subclass can pass its own Builder subclass up to this constructor.
	 */
	protected CommonWebViewConfiguration(Builder builder) {
		values = builder;
	}

	public boolean isUseLocalData() { return false; }
	public boolean isUseDim() { return values.useDim; }
	public boolean isUseTitleBar() { return values.useTitleBar; }
	public boolean isUseFloatingBackButton() { return values.useFloatingBackButton; }
	public boolean isUseControllerBar() { return values.useControllerBar; }
	public boolean isUseProgressBar() { return values.useProgressBar; }
	public boolean isUseNotShowToday() { return values.useNotShowToday; }
	public String getStrokeColor() { return "#FFCC00"; }
	public ImmersiveMode getUseImmersiveSticky() { return ImmersiveMode.NONE; }
	public ControllerBarConfiguration getControllerBarConfiguration() { return controllerBar; }
}
