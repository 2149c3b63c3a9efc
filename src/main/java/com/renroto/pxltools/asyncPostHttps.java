/*
 * Sends a JSON body by POST on an AsyncTask background thread, reads a JSON reply and passes the
 * status code and parsed object to a listener. A 200 reply whose "success" is false, or any
 * non-200 reply, triggers another attempt, up to three in all. Any exception ends the attempts and
 * reports code 0 with a null result. The listener is called from doInBackground, so it runs on the
 * background thread, not the UI thread.
 */
package com.renroto.pxltools;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class asyncPostHttps extends AsyncTask<Object, Object, Void>  { 
	private asyncPostHttpsListener mListener;
	private String mUrlStr = "";
	private JSONObject mJsonData = null;
	
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Total attempts, including the first.
	 */
	private static final int RETRY_COUNT = 3;
	
    public interface asyncPostHttpsListener {
    	void onRequestFinish(int code, JSONObject result);
    }

    public asyncPostHttps(String url, JSONObject jsonData, asyncPostHttpsListener listener){
    	mUrlStr = url;
    	mJsonData = jsonData;
    	mListener = listener;
    }

    private void sendResult(int code, JSONObject result){
    	// mListener must be non-null; this runs on the worker thread.
    	mListener.onRequestFinish(code, result);
    }
    
    @Override
    protected Void doInBackground(Object... params) {
        int responseCode = 0;
        JSONObject result = null;
        int retryCount = 0;
        try {
            HttpURLConnection con;
	        boolean retry = true;
	        // Retry until the server reports success or the retry limit is reached
	        while (retry && retryCount<RETRY_COUNT) {
		        URL url = new URL(mUrlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/json");
				con.setUseCaches(false);
		        con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				con.setDoOutput(true);
				con.connect();
				DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                dos.write(mJsonData.toString().getBytes("UTF-8"));
                dos.flush();
                dos.close();
				responseCode = con.getResponseCode();
	            if (responseCode == HttpURLConnection.HTTP_OK) {
	                con.getInputStream();
	                InputStreamReader isr = new InputStreamReader(con.getInputStream());
	                BufferedReader br = new BufferedReader(isr);
	                String strjson = "";
	                String line = null;
	                while ((line = br.readLine()) != null) {
	                    strjson += line;
	                }
	                br.close();
	                // Lines are joined without separators; the body must be one JSON object with a
	                // boolean "success", or the exception path reports 0 and null.
	                result = new JSONObject(strjson);
                    retry = !result.getBoolean("success");
	            }
                con.disconnect();
                retryCount++;
            }
	        
            // responseCode comes from the last attempt, but result comes from the last 200 reply.
            // Example: 200 with success false, then two 500s, reports 500 with the first object.
            sendResult(responseCode, result);
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        	// Bad URLs, timeouts and JSON errors all end here, reporting code 0 with a null
        	// result.
        	sendResult(0, null);
        }

        return null;
    }
}
