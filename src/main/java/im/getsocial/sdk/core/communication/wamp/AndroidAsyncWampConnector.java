/*
 * Adapts the AndroidAsync HTTP client's WebSocket support to the airjawampa connector interfaces
 * so a WAMP client can run over it. The connector's connect opens a WebSocket offering the JSON
 * subprotocol. On success it wires the socket's close, text and binary callbacks to the connection
 * listener and then hands a connection object to the pending-connection listener; on failure it
 * reports connectFailed. Incoming frames are parsed as JSON arrays into WAMP messages, and
 * outgoing messages are serialized with the shared Gson instance and sent as text. The caller gets
 * back a handle that can cancel the handshake, and createScheduler supplies a one-thread scheduled
 * executor.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import im.getsocial.airjawampa.WampError;
import im.getsocial.airjawampa.WampMessages;
import im.getsocial.airjawampa.WampSerialization;
import im.getsocial.airjawampa.connection.IPendingWampConnection;
import im.getsocial.airjawampa.connection.IPendingWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampClientConnectionConfig;
import im.getsocial.airjawampa.connection.IWampConnection;
import im.getsocial.airjawampa.connection.IWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampConnectionPromise;
import im.getsocial.airjawampa.connection.IWampConnector;
import im.getsocial.airjawampa.connection.IWampConnectorProvider;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AndroidAsyncWampConnector implements IWampConnectorProvider {

    private static final boolean DEBUG_CONNECTION_LOG = false;
    private static final boolean DEBUG_CONNECTION_LOG_INTERNAL = false;
    /**
     * Used as the log tag for every error logged by the callbacks below.
     */
    private static final String TAG = AndroidAsyncWampConnector.class.getSimpleName();

    @Override
    public IWampConnector createConnector(URI uri, IWampClientConnectionConfig config, final List<WampSerialization> serializations) {
        return new IWampConnector() {
            @Override

            public IPendingWampConnection connect(ScheduledExecutorService scheduledExecutorService,final IPendingWampConnectionListener connectListener,final IWampConnectionListener connectionListener) {
                AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
                String url = uri.toString();
                // The name of the Json serialization constant is sent as the WebSocket
                // subprotocol, which matches the serialization reported by the connection below.
                String protocol = WampSerialization.Json.toString();
                final Future<WebSocket> connectFuture = client.websocket(new AsyncHttpGet(url.replace("ws://", "http://").replace("wss://", "https://")),
                        protocol,
                        new AsyncHttpClient.WebSocketConnectCallback() {
                            @Override
                            public void onCompleted(Exception e, WebSocket webSocket) {
                                // On a failed handshake no callbacks are registered and no
                                // connection object is created; only connectFailed is reported.
                                if (e != null) {
                                    Log.e(TAG, e.getMessage(), new Object[0]);
                                    connectListener.connectFailed(e);
                                } else {
                                    // transportClosed is signalled whether the socket closed
                                    // cleanly or with an error; the exception passed here is not
                                    // forwarded.
                                    webSocket.setClosedCallback(new CompletedCallback() {
                                        @Override
                                        public void onCompleted(Exception e) {
                                            connectionListener.transportClosed();
                                        }
                                    });
                                    // Handles text frames, which carry the WAMP JSON payload
                                    // directly.
                                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                                        @Override
                                        public void onStringAvailable(String message) {
                                            try {
                                                // parse string payload as a JSON array into a WAMP message
                                                WampMessages.WampMessage wampMessage = WampMessages.WampMessage.fromObjectArray(GsonHelper.parse(message).getAsJsonArray());
                                                connectionListener.messageReceived(wampMessage);
                                            } catch (JsonParseException exception) {
                                                connectionListener.transportError(exception);
                                                Log.e(TAG, exception.getMessage(), new Object[0]);
                                            } catch (WampError wampError) {
                                                connectionListener.transportError(wampError);
                                                Log.e(TAG, wampError.getMessage(), new Object[0]);
                                            } catch (ParsingException parsingException) {
                                                connectionListener.transportError(parsingException);
                                                Log.e(TAG, parsingException.getMessage(), new Object[0]);
                                            }
                                        }
                                    });
                                    // Handles binary frames by decoding them to text and parsing
                                    // them the same way as text frames.
                                    webSocket.setDataCallback(new DataCallback() {
                                        @Override
                                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                            // Copies every remaining byte out of the buffer list
                                            // so the JSON can be parsed from a plain array.
                                            byte[] data = bb.getAllByteArray();
                                            try {
                                                // parse byte payload into a String and then as a JSON array into a WAMP message
                                                WampMessages.WampMessage wampMessage = WampMessages.WampMessage.fromObjectArray(GsonHelper.parse(new String(data)).getAsJsonArray());
                                                connectionListener.messageReceived(wampMessage);
                                            } catch (JsonParseException exception) {
                                                connectionListener.transportError(exception);
                                                Log.e(TAG, exception.getMessage(), new Object[0]);
                                            } catch (WampError wampError) {
                                                connectionListener.transportError(wampError);
                                                Log.e(TAG, wampError.getMessage(), new Object[0]);
                                            } catch (ParsingException parsingException) {
                                                connectionListener.transportError(parsingException);
                                                Log.e(TAG, parsingException.getMessage(), new Object[0]);
                                            }
                                            // The bytes were already copied out, so the buffer
                                            // list can be returned to the pool whether parsing
                                            // succeeded or one of the caught errors occurred.
                                            bb.recycle();
                                        }
                                    });
                                    // Passed to the WAMP layer as the live connection; it holds
                                    // the open socket for sending and closing.
                                    IWampConnection connection = new IWampConnection() {
                                        @Override
                                        public void close(boolean b, IWampConnectionPromise<Void> promise) {
                                            // The boolean argument is not used, and the promise is
                                            // fulfilled right after close is requested without
                                            // waiting for the socket to finish closing;
                                            // transportClosed arrives separately through the
                                            // closed callback.
                                            webSocket.close();
                                            promise.fulfill(null);
                                        }

                                        @Override
                                        public boolean isSingleWriteOnly() {
                                            return false;
                                        }

                                        @Override
                                        public void sendMessage(WampMessages.WampMessage wampMessage, IWampConnectionPromise<Void> promise) {
                                            try {
                                                Gson gson = GsonHelper.getGson();
                                                // The message is turned into its object-array form
                                                // with the same Gson instance and then written as a
                                                // JSON text frame.
                                                String msg = gson.toJson(wampMessage.toObjectArray(gson));
                                                webSocket.send(msg);
                                                // Fulfilled as soon as send returns; any exception
                                                // thrown while serializing or sending rejects the
                                                // promise instead.
                                                promise.fulfill(null);
                                            } catch (Exception e1) {
                                                promise.reject(e1);
                                            }
                                        }

                                        @Override
                                        public WampSerialization serialization() {
                                            return WampSerialization.Json;
                                        }
                                    };
                                    // Called only after all socket callbacks are installed, so
                                    // messages that arrive after the WAMP layer takes the
                                    // connection reach the listener.
                                    connectListener.connectSucceeded(connection);
                                }
                            }
                        });

                // Returned at once, before the handshake finishes, so the caller can abort the
                // attempt while it is still pending.
                return new IPendingWampConnection() {
                    @Override
                    public void cancelConnect() {
                        // Cancels the handshake future with mayInterruptIfRunning set to false.
                        connectFuture.cancel(false);
                    }
                };
            }
        };
    }

    @Override
    public ScheduledExecutorService createScheduler() {
        // A single thread means all tasks scheduled on it run one at a time.
        return Executors.newScheduledThreadPool(1);
    }
}
