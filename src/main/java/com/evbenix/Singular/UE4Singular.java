/*
 * Reports game analytics events to the Singular SDK on behalf of engine calls. Init builds a
 * SingularConfig from the two key fields, attaches a link handler to the launching activity's
 * intent and starts the SDK with the application context. Each event method logs the current
 * session id, then sends one named event whose arguments alternate key and value. The event
 * methods use the static Singular SDK that Init starts.
 */
package com.evbenix.Singular;

import android.app.Activity;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

public class UE4Singular {

	/* -------------------------------------------------------------------------
	 * Tag
	 * ------------------------------------------------------------------------- */
	private final String TAG = "UE4";	
	/**
	 * Passed together with SINGULAR_SECRET as the two arguments of SingularConfig when Init runs.
	 */
	private final String SINGULAR_API_KEY = "YOUR_SINGULAR_API_KEY";
	private final String SINGULAR_SECRET = "YOUR_SINGULAR_SECRET";

	/* -------------------------------------------------------------------------
	 * Singular
	 * ------------------------------------------------------------------------- */
	public void Init(Activity activity)
	{	
		Log.i(TAG, "Called Singular Initialize start");
		
		SingularConfig config = new SingularConfig(SINGULAR_API_KEY, SINGULAR_SECRET);
		// Hands over the intent that launched the activity so a link in it can be resolved; when
		// it is, onResolved forwards the parameters to processDeeplink.
		config.withSingularLink(activity.getIntent(), new SingularLinkHandler() {
			
			@Override
			public void onResolved(SingularLinkParams singularLinkParams) {
			    processDeeplink(singularLinkParams);
			}
		});
		Singular.init(activity.getApplicationContext(), config);
		
		// The session id is read after Singular.init, so the log shows the id of the session that
		// call started.
		Log.i(TAG, "Called Singular Initialize end : SessionId("+ Singular.getSessionId() +")");
	}
	
	void processDeeplink(SingularLinkParams singularLinkParams) {

	    String deeplink = singularLinkParams.getDeeplink();
	    String passthrough = singularLinkParams.getPassthrough();
	    boolean isDeferred = singularLinkParams.isDeferred();
	}
	
	public void singularEvent(String pid, String eventName, int level)
	{
		Log.i(TAG, "singularEvent SessionId("+ Singular.getSessionId() +")"+"==>"+" pid : "+pid+" type : "+eventName+" level : "+level);
		// Only "achieved_level" carries the level: ("p1", "achieved_level", 5) sends pid=p1,
		// level=5, while ("p1", "tutorial_done", 5) sends pid=p1 alone. A null eventName throws
		// NullPointerException here.
		if(eventName.equals("achieved_level"))
			Singular.event(eventName, "pid", pid, "level", level);
		else
			Singular.event(eventName, "pid", pid);		
	}
	
	public void singularAdViewEvent(String pid, int level ,String placementName)
	{
		Log.i(TAG, "singularEvent SessionId("+ Singular.getSessionId() +")"+"==>"+" pid : "+pid+" type : ad_view level : "+level+"PlacementName : "+placementName);
		// The event name is fixed as "ad_view", and the three arguments follow under the keys pid,
		// level and placement_name.
		Singular.event("ad_view", "pid", pid, "level", level, "placement_name", placementName);
	}
	
	public void singularAdRewardEvent(String pid, int level ,String placementName, String rewardName1, int rewardAmount1, String rewardName2, int rewardAmount2, String rewardName3, int rewardAmount3)
	{
		Log.i(TAG, "singularEvent SessionId("+ Singular.getSessionId() +")"+"==>"+" pid : "+pid+" type : ad_reward level : "+level+"PlacementName : "+placementName);
		Log.i(TAG, "RewardName_1 : "+rewardName1+"RewardName_1 Value : "+rewardAmount1+"RewardName_2 : "+rewardName2+"RewardName_2 Value : "+rewardAmount2+"RewardName_3 : "+rewardName3+"RewardName_3 Value : "+rewardAmount3);
		// All three reward slots are always sent, with their names and amounts exactly as the
		// caller passed them.
		Singular.event("ad_reward", "pid", pid, "level", level, "placement_name", placementName,
				"reward_name1", rewardName1, "reward_amount1", rewardAmount1,
				"reward_name2", rewardName2, "reward_amount2", rewardAmount2,
				"reward_name3", rewardName3, "reward_amount3", rewardAmount3);
	}
	
	public void singularAdListenerEvent(String pid, String eventName, int level ,String placementName, String ErrorCode, String ErrorMessage)
	{
		Log.i(TAG, "singularEvent SessionId("+ Singular.getSessionId() +")"+"==>"+" pid : "+pid+" type : "+eventName+" level : "+level+"ErrorCode : "+ErrorCode+"ErrorMessage : "+ErrorMessage);
		// The caller chooses the event name; the error code and message go out under error_code
		// and error_description.
		Singular.event(eventName, "pid", pid, "level", level, "error_code", ErrorCode, "error_description", ErrorMessage);
	}
	
}
