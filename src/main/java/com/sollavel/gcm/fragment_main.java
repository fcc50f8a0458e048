/*
 * Attaches a headless fragment to the current Unity activity, posts local notifications after a
 * delay on the main thread, and passes GCM registration ids back to a Unity object through
 * UnitySendMessage. getRegistrationIdForUnity saves the Unity object and method names in static
 * fields. If an id is already stored it sends that id at once. Otherwise it asks GCM to register,
 * and lwGCMIntentService.onRegistered later reads the same static fields to deliver the new id.
 * The instance methods rely on getActivity(), so start must have run and its fragment transaction
 * must have completed before they are called.
 */
package com.sollavel.gcm;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class fragment_main extends Fragment   {
		
	/**
	 * Set only by start. lwGCMIntentService.onMessage_backup reads it just to log whether start
	 * has run in this process.
	 */
	public static fragment_main instance;
	
	// 플러그인 프래그먼트를 현재 유니티 액티비티에 붙인다.
	public static void start () {
		// Each call creates and adds a new fragment, and this field then points at the newest one.
		instance = new fragment_main();
		Log.d(LOG_TAG, "## start on android plugin");
		// commit() schedules the transaction instead of running it immediately, so getActivity()
		// on the new fragment can still be null right after start returns.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "fragment_main").commit();
	}
		
	// android local push message
	// ********************************************************************************************************
	private static final String LOG_TAG = "Unity";

	
	// local notification
	// sec.-----------------------------------------------------------------
	private void  sendNotification(String title, String  msg) {
		// getActivity() is null while the fragment is detached, and this line would then throw a
		// NullPointerException.
		Log.d(LOG_TAG, "getActivity().getLocalClassName(): " + getActivity().getLocalClassName());
		NotificationManager mNotificationManager =(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tapping the notification reopens the host activity's class. Request code 0 and flags 0
		// let a later matching PendingIntent reuse this one unchanged.
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), getActivity().getClass()), 0);
			
		Resources res = getActivity().getResources();
        // Resolves the host app's app_icon drawable by name inside the host package, not through
        // this library's R class. getIdentifier returns 0 when no such drawable exists.
        int appIcon = res.getIdentifier(getActivity().getPackageName() + ":drawable/app_icon", null, null);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
        .setSmallIcon(appIcon)
        .setContentTitle(title)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Every local notification shares the fixed id NAPNOTI, so a new one replaces the previous
        // one if it is still shown.
        mNotificationManager.notify(NAPNOTI, mBuilder.build());
        Log.d(LOG_TAG, "Notification sent successfully.");
            
    }
	//sec.-----------------------------------------------------------------


    /**
     * [로컬 Alram 등록] 
     * 
     * @param mSec	: ms
     * @param title	: 제목
     * @param msg	: 내용
     */
	public void regist_alram(long mSec, String title, String msg)
	{
		// android 푸시를 UI thread에서 쏘려면 별도로 핸들러를 만들어서 post
		// ui thread는 main loop 로 돈다..
		// 그래서 main loop를 handler로 처리할수 있다... 
		final Handler handler = new Handler(Looper.getMainLooper());
		// The delay starts from this call, and run executes on the main thread. For example, mSec
		// 5000 shows the notification about five seconds later. The post exists only in memory, so
		// if the process dies first, no notification appears.
		handler.postDelayed(new Runnable() {
			public void run() {
				// 실질적 노티 발생 
				sendNotification(title, msg);
			}
		}, mSec);
	}	
	
	// 핸들러의 postDelayed로 mSec ms 뒤 ui thread에서 run이 호출되어 노티를 띄운다.
	public void  regist_alram_old(float mSec, final String title, final String msg)
	{
        // Builds the notification with the older Notification API instead of NotificationCompat.
        Log.d(LOG_TAG, "regist_alram: " + title +  " msg: " + msg);
        try {
            // The manager is fetched now, while the fragment is attached. The try only covers this
            // setup and the post. Exceptions thrown later inside run are not caught here.
            final NotificationManager mNotiManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            final Handler handler = new Handler(Looper.getMainLooper());
            // The float delay is truncated by the (long) cast, so 1500.9 becomes 1500 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // getActivity() is evaluated when the runnable fires, so the fragment must
                    // still be attached mSec ms after the call.
                    Resources res = getActivity().getResources();
                    int appIcon = res.getIdentifier(getActivity().getPackageName() + ":drawable/app_icon", null, null);
                    Notification noti = new Notification(appIcon, "Wake up!", System.currentTimeMillis());
                    noti.defaults |= Notification.DEFAULT_SOUND;
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                    // notification window is opened.
                    noti.flags |= Notification.FLAG_INSISTENT;
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    Intent intent = new Intent(getActivity().getApplicationContext(), getActivity().getClass());
                    // Tapping brings the activity to the front and closes any activities above it
                    // in its task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent content = PendingIntent.getActivity(getActivity(), 0, intent, 0);
                    // setLatestEventInfo supplies the title, text and tap intent on the old API.
                    noti.setLatestEventInfo(getActivity(), title, msg, content);
                    // Uses the same NAPNOTI id as sendNotification, so a notification from either
                    // method replaces one from the other.
                    mNotiManager.notify(NAPNOTI, noti);
                }
            }, (long) mSec);
        } catch (Exception e) {
            Log.d(LOG_TAG, "notification Exception :: " + e.toString());
        }
	}
	// ********************************************************************************************************
	static final int NAPNOTI = 18;
	
	/**
	 * Posts a notification at once with fixed title and text under id 0. It uses con for the
	 * intent and builder, but UnityPlayer.currentActivity for resources and the manager. Pushes
	 * with a missing or non-numeric Seq also post under id 0 and replace this notification.
	 */
	public void testbuilder(Context con) {
		String strTitle = "aaaa";
		String strMsg = "bbbb";
		Resources res = UnityPlayer.currentActivity.getResources();
		Intent notificationIntent = new Intent(con, UnityPlayer.currentActivity.getClass());
        // If the activity is already on top, it receives the intent through onNewIntent instead of
        // being created again.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("push", 0);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int appIcon = res.getIdentifier(UnityPlayer.currentActivity.getPackageName() + ":drawable/app_icon", null, null);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(con)
            .setSmallIcon(appIcon)
            .setTicker(strTitle)
            .setContentTitle(Html.fromHtml(strTitle))
            .setContentText(Html.fromHtml(strMsg))
            .setPriority(Notification.PRIORITY_MAX)
            .setVibrate(new long[]{1000, 1000})
            .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());
		
	}
	 
	
	
	
	
	// sec. ********************************************************************************************************
	static public void  testFunc(String callObj, String callMethod)
	{
		// Static, so Unity can call it without the fragment. It sends a fixed string to method
		// callMethod on Unity object callObj.
		Log.d(LOG_TAG, "Aos - this is testFunc OK");
		Log.d(LOG_TAG, "Aos - callObj: " + callObj + " callMethod: " + callMethod);
		
		UnityPlayer.UnitySendMessage(callObj, callMethod, "hi hello this is msg from android ");
		
		return ;
	}
	
    private final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	
    /**
     * [GCM register] 
     * 
     * @param SenderID	: google api server sender号
     * @param objName	: 유니티쪽의 callback받는 객체 이름
     * @param callbackMethod	: 유니티쪽의 callback받는 Method명
     */
	static public void  getRegistrationIdForUnity(String SenderID, String objName, String callbackMethod)
	{	    
		// The names are stored first because, when registration is needed, the id arrives later on
		// another path that reads them.
		Log.d(LOG_TAG, "Call getRegistrationIdForUnity");
		mObjName = objName;
	    mMethodName = callbackMethod;
	    
	    Log.d(LOG_TAG, "mObjName: " + mObjName + "mMethodName: " + mMethodName);
	    
	    Activity ac = UnityPlayer.currentActivity;
	    // A null activity is only logged; execution continues with it.
	    Log.d(LOG_TAG, "is ac null? :" + (ac == null ? "true" : "false"));
			    
        // Neither check is wrapped in a try, so any exception they throw propagates to the Unity
        // caller.
        GCMRegistrar.checkDevice(ac);
        GCMRegistrar.checkManifest(ac);
        
        final String strRegId = GCMRegistrar.getRegistrationId(ac);
        // 등록된 id가 없으면 GCM 등록을 요청하고, 있으면 바로 유니티로 전달한다.
        if (strRegId == null || strRegId.equals("")) {
            // No id is returned here. lwGCMIntentService.onRegistered receives it later and sends
            // it to mObjName and mMethodName.
            GCMRegistrar.register(ac, SenderID);
        	Log.d(LOG_TAG, "GCMRegistrar.register");
        }else {
        	regID = strRegId;
    	    // A stored id reaches Unity synchronously, inside this call.
    	    UnityPlayer.UnitySendMessage(objName, callbackMethod, regID);
        	Log.d(LOG_TAG, "Already Registered  Id : " + strRegId);
        }                
	}

		
	// 브로드케스트 콜백
	public static String mObjName;
	/**
	 * Shared with lwGCMIntentService. Each call to getRegistrationIdForUnity overwrites them, and
	 * they stay null until that method first runs.
	 */
	public static String mMethodName;
	public static String regID;	

}
