/*
 * Offers a lazily created singleton through which an app verifies in-app purchase receipts against
 * a server, checks the device clock and reads which package installed the app. A purchase check
 * wraps the receipt, signature and public key in a VerifyMetric, and createRequestForVerifyMetric
 * posts its JSON to the balancer URL with the application key and a device id from ElteNixUdidC. A
 * CoreAsyncTask sends the request, and getVerifyByStatus maps the reply's status code to a
 * VerifyStatus. Both verification calls do nothing unless maySend finds the core SDK class, and
 * they rely on the context and key held by SDKClient.
 */
package com.eltenix.cheat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.cheat.listener.OnVerifyListener;
import com.eltenix.cheat.metrics.VerifyMetric;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.cheat.utils.ElteNixUdidC;
import com.eltenix.cheat.utils.TimeManager;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows controlling your device and game data
 */
public class CheatClient {

    /**
     * Set by the first getInstance call and reused after that.
     */
    private static CheatClient Instance;
    private CheatClient() { }

    public static CheatClient getInstance() {
        if (Instance == null) {
            Instance = new CheatClient();
        }
        return Instance;
    }

    /**
     * This method verifies in-app purchases given to a user in your app
     *
     * @param receipt Signed transaction (receipt) of a in-app purchase
     * @param signature Signature of a in-app purchase
     * @param publicKey Public key from Developer Console -> your application -> Payments
     * @param onVerifyListener Listener with response from a server
     */
    public void verifyPayment(String receipt,String signature,String publicKey,final OnVerifyListener onVerifyListener){
        // When the core SDK is missing, nothing is sent and the listener is never called.
        if (maySend()){
            VerifyMetric metric = new VerifyMetric(receipt,signature,publicKey);
            Request request = createRequestForVerifyMetric(metric);
            CoreAsyncTask asyncTask = createAsyncTaskForVerify(onVerifyListener);
            asyncTask.execute(request);
        }
    }

    /**
     * Blocking variant that returns the mapped status instead of calling a listener; InternalError
     * comes back when the core SDK is missing and when the wait, the parse or anything else
     * throws.
     */
    public VerifyStatus verifyPayment(String receipt,String signature,String publicKey){
        VerifyStatus result = VerifyStatus.InternalError;
        if (maySend()){
            VerifyMetric metric = new VerifyMetric(receipt,signature,publicKey);
            Request request = createRequestForVerifyMetric(metric);
            // No listener is passed, because the result is read from get() below and the
            // callback's null check skips delivery.
            CoreAsyncTask asyncTask = createAsyncTaskForVerify(null);
            asyncTask.execute(request);
            try {
                // Blocks the caller until the task yields its Response; unlike the listener path,
                // the response code is not checked, so a body that is not JSON ends in
                // InternalError.
                Response response = asyncTask.get();
                JSONObject json = new JSONObject(response.getResponseMessage());
                result = getVerifyByStatus(json);
            } catch (Exception e) {
                e.printStackTrace();
                result = VerifyStatus.InternalError;
            }
        }
        return result;
    }

    private Request createRequestForVerifyMetric(VerifyMetric metric) {
        Request request = new Request(Request.getBalancerUrl());
        // The f parameter selects the server function, while the receipt data travels in the POST
        // body.
        request.addParameter("f","check_receipt_v2");
        request.addParameter("id",SDKClient.getInstance().getApplicationKey());
        // A per-install id that stays the same across calls; see ElteNixUdidC.
        request.addParameter("uid", ElteNixUdidC.getCustomUDID(SDKClient.getInstance().getContext()));
        String request_data = metric.toJSON().toString();
        request.setPostData(request_data.getBytes());
        return request;
    }

    private CoreAsyncTask createAsyncTaskForVerify(final OnVerifyListener onVerifyListener) {
        return new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                try {
                    // Only HTTP 200 replies reach the listener; any other code, or a body that is
                    // not JSON, means the listener is never called.
                    if (response.getResponseCode() == 200) {
                        JSONObject json = new JSONObject(response.getResponseMessage());
                        if (onVerifyListener != null) {
                            onVerifyListener.onVerify(getVerifyByStatus(json));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean maySend() {
        return isCoreExist();
    }

    /**
     * Returns false and logs an error when the core SDK's entry class cannot be loaded.
     */
    public boolean isCoreExist() {
        boolean res = true;
        try {
            Class.forName("com.eltenix.core.ElteNix");
        } catch (ClassNotFoundException e) {
            Log.e("ElteNix Cheat", "Main sdk does not found. Please, add it and try again");
            res = false;
        }

        return res;
    }

    public VerifyStatus getVerifyByStatus(JSONObject json) {
        // A missing status defaults to 3, which falls to the default branch: {"status":1} gives
        // Invalid, and {} gives InternalError.
        int verifyStatus = json.optInt("status",3);
        VerifyStatus status = VerifyStatus.Valid;
        switch (verifyStatus) {
            case 0:
                status = VerifyStatus.Valid;
                break;
            case 1:
                status = VerifyStatus.Invalid;
                break;
            case 2:
                status = VerifyStatus.ServerError;
                break;
            default:
                status = VerifyStatus.InternalError;
                break;

        }
        return status;
    }

    public void verifyTime(OnTimeVerifyListener listener) {
        // On the first call with a listener the status arrives after a server request; later calls
        // answer straight away from the stored offset.
        TimeManager.getInstance().checkTime(listener);
    }


    public String getInstallSource() {
        String source = null;
        SDKClient client = SDKClient.getInstance();
        // Returns null after logging a notice when SDKClient is not initialized; the installer
        // name itself can also be null when no installer is recorded.
        if (client.isInitialized()){

            Context context = SDKClient.getInstance().getContext();
            PackageManager pm = context.getPackageManager();
            source = pm.getInstallerPackageName(context.getPackageName());
        } else {
            CoreLog.notInitializedMessage();
        }
            return source;
    }
}
