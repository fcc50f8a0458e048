/*
 * Handles GCM callbacks for the plugin. onMessage reads the Title, Msg and Seq extras from a push,
 * turns Seq into a notification id, and hands everything to lwNotiManager.showNotification.
 * onRegistered stores the new id in fragment_main.regID and sends it to the Unity object and
 * method saved earlier by fragment_main.getRegistrationIdForUnity, so that method must run first.
 * onMessage_backup builds the notification itself, optionally downloading a picture.
 * onMessage_test only logs the extras, and testNoti posts a minimal notification.
 */
package com.sollavel.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class lwGCMIntentService extends GCMBaseIntentService {
	
	 private final String LOG_TAG = "Unity";
	 
	  
	 
	 @Override
	 protected void onError(Context ctx, String id) {
		 // The error id is only logged, so Unity receives no callback when registration fails.
		 Log.d(LOG_TAG, "onError : "+ id);
	 }
	 
	    // 수신한 푸시 데이터를 로그로만 출력한다.
	    protected void onMessage_test(Context context, Intent intent) {
	    	// Extra keys are case-sensitive, and getStringExtra returns null for a key the push
	    	// did not carry.
	    	String strTitle = intent.getStringExtra("Title"); // Title
	    	String strMsg = intent.getStringExtra("Msg");  // Message
	    	String strPushIndex = intent.getStringExtra("Seq"); // 푸시 인덱스
	    	String strPushImageUrl = intent.getStringExtra("ImageUrl"); // 푸시 이미지 URL
	    	
	    	Log.d(LOG_TAG, "[ push ] onMessage - strTitle :: " + strTitle);
	    	Log.d(LOG_TAG, "[ push ] onMessage - strMsg:: " + strMsg);
	    	Log.d(LOG_TAG, "[ push ] onMessage - strPushIndex :: " + strPushIndex);
	    	if(strPushImageUrl != null)
	    	{
	    		Log.d(LOG_TAG, "[ push ] onMessage - strPushImageUrl :: " + strPushImageUrl);
	    	}
		}
		
		
		
		/**
		 * Builds a notification with only the library's small icon and a tap intent, then posts it
		 * under the id taken from Seq.
		 */
		private void testNoti(Context context, Intent intent) {
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// FLAG_ACTIVITY_CLEAR_TOP = 동일 프로세스에 존재하는 액티비티들은 모두 닫음.
			// 노티에 터치이벤트가 발생할때 호출할 객체 지정
			
			Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
			// Tapping reuses a UnityPlayerActivity already on top instead of starting another, and
			// closes any activities above it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent intent1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// BUILDER
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(intent1);

			Notification notification = mBuilder.build();

			// 노티에 터치이벤트가 발생할때 호출할 객체 지정
			mBuilder.setContentIntent(intent1);

			String strPushIndex = intent.getStringExtra("Seq"); // 푸시 인덱스
	    	// A missing or non-numeric Seq posts under id 0.
	    	int pushId = 0;
	    	try {
	    		// Integer.parseInt(null) also throws NumberFormatException, so a missing Seq takes
	    		// the catch path too.
	    		pushId = Integer.parseInt(strPushIndex);
	    	} catch (NumberFormatException e) {
	    		Log.d(LOG_TAG, "[ push ] Seq is not a number :: " + strPushIndex);
	    	}
	    	
			notificationManager.notify(pushId, notification);

		}
	
	@Override
    protected void onMessage(Context context, Intent intent) {
		// GCMBaseIntentService delivers onMessage on its worker thread, not the main thread.
		String strTitle = intent.getStringExtra("Title"); // Title
    	String strMsg = intent.getStringExtra("Msg");  // Message
    	String strPushIndex = intent.getStringExtra("Seq"); // 푸시 인덱스
    	String strPushImageUrl = intent.getStringExtra("ImageUrl"); // 푸시 이미지 URL
    		    	
    	 // Seq doubles as the notification id. A push carrying the same Seq replaces the earlier
    	 // notification instead of adding one. A missing or non-numeric Seq posts under id 0.
    	 int pushId = 0;
    	 try {
    		 // For example, "12" gives id 12 and "007" gives 7. "abc", " 12" and "2147483648"
    		 // (beyond int range) all fail to parse and leave 0.
    		 pushId = Integer.parseInt(strPushIndex);
    	 } catch (NumberFormatException e) {
    		 Log.d(LOG_TAG, "[ push ] Seq is not a number :: " + strPushIndex);
    	 }
    	 // The ticker repeats the title.
    	 String strTicker = strTitle;
    	 
    	 // Passes this service as the Context.
    	 lwNotiManager.showNotification(this, pushId, strTitle, strMsg, strTicker);
	}
	
	protected void onMessage_backup(Context context, Intent intent) {
		// The fragment instance is only logged here; nothing below depends on it.
		if(fragment_main.instance == null)
			Log.d(LOG_TAG, " fragment_main.instance == null ");
		else {
			Log.d(LOG_TAG, " fragment_main.instance != null ");	
		}
	     
	     Log.d(LOG_TAG, "onMessage!!!!"); 
        
    	String strTitle = intent.getStringExtra("Title"); // Title
    	String strMsg = intent.getStringExtra("Msg");  // Message
    	String strPushIndex = intent.getStringExtra("Seq"); // 푸시 인덱스
    	String strPushImageUrl = intent.getStringExtra("ImageUrl"); // 푸시 이미지 URL
    	
		Log.d(LOG_TAG, "onMessage - strTitle :: " + strTitle);
    	Log.d(LOG_TAG, "onMessage - strPushIndex :: " + strPushIndex);
    	if(strPushImageUrl != null)
    	{
    		Log.d(LOG_TAG, "onMessage - strPushImageUrl :: " + strPushImageUrl);
    	}
            
			// A missing or non-numeric Seq posts under id 0.
			int pushId = 0;
			try {
				pushId = Integer.parseInt(strPushIndex);
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "onMessage - strPushIndex is not a number :: " + strPushIndex);
			}
			
			Log.d(LOG_TAG, "getPackageName() :: " + getPackageName());
			Log.d(LOG_TAG, "getPackageResourcePath() :: " + getPackageResourcePath());
			
			try {
			        Resources res = getResources();
			        // getIdentifier returns 0 if the package has no drawable named app_icon.
			        int appIcon = res.getIdentifier(getPackageName() + ":drawable/app_icon", null, null);

			        Intent notificationIntent = new Intent();
			        
			        // The tap target is named from the package, so package x.y opens
			        // x.y.MainActivity. That class must exist in the app.
			        notificationIntent.setClassName(context, context.getPackageName() + ".MainActivity");
			        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        // Here the push extra carries the Seq string, whereas
			        // fragment_main.testbuilder puts the int 0 under the same key.
			        notificationIntent.putExtra("push", strPushIndex);
			        
			        // FLAG_UPDATE_CURRENT rewrites the extras of the matching PendingIntent with
			        // this push's Seq.
			        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			        
			        NotificationCompat.Builder mBuilder =
			                new NotificationCompat.Builder(this)
			                .setSmallIcon(appIcon)
			                .setLargeIcon(BitmapFactory.decodeResource(res, appIcon))
			                .setTicker(strTitle)
			                .setContentTitle(Html.fromHtml(strTitle))
			                .setContentText(Html.fromHtml(strMsg))
			                .setPriority(Notification.PRIORITY_MAX)
			                .setVibrate(new long[]{1000, 1000})
			                .setAutoCancel(true);
			        
			        //  이미지 URL이 있으면 받아와서 BigPictureStyle로 붙인다.
			        if(strPushImageUrl != null && !strPushImageUrl.equals(""))
			        {
			        	Log.d(LOG_TAG, "notification connect start");
				        // The download runs synchronously on the worker thread. Any IOException
				        // jumps to the outer catch, and then no notification is posted.
				        URL url = new URL(strPushImageUrl);
				        URLConnection conn = url.openConnection();
				        conn.connect();
				        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				        // decodeStream returns null for data it cannot decode. In that case the
				        // style is still applied, but without a picture.
				        Bitmap imgBitmap = BitmapFactory.decodeStream(bis);
				        bis.close();
				        
				        Log.d(LOG_TAG, "notification connect close");
				        
				        
				        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				        style.setBigContentTitle(strTitle);
				        style.setSummaryText(strMsg);
				        
				        mBuilder.setStyle(style);
				        
				        Log.d(LOG_TAG, "notification imgBitmap :: " + imgBitmap);
				        if(imgBitmap != null)
				        {
				            style.bigPicture(imgBitmap);
				        }
			        }

			        mBuilder.setContentIntent(pendingIntent);
			        
			        Notification notification = mBuilder.build();
			        
			        
			        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			        // The id comes from Seq, so a push with the same Seq replaces the earlier
			        // notification.
			        notificationManager.notify(pushId, notification);
			        
			        Log.d(LOG_TAG, "notification notify end");
			}
			catch(Exception e)
			{
				// Every failure in the block, including the image download, is only logged.
				Log.d(LOG_TAG, "notification Exception :: " + e.toString());
			}
    }

    @Override
    protected void onRegistered(Context ctx, String regId) {
    	Log.d(LOG_TAG, "onRegistered : "+ regId);
    	
    	// 받은 regId를 저장하고 유니티쪽 callback으로 전달한다.
    	fragment_main.regID = regId;
    	
        // If getRegistrationIdForUnity never ran in this process, both names are still null at
        // this point.
        UnityPlayer.UnitySendMessage(fragment_main.mObjName, fragment_main.mMethodName, regId);
        
    }

    @Override
    protected void onUnregistered(Context ctx, String regId) {
    	// Only logged; fragment_main.regID keeps its previous value.
    	Log.d(LOG_TAG, "onUnregistered : "+ regId);
    }
}
