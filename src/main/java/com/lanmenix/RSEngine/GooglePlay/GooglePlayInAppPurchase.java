/*
 * Runs Google Play in-app billing requests through an IabHelper one at a time and reports each
 * outcome to NativeInterfaceHelper. getHelper builds the helper lazily and starts its async setup.
 * While setup runs, or while another request holds mRequestInProgress, each public call parks its
 * argument in its own pending slot. Every request listener clears the flag and calls
 * performPendingRequests, which launches the parked work in a fixed order: purchase, restore,
 * consume, products. If setup fails, the helper is dropped and every parked request gets a failure
 * callback. The public key must be set with initGooglePlayPurchases0 and then
 * initGooglePlayPurchases1 before the first request, because the helper reads it when it is
 * created.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.IabResult;
import com.android.trivialdrivesample.util.Inventory;
import com.android.trivialdrivesample.util.Purchase;
import com.android.trivialdrivesample.util.SkuDetails;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.InAppPurchaseTransaction;
import com.lanmenix.RSEngine.NativeInterfaceHelper;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayInAppPurchase implements IInAppPurchase { 
	private static String TAG = GooglePlayInAppPurchase.class.getSimpleName();
	private Context context;
	/**
	 * Assembled from two parts by the init methods and handed to IabHelper only when getHelper
	 * creates it, so a later change does not affect an existing helper.
	 */
	private String publicKeyBase64;
	private IabHelper mHelper;
	/**
	 * Becomes true only in a successful setup callback; until then getHelper returns null and
	 * requests are queued.
	 */
	private boolean mSetupDone = false;
	/**
	 * Set just before each async billing call and cleared in its listener; while it is true,
	 * public calls queue their work instead of starting it.
	 */
	private boolean mRequestInProgress = false;
	private boolean mRestorePurchasesPending = false;
	/**
	 * Each pending slot holds a single request, so a second call before the slot is drained
	 * replaces the first one's argument.
	 */
	private String mMakePurchasePending = null;
	private String mConsumePurchasePending = null;
	private String mRequestAvailableProductsPending = null;
	/**
	 * The sku list of the most recent product query, read back by that query's listener to decide
	 * which skus were found.
	 */
	private ArrayList<String> mRequestAvailableProductsSkus = null; 
	/**
	 * A fresh UUID for every purchase, sent with the purchase flow and compared with the payload
	 * the completed purchase returns.
	 */
	private String mDeveloperPayload;
 	
	public GooglePlayInAppPurchase(Context _ctx) {
		context = _ctx;
		publicKeyBase64 = null;
	}

	public void initGooglePlayPurchases0(String string_base1) {
		publicKeyBase64 = string_base1;
	}

	/**
	 * Appends to the value set by initGooglePlayPurchases0, which therefore has to be called
	 * first.
	 */
	public void initGooglePlayPurchases1(String string_base2) {
		publicKeyBase64 += string_base2;
	}
	
	@Override
	public void destroy() {
		// Only drops the reference, so the next public request creates a new helper and runs setup
		// again through getHelper.
		mHelper = null;
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when there is no helper, telling the caller the activity result was not
		// handled here.
		if (mHelper != null)
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		else
			return false;
	}

	@Override
	public void makePurchase(String productId) {

		// On the very first call this starts helper setup and returns null, so the purchase is
		// parked and then launched by the setup callback.
		IabHelper helper = getHelper();
		
		// Both conditions must hold; otherwise the product id waits in the single purchase slot.
		if (helper != null && !mRequestInProgress)
		{
			performPurchaseRequest(helper, productId);
		}
		else
		{
			mMakePurchasePending = productId;
		}
	}

	@Override
	public void restorePurchases() {

		IabHelper helper = getHelper();
		
		// A restore request is only a flag, so several restore calls made while busy collapse into
		// one restore.
		if (helper != null && !mRequestInProgress)
		{
			performRestorePurchasesRequest(helper);
		}
		else
		{
			mRestorePurchasesPending = true;
		}
	}

	@Override
	public void consumePurchase(String productId) {
		IabHelper helper = getHelper();
		
		// Same gate as makePurchase: run now if ready and idle, otherwise overwrite the single
		// consume slot.
		if (helper != null && !mRequestInProgress)
		{
			performConsumeRequest(helper, productId);
			
		}
		else
		{
			mConsumePurchasePending = productId;
		}
	}

	@Override
	public void simulatorMode() {
		Log.i(TAG,"No in app purchase simulator for Google Play");
	}

	@Override
	public void requestAvailableProducts(String products) {

		IabHelper helper = getHelper();
		
		// The whole semicolon-separated string is parked as one value, so a newer query made while
		// busy replaces an older one.
		if (helper != null && !mRequestInProgress)
		{
			performRequestAvailableProducts(helper, products);
		}
		else
		{
			mRequestAvailableProductsPending = products;
		}
	}
	
	/* Returns null while the helper is still being set up */
	private IabHelper getHelper()
	{
		IabHelper ret = null;
		
		// Creates the helper and starts setup only when none exists; the call still returns null,
		// and the setup callback later runs or fails the queued work.
		if(mHelper == null) {
			mSetupDone = false;
			mHelper = new IabHelper(context, publicKeyBase64);

			mHelper.enableDebugLogging(true, "INAPP");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d(TAG, "Problem setting up In-app Billing: "
										+ result);

							// Clearing mHelper after a failed setup lets performPendingRequests
							// see there is no helper and lets the next public call attempt setup
							// again.
							try {
								mHelper.dispose();
								mHelper = null;
							} catch(Exception ex) {
								ex.printStackTrace();
							}
							
							/* Fail pending actions */ 
							failPendingRequests();
					}
					else {
						// Hooray, IAB is fully set up!
							Log.d(TAG, "In-app Billing was successfully set up!");
							mSetupDone = true;

							/* Execute pending actions */ 
							performPendingRequests();							
					}
				}
			});
		}
		else if (mSetupDone)
		{
			// Between creation and the setup result, repeated calls return null without creating a
			// second helper.
			ret = mHelper;
		}
		
		return ret;
	}

	private void performPurchaseRequest(final IabHelper helper, final String productId)
	{		
		
		// Callback for when a purchase is finished
		final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
			new IabHelper.OnIabPurchaseFinishedListener() 
				{
					// The listener clears the flag first, so requests issued from callbacks or
					// from performPendingRequests are not blocked by this finished purchase.
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
					{
						/* Disable request in progress flag
						 */ 
						mRequestInProgress = false;
						
						if (result.isFailure()) {
							Log.d(TAG, "Error purchasing: " + result);
							// The code treats response -1005 as a cancellation and reports it
							// separately from other failures.
							if (result.getResponse() == -1005) {
								NativeInterfaceHelper.onPurchaseCancelled(productId);
								
								/* Execute pending actions */ 
								performPendingRequests();
							}
							else if (result.getResponse() == 7) {// ITEM_ALREADY_OWNED  
								try {
									// For an item that is already owned, the inventory is queried
									// and the existing purchase is reported as restored rather
									// than failed.
									helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
										public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
											if (result.isFailure()) {
												NativeInterfaceHelper.onPurchaseFailed(productId, result.getMessage());
												 
											} else {
											
												// update the restored purchase
												Purchase purchase = inv.getPurchase(productId);
												// A null purchase means the inventory did not
												// contain the requested sku, which is reported as a
												// failure.
												if (purchase != null) {
													String currentProductId = purchase.getSku();
													String orderId = purchase.getOrderId();
													String currentTransactionId = CreateTransactionId(purchase); 
													String currentTransactionReceipt = CreateTransactionReceipt(purchase);
													NativeInterfaceHelper.onPurchaseRestored(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt, orderId));
												}
												else
												{
													NativeInterfaceHelper.onPurchaseFailed(productId, "Restored item info not found!");
												}
											}
											
											/* Execute pending actions */ 
											performPendingRequests();
										}
									});
								} catch (Exception ex) {
									// problem performing inventory check
									Log.d(TAG, "performPurchaseRequest/queryInventoryAsync exception: " + ex.getMessage());
									NativeInterfaceHelper.onPurchaseFailed(productId, ex.getMessage());
									
									
									/* Execute pending actions */ 
									performPendingRequests();
								}
							}
							else 
							{
								NativeInterfaceHelper.onPurchaseFailed(productId, result.getMessage());
								
								/* Execute pending actions */ 
								performPendingRequests();
							}
						} else {
							/* Read purchase details*/
							String currentProductId = purchase.getSku();
							String orderId = purchase.getOrderId();
							String currentTransactionId = CreateTransactionId(purchase); 
							String currentTransactionReceipt = CreateTransactionReceipt(purchase);
  
							
							/* Check order id and developer payload */
							if (orderId.startsWith("GPA") && mDeveloperPayload != null && mDeveloperPayload.compareTo(purchase.getDeveloperPayload()) == 0)
							{
								NativeInterfaceHelper.onPurchaseSucceded(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt, orderId));
							}
							else
							{
								NativeInterfaceHelper.onPurchaseFraud(currentProductId, currentTransactionId);
								NativeInterfaceHelper.onPurchaseFailed(currentProductId, "Internal error");
							}
							
							/* Execute pending actions */ 
							performPendingRequests();
						}
					}
				};
				
		// The flag and a new payload are set before the flow starts because the listener compares
		// against mDeveloperPayload when it runs.
		mRequestInProgress = true;
		mDeveloperPayload = UUID.randomUUID().toString();
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				// The helper matches this request code when handleActivityResult forwards the
				// activity result.
				int buyRequestCode = 1001;
				try {					
					helper.launchPurchaseFlow(((Activity) context), productId,
							buyRequestCode, mPurchaseFinishedListener, mDeveloperPayload);
				} 
				catch (Exception ex)
				{  
					Log.d(TAG, "Purchase exception: " + ex.getMessage() + " caused by: " + ex.getCause());
				} 		
			}
			
		});
				
	}

	private void performRestorePurchasesRequest(final IabHelper helper)
	{
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = 
				new IabHelper.QueryInventoryFinishedListener() {
	
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						
						mRequestInProgress = false;
						 
						if (result.isFailure()) {
							NativeInterfaceHelper.onRestoreInventoryFailed(result.getMessage());
							
							/* Execute pending actions */ 
							performPendingRequests();
						} else {
							// Every owned purchase becomes one transaction, and the whole list is
							// reported in a single onInventoryRestored call.
							List <Purchase> purchases = inventory.getAllPurchases();
							ArrayList<InAppPurchaseTransaction> inv = new ArrayList<InAppPurchaseTransaction>();
							
							for(Purchase p: purchases) {
								String currentProductId = p.getSku();
								String orderId = p.getOrderId();
								String currentTransactionId = CreateTransactionId(p); 
								String currentTransactionReceipt = CreateTransactionReceipt(p);
								
								inv.add(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt, orderId));
							}
							
							NativeInterfaceHelper.onInventoryRestored(inv);
							
							/* Execute pending actions */ 
							performPendingRequests();
						}
					}
		};
		
		mRequestInProgress = true;
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				try {
					helper.queryInventoryAsync(mQueryFinishedListener);
				} 
				catch (Exception ex)
				{
					Log.d(TAG, "RestorePurchases exception: " + ex.getMessage() + " caused by: " + ex.getCause());
				} 		
			}
		});
				
	}
    
	private void performConsumeRequest(final IabHelper helper, final String productId)
	{
		// Consuming takes two async steps: query the inventory to find the owned purchase, then
		// consume that purchase.
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = 
				new IabHelper.QueryInventoryFinishedListener() {
	
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				// The flag is cleared here and set again before consumeAsync, so it stays set
				// across both steps when the purchase exists.
				mRequestInProgress = false;
				 
				if (result.isFailure()) {
					NativeInterfaceHelper.onPurchaseFailed(productId, result.getMessage());
					
					/* Execute pending actions */ 
					performPendingRequests();
				} 
				else 
				{
					
					// Only an owned purchase can be consumed
					Purchase purchase = inventory.getPurchase(productId);
	
					if (purchase != null) 
					{
						IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
							new IabHelper.OnConsumeFinishedListener() 
							{
								public void onConsumeFinished(Purchase purchase, IabResult result) 
								{
									mRequestInProgress = false;
									
									// The sku and order id come from the purchase passed to this
									// listener, not from the productId the caller asked for.
									String currentProductId = purchase.getSku();
									String orderId = purchase.getOrderId();
									
									// Handle error
									if (result.isFailure()) 
									{
										NativeInterfaceHelper.onPurchaseFailed(currentProductId, result.getMessage());
										
										/* Execute pending actions */ 
										performPendingRequests();
									}
									else
									{
										String currentTransactionId = CreateTransactionId(purchase); 
										String currentTransactionReceipt = CreateTransactionReceipt(purchase);
										NativeInterfaceHelper.onPurchaseConsumed(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt, orderId));
									
										/* Execute pending actions */ 
										performPendingRequests();
									}
								}
							};
						
						mRequestInProgress = true;
						 
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (Exception ex) {
							
							// Clears the flag when consumeAsync throws, because in that case its
							// listener will never run.
							mRequestInProgress = false;
							
							Log.d(TAG, "performConsumeRequest/2 exception: " + ex.getMessage() + " caused by: " + ex.getCause());
						}
					}
					else
					{
						NativeInterfaceHelper.onPurchaseFailed(productId, "performConsumeRequest: purchase not owned!");
						
						/* Execute pending actions */ 
						performPendingRequests();
					}
				}
			}
		};
		
		mRequestInProgress = true;
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				try {
					// Initiate a query, consume and supply purchase with it
					helper.queryInventoryAsync(mQueryFinishedListener);
				} catch (Exception ex) {
					
					// Clears the flag when the inventory query cannot start, because its listener
					// will never run.
					mRequestInProgress = false;
					
					// problem performing inventory check
					Log.d(TAG, "performConsumeRequest/1 exception: " + ex.getMessage() + " caused by: " + ex.getCause());
				}
					
			}
		});
		
	}

	private void performRequestAvailableProducts(final IabHelper helper, final String products)
	{
		// Splits the list on ";", so "a;b" queries the skus a and b.
		String splittedProducts[] = products.split(";");
		
		// prepare skus list
		mRequestAvailableProductsSkus = new ArrayList<String>(Arrays.asList(splittedProducts));
		
		// Listener that's called when we finish querying the product details
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = 
				new IabHelper.QueryInventoryFinishedListener() {
	
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				mRequestInProgress = false;
				 
				if (result.isFailure()) {
					NativeInterfaceHelper.onAvailableProductsFailed(result.getMessage(), result.getMessage());
	
					/* Execute pending actions */ 
					performPendingRequests();
				} else {
										
						List<RSEngineInAppProductInfo> availableProducts = new ArrayList<RSEngineInAppProductInfo>();
						List<String> invalidProducts = new ArrayList<String>();
						
						for (String sku : mRequestAvailableProductsSkus)
						{
							try
							{
								// Any exception while reading a sku's details puts that sku in the
								// invalid list instead of failing the whole answer.
								SkuDetails details = inventory.getSkuDetails(sku);
								
								RSEngineInAppProductInfo product = new RSEngineInAppProductInfo(sku);
								
								// Passes the price string as the store returns it; the last
								// argument is always 0.0f.
								product.setProductInfo(details.getTitle(), details.getDescription(), details.getPrice(), 0.0f);
								availableProducts.add(product);
							}
							catch(Exception e)
							{
								// sku is invalid -> add to invalid list
								invalidProducts.add(sku);
							}
						}
						
						NativeInterfaceHelper.onAvailableProductsFinished(availableProducts, invalidProducts);
						
						/* Execute pending actions */ 
						performPendingRequests();
				}
			}
		};
		
		mRequestInProgress = true;
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				try {
					// The first argument asks the helper to fetch sku details for the listed skus
					// along with the owned purchases.
					helper.queryInventoryAsync(true, mRequestAvailableProductsSkus, mQueryFinishedListener);
				} 
				catch (Exception ex)
				{
					Log.d(TAG, "RequestAvailableProducts exception: " + ex.getMessage() + " caused by: " + ex.getCause());
				} 		
			}
		});
		
	}
	
	/**
	 * Each slot is cleared before its failure callback, so a request issued from inside that
	 * callback is queued again rather than lost.
	 */
	private void failPendingRequests()
	{
		if (mMakePurchasePending != null)
		{
			String product = mMakePurchasePending;
			mMakePurchasePending = null;
			NativeInterfaceHelper.onPurchaseFailed(product, "Failed to start pending transaction");
		}
		
		if (mRestorePurchasesPending)
		{
			mRestorePurchasesPending = false;
			NativeInterfaceHelper.onRestoreInventoryFailed("Failed to start pending transaction");
		}
		
		if (mConsumePurchasePending != null)
		{
			String product = mConsumePurchasePending;
			mConsumePurchasePending = null;
			NativeInterfaceHelper.onPurchaseFailed(product, "Failed to start pending transaction");
		}
		
		if (mRequestAvailableProductsPending != null)
		{
			mRequestAvailableProductsPending = null;
			// Unlike the inventory query failure, the first argument here is the fixed text
			// "failed".
			NativeInterfaceHelper.onAvailableProductsFailed("failed", "Failed to start pending transaction");
		}
				
	}
	
	private void performPendingRequests()
	{
		// With no helper, because setup failed or destroy ran, nothing can run and every parked
		// request is failed instead.
		if (mHelper == null)
		{
			failPendingRequests();
			return;
		}
				
		// Each slot is cleared before its request is launched, so the same request is not started
		// twice.
		if (mMakePurchasePending != null)
		{
			String productId = mMakePurchasePending;
			mMakePurchasePending = null;
			performPurchaseRequest(getHelper(), productId);
		}
		
		if (mRestorePurchasesPending)
		{
			mRestorePurchasesPending = false;
			performRestorePurchasesRequest(getHelper());
		}
		
		if (mConsumePurchasePending != null)
		{
			String productId = mConsumePurchasePending;
			mConsumePurchasePending = null;
			performConsumeRequest(getHelper(), productId);
		}
		
		if (mRequestAvailableProductsPending != null)
		{
			String products = mRequestAvailableProductsPending;
			mRequestAvailableProductsPending = null;
			performRequestAvailableProducts(getHelper(), products);
		}
		
	}
	
	/**
	 * The order id serves as the transaction id.
	 */
	private String CreateTransactionId(Purchase purchase)
	{
		return purchase.getOrderId();
	}
	
	private String CreateTransactionReceipt(Purchase purchase)
	{
		// Returns a JSON object holding the purchase's original JSON and its signature, or null if
		// building the JSON throws.
		String returnValue = null;
		
		try {
			JSONObject receipt = new JSONObject();
			receipt.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
			receipt.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
			returnValue = receipt.toString();
		} catch (JSONException e) {			
						
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	
}
