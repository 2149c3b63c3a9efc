package im.getsocial.sdk.core.communication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Uniform method for communicating with servers and caching data.
 * <p/>
 * <p/>
 * General usage rule: Instance an object of this class, configure it with {@link #setObserver(CommunicationObserver)},
 * {@link #setRequestBody(String)}, and anything else, and call {@link #communicate(CommunicationObserver)} and a method
 * will be provided using the Observer pattern, upon completion (both successful and failed).
 */
public abstract class Communication implements Runnable {
    /**
     * Each instance gets its own log tag from a shared counter, e.g. the third instance created
     * logs as "Communication 3".
     */
    protected String tag = "Communication " + ++count;
    /**
     * Both timeouts are in milliseconds, so 8 * 1024 gives 8192 ms, a little over eight seconds.
     */
    protected static final int CONNECTION_TIMEOUT = 8 * 1024;
    protected static final int READ_TIMEOUT = 8 * 1024;
    protected static final int BUFFER_SIZE = 8 * 1024;
    private static int count = 0;
    private CommunicationObserver observer;
    private String requestBody;
    private Map<String, String> headers = new HashMap<String, String>();
    private Method method = Method.GET;
    private byte[] responseBody;
    protected int responseCode;
    private String responseMessage;
    private boolean useCacheRead = true;
    private boolean WAMPRequest = false;


    protected boolean preferCache = false;
    private boolean shouldCache = false;

    private boolean refresh;
    private boolean responseCameFromCache;

    // Keep this here so the JSON Object is only parsed once rather than every time it is requested
    private JsonObject responseBodyAsJSONObject;

    /**
     * Supported methods of communicating.
     */
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Runs the request on the calling thread and reports to the observer exactly once, either
     * complete or failure. Any HTTP status counts as complete; judging the status is left to the
     * observer.
     */
    private void doHTTPRequest(final CommunicationObserver observer) {
        Log.i(tag, "Communicating with %s", getUrl());

        boolean success;
        HttpURLConnection connection = null;

        try {
            connection =
                    (HttpURLConnection) (new URL(getUrl())).openConnection();

            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);

            for (String key : headers.keySet()) {
                connection.addRequestProperty(key, headers.get(key));
            }

            Log.d(tag, connection.getRequestProperties().toString());

            if (requestBody != null && requestBody.length() > 0) {
                Log.d(tag, "Writing " + Integer.toString(requestBody.getBytes().length) + " bytes to stream.");
                Log.v(tag, requestBody);

                connection.setDoOutput(true);
                // The declared length is the body's byte count in the platform charset; the bytes
                // written must match it exactly or the connection rejects the stream.
                connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
                Utilities.writeStream(connection.getOutputStream(), requestBody, BUFFER_SIZE);
            }

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            Log.i(tag, responseCode + " " + responseMessage);

            // HttpURLConnection throws from getInputStream for error statuses such as 404. That
            // case is treated as an empty answer so the status code still reaches the observer.
            try {
                responseBody = Utilities.readStream(connection.getInputStream());
                Log.d(tag, "Read " + responseBody.length + " bytes");
            } catch (IOException e) {
                // Timeouts (SocketTimeoutException extends InterruptedIOException) must fail the
                // whole request, so they are passed to the outer catch.
                if (e instanceof InterruptedIOException) {
                    throw e;
                } else {
                    Log.d(tag, "Nothing to read");
                    responseBody = null;
                }
            }

            connection.disconnect();
            success = true;
        } catch (Exception e) {
            Log.w(tag, e, e.getClass().getSimpleName());
            success = false;
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (success) {
            observer.callOnComplete(this);
        } else {
            observer.callOnFailure(this);
        }
    }

    /**
     * The request body must be a JSON object; its fields become the RPC keyword arguments, and
     * headers travel inside them under "headers".
     */
    private void doWAMPRequest(final CommunicationObserver observer) {
        Log.i(tag, "Communicating with %s", getUrl());

        JsonObject arguments_kw = null;
        if (requestBody != null && requestBody.length() > 0) {
            try {
                arguments_kw = GsonHelper.parse(requestBody).getAsJsonObject();
            } catch (ParsingException e) {
                e.printStackTrace();
            }
        } else {
            arguments_kw = new JsonObject();
        }

        if (headers.size() > 0 && arguments_kw != null) {
            JsonObject jsonHeaders = new JsonObject();
            arguments_kw.add("headers", jsonHeaders);

            for (String key : headers.keySet()) {
                jsonHeaders.addProperty(key, headers.get(key));
            }
        }

        Log.d(tag, "Arguments kw: " + arguments_kw);

        GSWAMPClient.getInstance().callRPC(getUrl(), arguments_kw, new WAMPResultListener(false) {
            @Override
            public void onFailure(final String response) {
                observer.callOnFailure(Communication.this);
            }

            @Override
            public void onSuccess(final JsonObject response) {
               try {
                   Gson gson = GsonHelper.getGson();
                   Communication.this.responseBody = gson.toJson(response).getBytes();
                   // No HTTP status exists here, so 200 is set to let status-based checks and
                   // caching treat the call as a success.
                   Communication.this.responseCode = 200;
                   observer.callOnComplete(Communication.this);
               }catch (JsonParseException e){
                   observer.callOnFailure(Communication.this);
               }
            }
        });

   }

    /**
     * Communicates with the server.
     *
     * @param observer will be provided with the request as {@link CommunicationObserver#onComplete(Communication)} or
     *                 {@link CommunicationObserver#onFailure(Communication)}.
     */
    public void communicate(final CommunicationObserver observer) {
        // A new response is about to be fetched, so the previously parsed one is stale
        responseBodyAsJSONObject = null;

        // Both pre-checks fail synchronously through the given observer, so it must not be null.
        if (!Internet.isConnected()) {
            Log.v(tag, "No Internet connectivity.");
            observer.callOnFailure(this);
            return;
        }

        if(!GetSocial.getInstance().isInitialized()){
            Log.v(tag, "GetSocial has not been initialised.");
            observer.callOnFailure(this);
            return;
        }

        if(isWAMPRequest()){
            doWAMPRequest(observer);
        }else{
            doHTTPRequest(observer);
        }

    }

    /**
     * Disable caching for this request if its response came from cache.
     *
     * @return Return {@code true} if a refresh has been forced for this request
     */
    public boolean forceRefresh() {
        // Only a cached response can be refreshed. Once set, refresh stays true and both cache
        // paths stay disabled for later runs.
        if (responseCameFromCache) {
            preferCache = false;
            useCacheRead = false;

            refresh = true;
        }

        return refresh;
    }

    public Method getMethod() {
        return method;
    }

    protected void setMethod(final Method method) {
        this.method = method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /**
     * Sets the data to be sent in the body of the server request.
     *
     * @param requestBody body content (typically a JSON string)
     */
    public void setRequestBody(final String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * @return The response body.
     * returns null when there's no response body.
     */
    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Returns the response as JSONObject.
     *
     * @return The response body, parsed once and kept for later calls.
     */
    public JsonObject getResponseBodyAsJSONObject() throws ParsingException {
        // The parsed object is reused until the next communicate() call clears it. A null
        // responseBody makes the String constructor throw NullPointerException.
        if (responseBodyAsJSONObject == null) {

            try {
                responseBodyAsJSONObject = GsonHelper.parse(new String(responseBody, "UTF-8")).getAsJsonObject();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new ParsingException(e);
            }
        }
        return responseBodyAsJSONObject;
    }

    /**
     * @return The response body as a String.
     */
    public String getResponseBodyAsString() {
        // Decodes with the platform charset, unlike the UTF-8 decoding used for JSON.
        return (responseBody == null) ? "Communications Error" : new String(responseBody);
    }

    /**
     * @return The response code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Subclasses should implement this to provide the full URL where the communication should take place.
     *
     * @return the full URL which should be used for the communication.
     */
    public abstract String getUrl();

    /**
     * This method will be set to true if it is a WAMP request
     */
    public boolean isWAMPRequest() {
        return WAMPRequest;
    }

    public void setWAMPRequest(boolean WAMPRequest) {
        this.WAMPRequest = WAMPRequest;
    }

    /**
     * Entry point when the request runs as a Runnable; results go to the observer set through
     * setObserver, which may be null.
     */
    @Override
    public void run() {
        responseCameFromCache = false;

        String url = getUrl();
        // Only HTTP URLs are validated, because WAMP procedure names are not valid java.net.URL
        // values.
        if (!isWAMPRequest()) {
            try {
                new URL(getUrl());
            } catch (Exception e) {
                url = null;
            }
        }

        if (url == null) {
            Log.w(tag, "Can't communicate with a null URL");

            if (observer != null) {
                observer.callOnFailure(Communication.this);
            }
            return;
        }

        boolean fromCache = false;
        // Reading from cache is attempted only when preferCache is set; otherwise the network is
        // always used.
        if (preferCache) {
            fromCache = tryCache();
            responseCameFromCache = fromCache;
        }

        if (fromCache) {
            if (observer != null) {
                observer.callOnComplete(Communication.this);
            }
        } else {


            communicate(new CommunicationObserver(false) {
                @Override
                protected void onComplete(final Communication communication) {
                    // Only network responses are written to cache, and only when shouldCache()
                    // holds after the response arrived.
                    if (Communication.this.shouldCache() && Cache.isInitialized()) {
                        Cache.getInstance().cache(Communication.this);
                    }

                    if (Communication.this.observer != null) {
                        Communication.this.observer.callOnComplete(Communication.this);
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    if (Communication.this.observer != null) {
                        Communication.this.observer.callOnFailure(Communication.this);
                    }
                }
            });
        }
    }

    public void setHeader(final String name, final String value) {
        headers.put(name, value);
    }

    public void setObserver(final CommunicationObserver observer) {
        this.observer = observer;
    }

    public void setPreferCache(final boolean preferCache) {
        this.preferCache = preferCache;
    }

    public void setShouldCache(final boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public void setUseCacheRead(final boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    protected boolean shouldCache() {
        // Only an exact 200 is cacheable; 201 or 304 are not.
        return shouldCache && responseCode == 200;
    }

    /**
     * Attempts to read data for this request from cache.
     * It will only try if the request's method is {@link Method#GET} && {@link #useCacheRead} is true
     *
     * @return true if the data could be retrieved from cache, false otherwise.
     */
    public boolean tryCache() {
        boolean cacheWasUsed = false;
        if (method == Method.GET && useCacheRead) {
            try {
                // A hit fakes a 200 status so callers handle it like a network success. A miss
                // leaves responseBody and responseCode untouched.
                responseBody = Cache.getInstance().retrieve(this);
                responseCode = 200;
                cacheWasUsed = true;

                Log.i(tag, "Cache hit for %s", getUrl());
            } catch (Cache.NoSuchEntryException e) {
                Log.i(tag, "Cache miss for %s", getUrl());
            }
        }

        return cacheWasUsed;
    }
}
