/*
 * Binds to the Play Store in-app billing service and, once bound, answers SKU detail queries and
 * starts or consumes purchases for the host app through billing API version 3. The constructor
 * stores the context and an optional job, then starts binding. When the connection arrives,
 * onServiceConnected stores the remote interface, consumes a purchase for a fixed token, runs the
 * job and unbinds. The context and service interface are static, so every instance and the static
 * purchase methods share the most recently passed context and the most recently connected service.
 */
package com.sollavel.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iapHandler implements ServiceConnection {

    /**
     * Callback run once the service is connected; it may use the query methods because the service
     * is unbound only after it returns.
     */
    public interface onBindFunc {
        public abstract void job();
    }

	/**
	 * Static, so each new handler replaces the context used by all instances and by the static
	 * purchase methods.
	 */
	private static  Context mContext ;
	/**
	 * Set when a binding connects and cleared on disconnect; getSkuDetailInfo and purchaseItem
	 * check it for null before calling it.
	 */
	private static IInAppBillingService mService ;

    onBindFunc mBindJob = null ;

    /**
     * Binding completes asynchronously, so mService is not set yet when the constructor returns;
     * work that needs the service belongs in argBindJob.
     */
    public iapHandler(Context target, onBindFunc argBindJob) {
        mContext = target ;
        mBindJob = argBindJob ;
        bindService() ;
    }

	public void bindService() {
		Log.d("Unity", "bindService");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND") ;
		// The Play Store package is set explicitly because the platform requires explicit intents
		// for bindService.
		serviceIntent.setPackage("com.android.vending") ;
		mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindService() {
		// Only unbinds once a connection has been delivered.
		if (mService != null) {
			mContext.unbindService(this); 
		}
	}

	/**
	 * Queries details for all given inapp ids in one call and returns them as a JSON array string,
	 * one element per DETAILS_LIST entry. For ids a and b where only a is known, the result is a
	 * one-element array. IAP_NOTREADY is returned when the call throws or the bundle has no
	 * DETAILS_LIST.
	 */
	public String getSkuDetailInfos(String[] qr_skuids) {
		ArrayList<String> slist = new ArrayList<String>();
		for( String s : qr_skuids) {
            slist.add(s);
            Log.i("Unity", "added list : "+s);
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", slist);

        Bundle skuDetails = null ;
        try {
            skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            Log.e("Unity", "exception : "+e.toString());
        }


		ArrayList<String> responseList =null; 
		if (skuDetails != null)  responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        String ret = "IAP_NOTREADY";
		
		if (responseList == null ) {
             Log.i ("Unity", "getSkuDetailInfos() - responseList == null");
			return ret;
		}
		//put Json object rather than string!!!!

		JSONArray ja = new JSONArray();		
		// Entries that fail to parse are logged and left out, so the array can be shorter than the
		// list.
		for (String thisResponse : responseList) {
			JSONObject tmpObj;
			try {
                Log.i ("Unity", "response item data: "+thisResponse);
				tmpObj = new JSONObject(thisResponse);
				ja.put(tmpObj);
			} catch (JSONException je) {
                je.printStackTrace();
                Log.e("Unity", je.toString());
			}
		}

		return ja.toString();


	}
	/**
	 * Returns the first DETAILS_LIST entry as the raw JSON string the service sent. It returns
	 * IAP_NOTREADY when the service is not bound, the call throws, or no details come back, as for
	 * an unknown id.
	 */
	public String getSkuDetailInfo(String qr_skuid) {
		String ret = "IAP_NOTREADY";
		Log.d ("Unity", "getSkuDetailInfo ( "+qr_skuid + " )");
		ArrayList<String> slist = new ArrayList<String>();
		slist.add(qr_skuid);		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", slist);


		Log.d ("Unity", "getSkuDetailInfo  0");
		if (mService == null) {
			Log.d ("Unity", "getSkuDetailInfo  mService == null");
			return ret;
		}

		Log.d ("Unity", "getSkuDetailInfo  1");
		Bundle skuDetails = null;
		try {
			skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Log.d ("Unity", "getSkuDetailInfo  2");
		ArrayList<String> responseList =null; 
		if (skuDetails != null)  responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        Log.d ("Unity", "getSkuDetailInfo  3");
        if (responseList == null) {
            Log.i ("Unity", "getSkuDetails() - responseList == null");
            return ret;
        }
        if (responseList.size() == 0) {
            Log.i ("Unity", "getSkuDetails() responseList.size() == 0 ");
            return ret;
        }

		Log.d ("Unity", "getSkuDetailInfo  4");
        if (responseList != null) {
            Log.i ("Unity", "getSkuDetails() - "+responseList.toString());
        }
		Log.d ("Unity", "getSkuDetailInfo  5");
		//put Json object rather than string!!!!

		JSONArray ja = new JSONArray();		
		int n = 0 ;
		for (String thisResponse : responseList) {
			JSONObject tmpObj;
			try {
				tmpObj = new JSONObject(thisResponse);
				ja.put(++n, tmpObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			
		
		Log.d ("Unity", "getSkuDetailInfo  6");
		Log.i ("Unity", "responseList : "+responseList.toString());
		
		Log.d ("Unity", "getSkuDetailInfo  7");
		// Only the first entry is returned, unparsed.
		ret = responseList.get(0);

		return ret;
	}
	
	/**
	 * Starts the buy flow for a fixed SKU with no developer payload. It returns true only when the
	 * purchase screen was launched, and false when the service is not bound, the call throws, the
	 * bundle is null, or starting the intent fails.
	 */
	public static boolean purchaseItem() {
		
		Bundle buyIntentBundle;
		boolean bRet = false ;
		
		if (mService != null) {
			try {
				buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), "seldon.message.send", "inapp", null);
				if (buyIntentBundle == null) {
					return false ;
				} 
			} catch (RemoteException e) {
				e.printStackTrace();
				return false ;
			}

	        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	        
	        if (pendingIntent != null) {
	        	// mContext must be an Activity here; the result returns to its onActivityResult
	        	// under request code 1001, the same code unityPurchaseActivity handles.
	        	try {
	        		((Activity)mContext).startIntentSenderForResult(pendingIntent.getIntentSender(),
	                    1001, new Intent(), 0, 0, 0);
	        	} catch (IntentSender.SendIntentException e) {
	        		e.printStackTrace();
	        		return false ;
	        	}
	        	bRet = true ;
	        }
        }				
		return bRet;
	}	
	
	/**
	 * Consumes a token built from the package name and the fixed SKU, e.g. for package p the token
	 * is inapp:p: followed by the SKU. It returns true whenever the remote call does not throw,
	 * whatever response code the service gives. mService must already be set.
	 */
	public static boolean consumePurchase() {
		String purchaseToken = "inapp:" + mContext.getPackageName() + ":seldon.message.send" ;
		boolean bRet = false ;
		try {
			
			mService.consumePurchase(3, mContext.getPackageName() , purchaseToken) ;
			bRet = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return bRet ;
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("Unity", "onServiceDisconnected Service binding Failed");

		// Until a new connection arrives, getSkuDetailInfo and purchaseItem report not ready.
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("Unity", "onServiceConnected Service binding Success");
		mService = IInAppBillingService.Stub.asInterface(service);

        // Runs on every connection, before the job.
        consumePurchase() ;

        // The job runs before unbinding because it uses mService; without a job the binding stays
        // open.
        if (mBindJob != null) {
            mBindJob.job() ;
            unbindService() ;
        }

	}

}
