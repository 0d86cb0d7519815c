package com.zalvovan.uiview;

/** View settings of the game review's dialogs: the common web view's, used by its review page. */
public class GameReviewViewConfiguration extends CommonWebViewConfiguration {

	public static class Builder extends CommonWebViewConfiguration.Builder {
		@Override
		public GameReviewViewConfiguration build() {
			return new GameReviewViewConfiguration(this);
		}
	}

	GameReviewViewConfiguration(Builder builder) {
		super(builder);
	}
}
