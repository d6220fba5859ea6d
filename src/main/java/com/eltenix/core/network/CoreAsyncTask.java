/*
 * Runs one Request off the main thread and passes the Response to an OnRequestSend on the main
 * thread through AsyncTask's onPostExecute. doInBackground first checks the INTERNET permission,
 * then makeRequest sends the request, gzipping a POST body, and reads the whole reply into a
 * string. A missing permission, an exception or an HTTP error status all become a Response with
 * code 0 and an empty message, so callers tell such failures by code 0.
 */
package com.eltenix.core.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.eltenix.core.logic.SDKClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreAsyncTask extends AsyncTask<Request, Object, Response> {

    public static final String TAG = CoreAsyncTask.class.getSimpleName();
    private OnRequestSend onRequestSend;

    public CoreAsyncTask(OnRequestSend onRequestSend) {
        this.onRequestSend = onRequestSend;
    }


    @Override
    protected Response doInBackground(Request... params) {
        Request request = params[0];
        Response response = null;
        int permResult = SDKClient.getInstance().getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            Log.e("ElteNixCheat", "Permission denied (missing INTERNET permission?)");
            response = new Response(0, "");
        } else {
            // A null request gives a null Response, which onPostExecute still passes to the
            // callback.
            if (request != null) {
                response = makeRequest(request);
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (onRequestSend != null) {
            onRequestSend.OnSend(response);
        }
    }

    private Response makeRequest(Request request) {
        Response responseObj;
        try {
            URL url = new URL(request.getFullUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                connection.setDoOutput(true);
                OutputStream body = connection.getOutputStream();
                // The body goes out gzipped, while the signature in the url is computed over the
                // unzipped bytes.
                body.write(request.getZippedPostData());
                body.flush();
                body.close();
            }
            // getInputStream throws for statuses of 400 and up, so such replies land in the catch
            // and come back as code 0 rather than their real status.
            InputStream responseStream = connection.getInputStream();
            String response = read(responseStream);
            responseStream.close();
            responseObj = new Response(connection.getResponseCode(), response);
            connection.disconnect();
        } catch (Exception e) {
            responseObj = new Response(0, "");
        }
        return responseObj;
    }

    private static String read(InputStream in) throws IOException {
        int read;
        final byte[] buff = new byte[1024 * 32];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((read = in.read(buff)) > 0) {
            out.write(buff, 0, read);
        }
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(out.toByteArray());
    }

}
