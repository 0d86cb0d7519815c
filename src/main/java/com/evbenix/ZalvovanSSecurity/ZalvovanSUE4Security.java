package com.evbenix.ZalvovanSSecurity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import nmss.app.NmssSa;
import nmss.app.NmssSvByte;
import nmss.app.NmssSvDouble;
import nmss.app.NmssSvFloat;
import nmss.app.NmssSvInt;
import nmss.app.NmssSvLong;
import nmss.app.NmssSvShort;

public class ZalvovanSUE4Security {       
    public void TestInit(final Activity activity, final String userID)
    {
        Log.i(TAG, "Called Security TestInit");
        // Posts to the main looper with zero delay, so init and run happen on the UI thread after
        // this call returns, never inline; the log below can print before them.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {@Override public void run()
        {
            NmssSa.getInstObj().init(activity, null);
            Log.i(TAG, "end Security TestInit");
                        
            Log.i(TAG, "start Security run");
            // run must follow init inside the same Runnable; splitting them across threads would
            // lose that ordering.
            NmssSa.getInstObj().run(userID);
            Log.i(TAG, "end Security run");
    		
            Log.i(TAG, "Security version : "+NmssSa.getInstObj().getVersion());
        }}, 0);
        
        
    }
    public void Init(final Activity activity)
    {
        Log.i(TAG, "Security Init");
        // init is posted to the main thread, and nativeInitResult is reported only once it has run.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {@Override public void run()
        {
            NmssSa.getInstObj().init(activity, null);
            nativeInitResult();
        }}, 0);
    }

    public void StartGame(final String userID)
    {
        Log.i(TAG, "Security StartGame : "+ userID );
        // Runs synchronously on the caller's thread; the engine calls it once init has been reported.
        NmssSa.getInstObj().run(userID);
        nativeStartGameResult();
    }
    
    public void GetCertValue(final String serverToken)
    {
        Log.i(TAG, "Security GetCertValue serverToken : " + serverToken );
        // The returned value is passed straight to native code without a null check, and both the
        // token and the value are written to the log.
        String strCertValue = NmssSa.getInstObj().getCertValue(serverToken);
        
        Log.i(TAG, "Security GetCertValue strCertValue : " + strCertValue );
        nativeGetCertValueResult(strCertValue);
    }
   
    public void OnPause()
    {
        NmssSa.getInstObj().onPause();
    }
                
    // Called when the activity has become visible.
    public void OnResume()
    {
        NmssSa.getInstObj().onResume();
    }
    
    public void DetectAppFalsification()
    {
        Log.i(TAG, NmssSa.getInstObj().getVersion());
        // Logs the version first, then checks with both flags true; the native callback fires
        // after the call returns, carrying no result.
        NmssSa.getInstObj().detectApkIntgError(true, true);
        nativeDetectAppFalsificationResult();
    }
    
    /**
     * Unused example of the protected value wrappers: each is set, adjusted, read and then
     * released, in that order.
     */
    private void testSecureValue() {
        
        /** BYTE 타입 예제 **/
        NmssSvByte nsb = new NmssSvByte();
        
        //처리
        nsb.set((byte) 10);
        // 10 + 5 - 2 = 13, within byte range; values past 127 would wrap.
        nsb.add((byte) 5);
        nsb.sub((byte) 2);
        
        //결과값 사용
        byte resultByte = nsb.get(); //13
        Log.d("NmssSvExam", "resultByte : "+resultByte);
        
        //사용 종료 후 자원 해제
        nsb.release();
        
        /** SHORT 타입 예제 **/
        NmssSvShort nss = new NmssSvShort();
        
        //처리
        nss.set((short) 1000);
        nss.add((short) 500);
        nss.sub((short) 200);
        
        //결과값 사용
        short resultShort = nss.get(); //1300
        Log.d("NmssSvExam", "resultShort : "+resultShort);
        
        //사용 종료 후 자원 해제
        nss.release();
        
        /** INT 타입 예제 **/
        NmssSvInt nsi = new NmssSvInt();
        
        //처리
        nsi.set(1000000000);
        // 1000000000 + 500000000 = 1500000000 stays below the int maximum of 2147483647.
        nsi.add(500000000);
        nsi.sub(200000000);
        
        //결과값 사용
        int resultInt = nsi.get(); //1300000000
        Log.d("NmssSvExam", "resultInt : "+resultInt);
        
        //사용 종료 후 자원 해제
        nsi.release();
        
        /** LONG 타입 예제 **/
        NmssSvLong nsl = new NmssSvLong();
        
        //처리
        nsl.set(1000000000000000000L);
        nsl.add(500000000000000000L);
        nsl.sub(200000000000000000L);
        
        //결과값 사용
        long resultLong = nsl.get(); //1300000000000000000
        Log.d("NmssSvExam", "resultLong : "+resultLong);
        
        //사용 종료 후 자원 해제
        nsl.release();
        
        /** FLOAT 타입 예제 **/
        NmssSvFloat nsf = new NmssSvFloat();
        
        //처리
        nsf.set(10.1f);
        nsf.add(5.1f);
        nsf.sub(2.1f);
        
        //결과값 사용
        float resultFloat = nsf.get(); //13.1
        // Float arithmetic may print a value close to but not exactly 13.1.
        Log.d("NmssSvExam", "resultFloat : "+resultFloat);
        
        //사용 종료 후 자원 해제
        nsf.release();
        
        /** DOUBLE 타입 예제 **/
        NmssSvDouble nsd = new NmssSvDouble();
        
        //처리
        nsd.set(10.1d);
        nsd.add(5.1d);
        nsd.sub(2.1d);
        
        //결과값 사용
        double resultDouble = nsd.get(); //13.1
        Log.d("NmssSvExam", "resultDouble : "+resultDouble);
        
        //사용 종료 후 자원 해제
        nsd.release();
    }
    
	/**
	 * Tag
	 */
	private final String TAG = "UE4"; 
		
	/**
	 * Nothing in this class attaches this listener to a view.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			/* 터치 발생 */
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				float aX = event.getX();
				float aY = event.getY();
				Log.d(TAG, "Zalvovan Security onTouch X : "+aX);
				Log.d(TAG, "Zalvovan Security onTouch Y : "+aY);
				// Only ACTION_DOWN coordinates are forwarded; moves and releases are ignored.
				NmssSa.getInstObj().GetPoint(aX, aY);
			}
			// Returning false leaves the event unconsumed, so the view's normal touch handling
			// still runs.
			return false;
		}		
	};

    private native void nativeInitResult();
    private native void nativeStartGameResult();
    private native void nativeGetCertValueResult(String strCertValue);
    private native void nativeDetectAppFalsificationResult();
	    
}
