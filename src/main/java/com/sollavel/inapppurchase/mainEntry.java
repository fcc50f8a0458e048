/*
 * Unity entry point for a purchase: it records which Unity object and method receive the result in
 * unityPurchaseActivity's statics, then launches that activity with the purchase details as intent
 * extras.
 */
package com.sollavel.inapppurchase;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class mainEntry {
	
	public void uninit()
	{	
	}
	   
	public static void purchase(String productID, String callbackObj, String callbackFunc, String price, String payLoad) {
		unityPurchaseActivity.PURCHASE_RESPONSE_OBJ = callbackObj;
		unityPurchaseActivity.PURCHASE_RESPONSE_FUNC_NAME = callbackFunc;
		
        startProxyPurchaseActivity (productID, true, price, payLoad);
    }

    /**
     * onCreate copies these extras back into the activity's statics; purchase always passes inapp
     * as true.
     */
    private static void startProxyPurchaseActivity(String sku, boolean inapp, String price, String developerPayload) {
    	Intent i = new Intent(UnityPlayer.currentActivity, unityPurchaseActivity.class);
		i.putExtra("sku", sku);
		i.putExtra("inapp", inapp);
		i.putExtra("price", price);
		i.putExtra("developerPayload", developerPayload);

		UnityPlayer.currentActivity.startActivity(i);	
    }
	

}
