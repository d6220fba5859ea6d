/*
 * Makes the SDK's two network exchanges: fetching the configuration and worker node from the
 * balancer, and uploading stored metric storages. getActiveNode waits for the advertiser id
 * lookup, posts the config request and turns the reply's result code into a NetworkStorage, which
 * it hands to the listener on the main thread. sendMetrics gets the device ids, merges the
 * storages through RequestAssistance, then sends them one at a time. Each success starts the next
 * send, and a failure saves the unsent storages back to the SDK.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.data.WorkerServerPost;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnActiveNodeRequest;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.OnGetAdUdid;
import com.eltenix.core.utils.OnGetIDs;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.network.RequestAssistance;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKRequests {
    public final static String TAG = SDKRequests.class.getSimpleName();

    /**
     * The advertiser id values are not used here; the callback only makes the config request wait
     * until the lookup has finished.
     */
    public static void getActiveNode(final Context context, final OnActiveNodeRequest listener) {
        DeviceUtils.getAdvertiserID(context, new OnGetAdUdid() {
            @Override
            public void onGet(String advertiserID, boolean limitAdTrackingEnabled) {
                makeConfigRequest(context, listener);
            }
        });
    }

    private static void makeConfigRequest(final Context context, final OnActiveNodeRequest listener) {
        // The locally saved storage, which may be null, supplies the config version for the post
        // body and is reused for some result codes.
        final NetworkStorage localStorage =
                IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);

        Request request = new Request(Request.getBalancerUrl());
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);
        request.setPostData(
                new WorkerServerPost(context, localStorage != null ? localStorage.getConfigVersion() : null)
                        .toJSON().toString().getBytes()
        );

        new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                NetworkStorage nstorage = null;
                try {
                    final String rMessage = response.getResponseMessage();
                    if (rMessage != null && !rMessage.equals("")) {
                        JSONObject jObject = new JSONObject(response.getResponseMessage());
                        // A reply without a result field counts as -1, which builds the storage
                        // directly from the reply.
                        int result = jObject.optInt("result", -1);
                        String worker = jObject.optString("worker");
                        int timeForRequest = jObject.optInt("timeForRequest");
                        int countForRequest = jObject.optInt("countForRequest");
                        int eventParamsCount = jObject.optInt("eventParamsCount");

                        if (result >= 0) {
                            // Result 0 reuses the local storage, and 1 builds a new one from the
                            // reply. Result 2 reuses the local storage but clears its excluded
                            // metrics and config version. Any other non-negative code, or a
                            // missing local storage, falls back to a fresh NetworkStorage.
                            switch (result) {
                                case 0:
                                    nstorage = localStorage;
                                    break;
                                case 1:
                                    nstorage = new NetworkStorage(jObject);
                                    break;
                                case 2:
                                    nstorage = localStorage;
                                    if (nstorage != null) {
                                        nstorage.clearExcludeMetrics();
                                        nstorage.clearConfigVersion();
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (nstorage == null) {
                                nstorage = new NetworkStorage();
                            }

                            // For every non-negative result, these fields come from the reply. A
                            // missing integer becomes 0 and a missing worker becomes an empty
                            // string.
                            nstorage.setActiveNode(worker);
                            nstorage.setSendTime(timeForRequest);
                            nstorage.setSendCount(countForRequest);
                            nstorage.setCustomEventParamsCount(eventParamsCount);
                            nstorage.setIsUseCUID(jObject.optBoolean("useCustomUDID", false));
                        } else {
                            nstorage = new NetworkStorage(jObject);
                        }
                    }
                } catch (JSONException e) {
                    CoreLog.e("ElteNix", "", e);
                }

                // An empty reply or a JSON parse error also ends in a default storage, so the
                // listener never receives null.
                if (nstorage == null) nstorage = new NetworkStorage();

                if (listener != null) {
                    executeConfigResult(context, listener, nstorage);
                }
            }
        }).execute(request);
    }

    private static void executeConfigResult(Context context, final OnActiveNodeRequest listener, final NetworkStorage ns) {
        // Posting through a Handler on the main looper makes OnRequest run on the main thread,
        // whatever thread delivered the response.
        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnRequest(ns);
            }
        });
    }


    static void sendMetrics(final Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> storagesList) {
        // Without a network storage or an active node URL, the storages are saved as failed and
        // nothing is sent.
        if (networkStorage == null || networkStorage.getActiveNodeUrl().length() == 0) {
            CoreLog.i(TAG, "Not active node server. Save ...");
            saveFailedMetricsStorages(storagesList);
            return;
        }

        DeviceUtils.getDeviceIDs(context, new OnGetIDs() {
            @Override
            public void onGetIDs(String id, String prevId) {
                RequestAssistance requestAssistance = new RequestAssistance();
                requestAssistance.setDeviceId(id);
                requestAssistance.setDevicePrevId(prevId);
                requestAssistance.setNetworkStorage(networkStorage);
                requestAssistance.setMetricsStoragesList(storagesList);

                // Player data is merged before identifiers, and both finish before the first send.
                requestAssistance.mergePlayerData();
                requestAssistance.mergeIdentifiers();

                startSend(requestAssistance);
            }
        });
    }

    /**
     * Each call sends the next storage taken from requestAssistance. A null storage ends the
     * chain, so storages are sent strictly one after another.
     */
    private static void startSend(final RequestAssistance requestAssistance) {
        final MetricsStorage metricsStorage = requestAssistance.popMetricsStorage();
        final NetworkStorage ns = requestAssistance.getNetworkStorage();
        if (metricsStorage != null) {
            boolean isUseCUID = ns.isUseCUID();
            final String msg = metricsStorage.toJSON().toString();
            Request request = new Request(ns.getActiveNodeUrl() + "/core");
            request.addParameter("id", SDKClient.getInstance().getApplicationKey());
            request.addParameter("uid", requestAssistance.getDeviceId());
            request.addParameter("prev", requestAssistance.getDevicePrevId());
            // The custom user id pair is added only when the configuration turned it on.
            if (isUseCUID) {
                request.addParameter("cuid", metricsStorage.getUserId());
                request.addParameter("pcuid", metricsStorage.getPrevUserId());
            }
            request.setNeedSigned(true);
            request.setPostData(msg.getBytes());

            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    // Only HTTP 200 counts as success; any other code stops the chain.
                    if (response.getResponseCode() == 200) {
                        CoreLog.i("ElteNix", "Metric storage has been send successfully");
                        startSend(requestAssistance);
                    } else {
                        // Put the unsent storage back in front and save everything left
                        ArrayList<MetricsStorage> resendList = requestAssistance.getMetricsStoragesList();
                        resendList.add(0, metricsStorage);
                        saveFailedMetricsStorages(resendList);

                    }
                }
            }).execute(request);
        }
    }

    /**
     * Hands the list to the users' storages as failed, then persists all storages.
     */
    private static void saveFailedMetricsStorages(ArrayList<MetricsStorage> ms) {
        SDKClient.getInstance().getUsersStorages().storeFailedStorages(ms);
        SDKClient.getInstance().saveStorages();
    }
}
