/*
 * Connects the IronSource rewarded-video SDK to the engine. IronSource_init stores the activity,
 * sets the dynamic user id, registers mRewardedVideoListener and then starts the SDK with the app
 * key. Each listener callback forwards its SDK event to one matching native method, passing the
 * placement name or error details where the event has them. The availability callback also caches
 * its flag, and IsAbailableRewardedVideo returns that cached value. OnPause, OnResume and
 * UpdateIronSourceUser work with the stored activity, and UpdateIronSourceUser returns early while
 * that activity is null.
 */
package com.evbenix.cbironsource;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class UE4IronSource {
  /* -------------------------------------------------------------------------
    * Activity
    * ------------------------------------------------------------------------- */
	private Activity             _activity        = null;
	private UE4IronSource        _ue4ironsource   = null;	
	private String               Tag              = "UE4IronSource";
	/**
	 * Stays false until the SDK first reports an availability change through the listener.
	 */
	private boolean              bAvailableRewarded = false;	
	
	public void IronSource_init(Activity activity ,String appKey, String UserId) {
		Log.i(Tag, "IronSource_init");
		// The activity is stored before the null check, so a call with null clears any earlier
		// activity, and UpdateIronSourceUser then returns early.
		_activity			= activity;
		
		if(_activity == null)
		{
			Log.i("error", "_activity == null");
			return;
		}
		
		//----association user
		IronSource.setDynamicUserId(UserId);
		
		// The listener is registered before IronSource.init, so it is already in place when the
		// SDK starts.
		IronSource.setRewardedVideoListener(mRewardedVideoListener);
		
		IronSource.init(_activity, appKey);
		
		// Integration is validated after every init and again after each user id update.
		IntegrationHelper.validateIntegration(_activity);
	}
	
	public void ShowRewardedVideo(String placementName) {
		Log.i(Tag, "ShowRewardedViedeo");
		// Nothing here checks availability; the caller can ask IsAbailableRewardedVideo first, and
		// a failed show is reported through onRewardedVideoAdShowFailed.
		IronSource.showRewardedVideo(placementName);
	}	

    public void UpdateIronSourceUser(String UserID) {
        if(_activity == null)
        {
            Log.i("error", "_activity == null");
            return;
        }
        // Replaces the user id that IronSource_init set.
        IronSource.setDynamicUserId(UserID);
        
        IntegrationHelper.validateIntegration(_activity);

    }

    public boolean IsAbailableRewardedVideo()
    {
        // Makes no SDK query; it returns the value from the most recent
        // onRewardedVideoAvailabilityChanged.
        return bAvailableRewarded ;
    }
	
	public void OnPause()
    {
		// Passes the stored activity, which is null if IronSource_init never ran or was given
		// null.
		IronSource.onPause(_activity);
    }
                
    // Called when the activity has become visible.
    public void OnResume()
    {
    	IronSource.onResume(_activity);
    }
	
	 /* -------------------------------------------------------------------------
	  * Native Functions
	  * ------------------------------------------------------------------------- */
	 private native void nativeRewardedVideoAdOpened();
	 /**
	  * These are implemented in native engine code through JNI, and each listener callback below
	  * calls exactly one of them.
	  */
	 private native void nativeRewardedVideoAdStarted();
	 private native void nativeRewardedVideoAdEnded();
	 private native void nativeRewardedVideoAdRewarded(String placement);
	 private native void nativeRewardedVideoAdClosed();
	 private native void nativeRewardedVideoAvailabilityChanged(boolean bbAvailable);
	 private native void nativeRewardedVideoAdShowFailed(String errorMessage, int nError);
	 private native void nativeRewardedVideoAdClicked(String placementName);
	 
	 RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
			
			@Override
			public void onRewardedVideoAdStarted() {
				nativeRewardedVideoAdStarted();
			}
			
			@Override
			public void onRewardedVideoAdShowFailed(IronSourceError error) {
				// Logs the error message and code before passing both unchanged to native code.
				Log.i("VideoShowFaild", error.getErrorMessage() + " // " + error.getErrorCode());
				nativeRewardedVideoAdShowFailed(error.getErrorMessage(), error.getErrorCode());
			}
			
			@Override
			public void onRewardedVideoAdRewarded(Placement placement) {
				// Only the placement's name is forwarded; the other fields of Placement are not
				// passed on.
				String placementName = placement.getPlacementName();				
				nativeRewardedVideoAdRewarded(placementName);
			}
			
			@Override
			public void onRewardedVideoAdOpened() {
				nativeRewardedVideoAdOpened();
			}
			
			@Override
			public void onRewardedVideoAdEnded() {
				nativeRewardedVideoAdEnded();
			}
			
			@Override
			public void onRewardedVideoAdClosed() {
				nativeRewardedVideoAdClosed();
			}
			
			@Override
			public void onRewardedVideoAdClicked(Placement placement) {
				String placementName = placement.getPlacementName();				
				nativeRewardedVideoAdClicked(placementName);
			}
			
			@Override
			public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
				// The cache is updated before the native call, so native code that calls
				// IsAbailableRewardedVideo from within this callback already sees the new value.
				bAvailableRewarded = isAvailable;				
				nativeRewardedVideoAvailabilityChanged(isAvailable);
			}
		};
	
		
}
