/*
 * Runs one Play Store purchase for a Unity game and exposes static helpers that Unity calls for
 * SKU details, account checks and opening other apps. A purchase reaches the activity in one of
 * two ways. mainEntry passes the details as intent extras, while the static purchase method sets
 * the static fields directly, and both routes end with the same statics filled. onCreate binds the
 * billing service; on connection, owned inapp items are consumed and core_purchase opens the buy
 * screen. onActivityResult then consumes the new purchase, reports to the Unity callback and
 * finishes. A second purchase started before the first ends overwrites these shared statics.
 */
package com.sollavel.inapppurchase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class unityPurchaseActivity extends Activity {
	IInAppBillingService mService;	
	String LOGTAG = "inappPurchase";
    /**
     * Set in onCreate to the newest activity; the service callback and launchPlaystore act on that
     * instance.
     */
    public static unityPurchaseActivity instance = null ;
    public static String sku ;
    public static String price ;
    public static String developerPayload ;
    /**
     * Unity object and method that receive every purchase result string: the purchase JSON,
     * CANCELED, IAP_NOTREADY or an exception text.
     */
    public static String PURCHASE_RESPONSE_OBJ ;
    public static String PURCHASE_RESPONSE_FUNC_NAME ;

    /**
     * Package name passed to every billing call; set in onCreate when extras are present, or by
     * purchase.
     */
    public static String targetPkgName;
    public static boolean inapp = true ;
    
    /**
     * Any broadcast with this action closes the activity unless it is already finishing.
     */
    private final String ACTION_FINISH = "com.sollavel.inapppurchase.ACTION_FINISH";
    
    private BroadcastReceiver broadcastReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	instance = this ;
    	Log.i(LOGTAG, "onCreate");
    	// mainEntry.purchase hands the purchase on as extras.
    	if (getIntent().hasExtra("sku")) {
    		sku = getIntent().getStringExtra("sku");
    		inapp = getIntent().getBooleanExtra("inapp", true);
    		price = getIntent().getStringExtra("price");
    		developerPayload = getIntent().getStringExtra("developerPayload");
    		// Without extras, as when started by purchase, the statics set beforehand are kept,
    		// including targetPkgName.
    		targetPkgName = getPackageName();
    	}
    	
    	broadcastReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                Log.d(LOGTAG,"Finish broadcast was received");
                if (!isFinishing())
                {
                    finish(); 
                }
                
            }
        };
        this.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));
        
    	
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND") ;
		serviceIntent.setPackage("com.android.vending") ;
		// The purchase itself starts only once mServiceConn reports the connection.
		bindService (serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onDestroy () {
    	super.onDestroy(); 
    	// Unbinds only if a connection was delivered.
    	if (mService != null) unbindService(mServiceConn);
    }
    
    /**
     * Receives the result of the buy screen that core_purchase starts.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	Log.i (LOGTAG, "onActivityResult : " + requestCode);	 
    	
    // Only REQ_PURCHASE results are handled here; other requests go to the default handler.
    if (requestCode == REQ_PURCHASE) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
   	   	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
   	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
   	    Log.i(LOGTAG,"PURCHASE DATA: "+purchaseData);

   	    // On RESULT_OK the purchase JSON is parsed and its token consumed, so the same item can be
   	    // bought again. The unchanged JSON string is then sent to Unity.
   	    if (resultCode == RESULT_OK) {
   	    	try {
   	    		JSONObject jo = new JSONObject(purchaseData);
   	    		String sku = jo.getString("productId");
   	    		
				try {	
						Bundle ownedItems = mService.getPurchases(3, unityPurchaseActivity.targetPkgName, "inapp", null);
						
						JSONObject joPurchaseData = new JSONObject (purchaseData);
						
						String purchaseToken = joPurchaseData.get("purchaseToken").toString();
						String developerPayload = joPurchaseData.get("developerPayload").toString();
						
						// Consume the received item.
						ConsumeProduct(purchaseToken);
						
						// Send result to client
						UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, purchaseData);

					} catch (RemoteException e) {
						// A failed remote call reports the exception text instead of purchase
						// data.
						UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "RemoteException: " + e.toString());
						e.printStackTrace();
					}
				} catch (JSONException e) {
					// Unparseable purchase data, or a missing productId, purchaseToken or
					// developerPayload key, ends here, because JSONObject getString and get throw
					// for a missing key.
					UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "JSONException: " + e.toString());
					e.printStackTrace();
				}
   	    	} else if (resultCode == 0) {
   	    		// 0 is RESULT_CANCELED; any other non-OK result code sends nothing to Unity.
   	    		UnityPlayer.UnitySendMessage(PURCHASE_RESPONSE_OBJ, PURCHASE_RESPONSE_FUNC_NAME, "CANCELED");
   	    	}
   	    
   	    	// Finishes for every REQ_PURCHASE result, whether or not a message was sent.
   	    	finish();
   	    } else {
   	    	super.onActivityResult(requestCode, resultCode, data);
   	    }
    	
    } 
    
  
    /**
     * Consumes one token with billing API version 3; a response of 0 means success, while other
     * codes and remote failures are only logged.
     */
    private void ConsumeProduct(String purchaseToken) {
    	int response = 0 ;
    	try {
    		response = mService.consumePurchase(3, unityPurchaseActivity.targetPkgName, purchaseToken);
    		Log.d(LOGTAG, "consume response :: "+response);
    		if (response == 0) {
    			Log.i(LOGTAG, "consume complete");
    		}
		} catch (RemoteException e) {
		 		e.printStackTrace();
		}		
	}	    
	    
    
    /**
     * Consumes every owned inapp item, as the billing service refuses a new purchase of an item
     * that is still owned. Entries that fail to parse are skipped, and a failing remote call ends
     * the whole check.
     */
    private void CheckPurchaseIAP () {
    	try {
    		
    		Bundle ownedItems = mService.getPurchases(3, unityPurchaseActivity.targetPkgName, "inapp", null);
    		Log.d(LOGTAG, "ownedItems :: " + ownedItems.toString()) ;    		
			
			// Consume previously purchased Items (if not consumed)	
			 
    		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");    		
    		Log.d(LOGTAG, "purchaseDataList.size() :: "+purchaseDataList.size());
    		
    		for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				
				try {
					JSONObject jo = new JSONObject(purchaseData);
				    String purchaseToken = jo.get("purchaseToken").toString();
				    
				    ConsumeProduct(purchaseToken);
				    
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		} catch (RemoteException e) {
			// Check purchased Items Failed       			
			e.printStackTrace();
			
		}    		
    }
    
    /**
     * Requests a buy intent for the static sku and developerPayload and starts it with
     * REQ_PURCHASE, so the result reaches onActivityResult. It runs on the UI thread. Failures are
     * only printed, which leaves the activity open with nothing sent to Unity.
     */
    protected void core_purchase () {
    	runOnUiThread( new Runnable() {
		    public void run() {
		    	try {

			    	Bundle bundle = mService.getBuyIntent(3, targetPkgName, sku, "inapp", developerPayload);
					PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					try {
						unityPurchaseActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(), REQ_PURCHASE, new Intent(), 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
					
		    	} catch (RemoteException e) {
					e.printStackTrace();
				} 
		    }
    	});
    }
    
    /**
     * instance is set only in onCreate, so this needs the activity to have been created at least
     * once.
     */
    public static void launchPlaystore() {
		Log.d ("Unity", "plugin goto laychPlaystore");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.shop"));
		
		unityPurchaseActivity.instance.startActivity(intent);
	}
    
    /**
     * Checks the SKU through the existing handler first. An IAP_NOTREADY result goes straight to
     * the callback, as does any exception, such as when IAPDetailInfo has never created a handler.
     * Otherwise the callback and purchase details go into the statics and the activity starts
     * without extras, so onCreate keeps these values.
     */
    public static void purchase(String productID, String callbackObj, String callbackFunc, String price, String payLoad) {
    	try {
    		if(mIAPHandler.getSkuDetailInfo(productID) == "IAP_NOTREADY") {
        		Log.d ("Unity", "plugin purchase " + "IAP_NOTREADY");
        		
				UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "IAP_NOTREADY");       			
        	}
        	else {
        		Log.d ("Unity", "plugin purchase: " + productID);

        		Log.d ("Unity", "plugin purchase: " + "1");
        		targetPkgName = UnityPlayer.currentActivity.getPackageName();
        		
        		unityPurchaseActivity.PURCHASE_RESPONSE_OBJ = callbackObj;
            	unityPurchaseActivity.PURCHASE_RESPONSE_FUNC_NAME = callbackFunc;
        		unityPurchaseActivity.sku = productID;
        		unityPurchaseActivity.inapp = true;
        		unityPurchaseActivity.price = price;
        		unityPurchaseActivity.developerPayload = payLoad;
        		        			
        		Intent i = new Intent(UnityPlayer.currentActivity, unityPurchaseActivity.class);
        		Log.d ("Unity", "plugin purchase: " + "2");
        		UnityPlayer.currentActivity.startActivity(i);
        		Log.d ("Unity", "plugin purchase: " + "3");
        	}    		
    	} catch (Exception e){
			Log.d ("Unity", "plugin purchase " + "IAP_NOTREADY");
			UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "IAP_NOTREADY");		
    	}
    }

    /**
     * Echoes msg to Unity prefixed with the package name and a colon, e.g. com.a:hello.
     */
    public static void testLog(String callbackObj, String callbackFunc, String msg) {
    	String finalMsg = UnityPlayer.currentActivity.getPackageName() + ":" +msg ;
    	UnityPlayer.UnitySendMessage (callbackObj, callbackFunc, finalMsg) ;
    }
    
    /**
     * Opens the given URI with an ACTION_VIEW intent from the current Unity activity.
     */
    public static void call_sms_for_mol(String url) {
        Intent sendIntent = new Intent (Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.setData(Uri.parse(url));        
        UnityPlayer.currentActivity.startActivity(sendIntent);
    }

    /**
     * Shared by IAPDetailInfo, IAPDetailInfoList and purchase; each detail request replaces it
     * with a new handler.
     */
    private static iapHandler mIAPHandler = null ;

	/**
	 * Creates a new handler whose bind job looks up the single id in skus and sends the raw detail
	 * JSON or IAP_NOTREADY to the callback. The result arrives only after the service connects.
	 * The job reads mIAPHandler when it runs, so it uses whichever handler is stored then.
	 */
	public static void IAPDetailInfo(String skus, String callbackObj, String callbackFunc) {
		try {
			if (mIAPHandler != null) {
				mIAPHandler = null ;
			}

			if (mIAPHandler == null) {
				iapHandler.onBindFunc mFunc =new iapHandler.onBindFunc () {
					public void job() {
						String jsonData = mIAPHandler.getSkuDetailInfo(skus);
						UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, jsonData);
					}
				};

				mIAPHandler = new iapHandler(UnityPlayer.currentActivity, mFunc);
			}

		}
		catch (Exception e1) {
			Log.d ("Unity", "plugin IAP_NOTREADY");
			UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "IAP_NOTREADY");
		}
    }

    /**
     * Like IAPDetailInfo, but queries all ids at once and sends the JSON array from
     * getSkuDetailInfos.
     */
    public static void IAPDetailInfoList(String[] skus, String callbackObj, String callbackFunc) {
        try {
            if (mIAPHandler != null) {
                mIAPHandler = null ;
            }

            if (mIAPHandler == null) {
                iapHandler.onBindFunc mFunc =new iapHandler.onBindFunc () {
                    public void job() {
                        String jsonData = mIAPHandler.getSkuDetailInfos(skus);
                        UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, jsonData);
                    }
                };

                mIAPHandler = new iapHandler(UnityPlayer.currentActivity, mFunc);
            }

        }
        catch (Exception e1) {
            Log.d ("Unity", "plugin IAP_NOTREADY");
            UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "IAP_NOTREADY");
        }
    }

    /**
     * Sends TRUE at the first account of the Google account type and FALSE when none matches,
     * including when the device has no accounts.
     */
    public static void IsGoogleAccount(String callbackObj, String callbackFunc) {
        String name, type;
        AccountManager manager = AccountManager.get(UnityPlayer.currentActivity.getApplicationContext());
        Account[] accounts = manager.getAccounts();
        for(Account account : accounts){
            name = account.name;
            type = account.type;
            Log.d ("AccountCheck", "Account - name: "+name+", type :"+ type);
            if(type.equals("com.google")){
                UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "TRUE");
                return;
            }
        }
        UnityPlayer.UnitySendMessage(callbackObj, callbackFunc, "FALSE");
    }
    
    /**
     * Queries the instance's service for all ids. Only when the response code is 0 does it send
     * the details, as the list's toString, e.g. two objects become [{...}, {...}]. A nonzero code
     * or a remote failure sends nothing.
     */
    public void IAPDetailInfo_deprecated (String[] skus, String callbackObj, String callbackFunc) {
    	
    	// Get Sku Details
		ArrayList<String> skuList = new ArrayList<String> (Arrays.asList (skus));
		Bundle querySkus = new Bundle ();
		querySkus.putStringArrayList ("ITEM_ID_LIST", skuList);
		ArrayList<String> jsonResponse = new ArrayList<String> ();
	    
		try {            	 
			Bundle skuDetails = unityPurchaseActivity.instance.mService.getSkuDetails(3, targetPkgName, "inapp", querySkus);
			Log.d (LOGTAG, skuDetails.toString());
				
			int response = skuDetails.getInt("RESPONSE_CODE");
				
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");	
				Log.d (LOGTAG, "responseList size:: "+responseList.size());
				
				for (String thisResponse : responseList) {
					JSONObject object;
					try {
						object = new JSONObject(thisResponse);

						String sku = object.getString("productId");
						String price = object.getString("price");
						Log.i(LOGTAG, sku +" , " + price);

						jsonResponse.add(object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				UnityPlayer.UnitySendMessage (callbackObj, callbackFunc, jsonResponse.toString());
			}
        } catch (RemoteException e) {
            e.printStackTrace();
        }	
    }
	
	/**
	 * Same request code that iapHandler.purchaseItem uses.
	 */
	private final int REQ_PURCHASE = 1001; 	
	
	/**
	 * On connection, leftover inapp purchases are consumed before the new buy flow starts, and
	 * both use the service just bound.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOGTAG, "onServiceDisconnected");
			// mService stays null until the system reconnects the binding.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			Log.i(LOGTAG, "onServiceConnected");
			
			CheckPurchaseIAP();
			unityPurchaseActivity.instance.core_purchase();
		}

	};	

}
