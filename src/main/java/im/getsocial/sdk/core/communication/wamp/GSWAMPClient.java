/*
 * Keeps one process-wide WAMP session to the backend and routes topic publishing, topic
 * subscriptions, outgoing RPC calls and incoming calls to a per-user procedure through it. Every
 * public operation goes through connect: when connected the callback runs at once, otherwise it
 * waits in connectionListeners until the status stream reports the transport up and the "auth"
 * call succeeds, after which the queue is drained and the user's procedure is registered.
 * currentState is shared by the status observer, disconnect, the lifecycle observer and the
 * scheduled tasks, and its changes are pushed to getConnectionState subscribers. Two tasks on a
 * single-thread executor can tear the session down: a 60 second connect timeout and a delayed
 * disconnect after the activity pauses. Callbacks are posted to the main looper when the listener
 * asks for main-thread delivery.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.airjawampa.ApplicationError;
import im.getsocial.airjawampa.CallFlags;
import im.getsocial.airjawampa.PubSubData;
import im.getsocial.airjawampa.PublishFlags;
import im.getsocial.airjawampa.Reply;
import im.getsocial.airjawampa.Request;
import im.getsocial.airjawampa.WampClient;
import im.getsocial.airjawampa.WampClientBuilder;
import im.getsocial.airx.Observable;
import im.getsocial.airx.Observer;
import im.getsocial.airx.Subscriber;
import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.rx.android.schedulers.AndroidSchedulers;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GSWAMPClient {
    private static final String TAG = "GSWAMPClient";
    /**
     * Delay before the backgrounded disconnect only; the connect timeout in connect uses a literal
     * 60 seconds.
     */
    private static final long TIMEOUT_SECONDS = 10;
    /**
     * Both scheduled teardown tasks run on this one background thread, not on the main thread, so
     * they touch currentState and wampClient from there.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Created on the first getInstance call and kept for the process lifetime.
     */
    private static GSWAMPClient singleton;
    /**
     * Only mixed into the SHA-1 input in generateAuthSecret; the returned auth secret does not
     * contain it.
     */
    private static final String sharedSecret = GetSocial.SHARED_SECRET;

    private WampClient wampClient;
    private Subscriber<? super Request> chatMessageSubscriber;
    /**
     * Lazily created by getConnectionState; unsubscribed entries are pruned only when the next
     * state is emitted.
     */
    private List<Subscriber<? super ConnectionState>> connectionStateSubscribers;
    /**
     * connect branches on this value: CONNECTED answers at once, CONNECTING only queues,
     * DISCONNECTED starts a new client.
     */
    private ConnectionState currentState = ConnectionState.DISCONNECTED;
    /**
     * Topic to live server subscription; a key here is what isSubscribedToTopic reports.
     */
    private Map<String, Subscription> subscriptions = new HashMap<>();
    /**
     * Topic to weakly held listeners; subscribe leaves exactly one listener per topic, and events
     * are looked up here by topic when they arrive.
     */
    private Map<String, List<WeakReference<WAMPResultListener>>> subscribers = new HashMap<>();
    /**
     * Callbacks waiting for the current connection attempt; guarded by synchronizing on the list
     * itself and emptied by each success or failure drain.
     */
    private List<WAMPConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Registered procedure id to its subscription; cleared together with subscriptions on
     * disconnect.
     */
    private Map<String, Subscription> procedures = new HashMap<>();
    /**
     * Weakly held receivers of calls made to this user's procedure; null until the first
     * addWampRPCRequestListener.
     */
    private List<WeakReference<WAMPResultListener>> rpcRequestListeners;
    /**
     * Non-null once the bus registration has happened, which keeps listenLifeCycleChanges from
     * registering again.
     */
    private EventObserver lifeCycleEventObserver;
    /**
     * Pending connect timeout; cancelled when auth succeeds.
     */
    private ScheduledFuture disconnectFuture;
    /**
     * Pending disconnect scheduled on activity pause; cancelled on resume.
     */
    private ScheduledFuture disconnectApplicationBackgroundedFuture;

    public enum ConnectionState {
        CONNECTED, DISCONNECTED, CONNECTING
    }

    /**
     * When connectivity returns and the SDK reports it is initialised, starts a connection with no
     * callback; connect ignores this when already connected or connecting.
     */
    private final Internet.OnInternetIsConnectedChangedListener onInternetIsConnectedChangedListener = new Internet.OnInternetIsConnectedChangedListener() {
        @Override
        public void onInternetIsConnectedChanged(boolean isConnected) {
            if (GetSocial.getInstance().isInitialized() && isConnected) {
                connect(null);
            }
        }
    };

    /**
     * Lazy creation with the lock taken only while the instance is still null, so later calls
     * return without locking.
     */
    public static GSWAMPClient getInstance() {
        if (singleton == null) {
            synchronized (GSWAMPClient.class) {
                if (singleton == null) {
                    singleton = new GSWAMPClient();
                }
            }
        }
        return singleton;
    }

    private GSWAMPClient() {
        // Registered once, since the constructor only runs for the single instance.
        Internet.addOnIsConnectedChangedListener(onInternetIsConnectedChangedListener);
    }

    /**
     * Recovers the user part of an auth secret built as "hash:appID:userSecret". Only the exact
     * three-part form is handled; any other count, such as an appID with its own ':', returns
     * null. A freshly generated user secret contains the '-' separator, so "h:a:1000-xyz" yields
     * sha1("1000xyz"), while a third part without '-' is returned unchanged.
     */
    private String getUserSecretFromAuthSecret(String authSecret) {
        String[] split = authSecret.split(":");
        if (split.length == 3) {
            String secret = split[2];
            if (secret.contains("-")) {
                return Utilities.sha1(secret.replace("-", ""));
            } else {
                return secret;
            }
        }

        return null;
    }

    /**
     * Each subscription only adds the subscriber to the list; no current state is emitted on
     * subscribe, so a subscriber sees only later changes.
     */
    public Observable<ConnectionState> getConnectionState() {
        return Observable.create(new Observable.OnSubscribe<ConnectionState>() {
            @Override
            public void call(Subscriber<? super ConnectionState> subscriber) {
                if (connectionStateSubscribers == null) {
                    connectionStateSubscribers = new ArrayList<>();
                }

                connectionStateSubscribers.add(subscriber);
            }
        });
    }

    /**
     * Walks with an explicit iterator so unsubscribed subscribers can be removed during the same
     * pass.
     */
    private void emitCurrentState(ConnectionState currentState) {
        if (connectionStateSubscribers != null) {
            Iterator<Subscriber<? super ConnectionState>> iterator = connectionStateSubscribers.iterator();
            while (iterator.hasNext()) {
                Subscriber<? super ConnectionState> subscriber = iterator.next();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(currentState);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Waits for a connection, then publishes. The listener must be non-null, since its thread
     * preference is read before anything else.
     */
    public void publish(final String topic, final JsonObject argumentsKw, final boolean excludeMe, final WAMPResultListener wampResultListener) {
        connect(new WAMPConnectionListener(wampResultListener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                Observable<Long> observable;
                // With no flags the WAMP router leaves out the publisher by default; the
                // DontExcludeMe flag asks it to deliver the event to this session too.
                if (excludeMe) {
                    observable = wampClient.publish(topic, null, null, argumentsKw);
                } else {
                    observable = wampClient.publish(topic, EnumSet.of(PublishFlags.DontExcludeMe), null, argumentsKw);
                }

                // Without this hop the callbacks run on whichever thread the client emits on.
                if (wampResultListener.isListenOnMainThread()) {
                    observable = observable.observeOn(AndroidSchedulers.mainThread());
                }
                observable.subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        wampResultListener.onFailure(e.getMessage());
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // The publication id in onNext is dropped; success carries no arguments.
                        wampResultListener.onSuccess(null);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                wampResultListener.onFailure(message);
            }
        });
    }

    /**
     * Replaces whatever was registered for the topic with this single listener and a new server
     * subscription.
     */
    public void subscribe(final String topic, final WAMPResultListener wampResultListener) {
        List<WeakReference<WAMPResultListener>> topicListeners = subscribers.get(topic);
        if(topicListeners == null) {
            topicListeners = new ArrayList<>();
        }

        // Must run before the put below, because unsubscribe removes the topic's listener entry
        // and its subscription. After it the topic has no subscription, so the check below always
        // passes and a fresh server subscription is made.
        unsubscribe(topic);
        topicListeners.clear();
        topicListeners.add(new WeakReference<>(wampResultListener));
        subscribers.put(topic, topicListeners);

        if (!isSubscribedToTopic(topic)) {
            connect(new WAMPConnectionListener(wampResultListener.isListenOnMainThread()) {
                @Override
                public void onSuccess() {
                    Observable<PubSubData> pubSubDataObservable = wampClient.makeSubscription(topic);
                    // Events always hop to the main thread here, whatever the listener asks for;
                    // the dispatch helper may post again for main-thread listeners.
                    pubSubDataObservable = pubSubDataObservable.observeOn(AndroidSchedulers.mainThread());
                    Subscription subscription = pubSubDataObservable.subscribe(new Observer<PubSubData>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Listeners are read by topic at event time, so a later subscribe's
                            // listener receives them. Dropping the subscription lets
                            // isSubscribedToTopic report false after a server error.
                            callWampResultListenersOnFailure(e.getMessage(), subscribers.get(topic));
                            subscriptions.remove(topic);
                        }

                        @Override
                        public void onNext(PubSubData args) {
                            JsonObject jsonData = args.keywordArguments();
                            callWampResultListenersOnSuccess(jsonData, subscribers.get(topic));
                        }
                    });
                    // Stored only after the connection succeeded; until then isSubscribedToTopic
                    // stays false for this topic.
                    subscriptions.put(topic, subscription);
                }

                @Override
                public void onFailure(final String message) {
                    // The WAMPConnectionListener was built with the same flag, so connect may
                    // already deliver this on the main thread; this posts the listener call once
                    // more.
                    if (wampResultListener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                wampResultListener.onFailure(message);
                            }
                        });
                    } else {
                        wampResultListener.onFailure(message);
                    }
                }
            });
        }
    }

    /**
     * Cancels the server subscription if one exists and always drops the topic's listeners; an
     * unknown topic is a no-op.
     */
    public void unsubscribe(String topic) {
        Subscription subscription = subscriptions.get(topic);
        if (subscription != null) {
            subscription.unsubscribe();
            subscriptions.remove(topic);
        }

        subscribers.remove(topic);
    }

    /**
     * Performs a remote call once connected and hands the reply's keyword arguments to the
     * listener. Exceptions thrown while starting the connection are reported with a "Could not
     * execute:" prefix.
     */
    public void callRPC(final String method, final JsonObject argumentsKw, final WAMPResultListener listener) {
        try {
            connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
                @Override
                public void onFailure(String message) {
                    listener.onFailure(message);
                }

                @Override
                public void onSuccess() {
                    // Read into a local because disconnect can null the field between connect's
                    // success and this callback; a null client fails the call instead of throwing.
                    final WampClient wampClient = GSWAMPClient.this.wampClient;
                    if (wampClient == null) {
                        if(listener != null) {
                            listener.onFailure("Wamp Disconnnected while connecting");
                        }

                        return;
                    }

                    // DiscloseMe asks the router to reveal this caller's session to the callee.
                    Observable<Reply> observable = wampClient.call(method, EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw);

                    if (listener.isListenOnMainThread()) {
                        observable = observable.observeOn(AndroidSchedulers.mainThread());
                    }

                    observable.subscribe(new Observer<Reply>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            listener.onFailure(e.getMessage());
                        }

                        @Override
                        public void onNext(Reply reply) {
                            listener.onSuccess(reply.keywordArguments());
                        }
                    });
                }
            });
        } catch (Exception e) {
            listener.onFailure("Could not execute: " + e);
        }
    }

    /**
     * cancel(true) also interrupts a run in progress; nulling the field lets the next check see
     * that nothing is pending.
     */
    private void cancelDisconnectFuture() {
        if(disconnectFuture != null) {
            disconnectFuture.cancel(true);
            disconnectFuture = null;
        }
    }

    /**
     * Same pattern as cancelDisconnectFuture, for the backgrounded disconnect.
     */
    private void cancelDisconnectApplicationBackgroundedFuture() {
        if(disconnectApplicationBackgroundedFuture != null) {
            disconnectApplicationBackgroundedFuture.cancel(true);
            disconnectApplicationBackgroundedFuture = null;
        }
    }

    /**
     * Ensures a session exists and tells the listener when it is ready; a null listener just
     * triggers a connection. The else-if covers the two remaining states, so every call takes
     * exactly one branch.
     */
    public void connect(WAMPConnectionListener connectionListener) {
        if(currentState == ConnectionState.CONNECTED) {
            if (connectionListener != null) {
                final WAMPConnectionListener callListener = connectionListener;
                // Main-thread delivery is asynchronous even when already connected; other
                // listeners are called before connect returns.
                if (callListener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callListener.onSuccess();
                        }
                    });
                } else {
                    callListener.onSuccess();
                }
            }

            return;
        } else if (currentState == ConnectionState.DISCONNECTED || currentState == ConnectionState.CONNECTING) {
            if (connectionListener != null) {
                synchronized (connectionListeners) {
                    connectionListeners.add(connectionListener);
                }
            }

            // An attempt is already in flight; its success or failure drain will reach the
            // listener just queued.
            if(currentState == ConnectionState.CONNECTING) {
                return;
            }

            try {
                // Closes any leftover client and clears subscription bookkeeping before a new
                // client replaces it.
                disconnect();
                wampClient = initWampClient();
                // Both observers are attached before open() so the state changes caused by opening
                // reach them.
                listenStatusChanges(wampClient);
                listenLifeCycleChanges(wampClient);
                wampClient.open();

                cancelDisconnectFuture();
                // If the session is still not CONNECTED after 60 seconds, the client is torn down
                // and every queued listener fails with "Connection timeout". The state is checked
                // when the task fires, so a session that finished auth in time is left alone.
                disconnectFuture = scheduledExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        cancelDisconnectFuture();
                        if(currentState != ConnectionState.CONNECTED) {
                            if(wampClient != null) {
                                disconnect();
                            }
                            callConnectionListenersOnFailure("Connection timeout");
                        }
                    }
                }, 60, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A client that cannot be built fails every queued listener, including the one
                // this call just added.
                e.printStackTrace();
                Log.e(TAG, "Cannot create wamp client");
                callConnectionListenersOnFailure("Cannot create wamp client");
            }
        }
    }

    /**
     * Configures the connector, the base URL and the realm "getsocial"; build can throw
     * ApplicationError, which connect catches.
     */
    private WampClient initWampClient() throws ApplicationError {
        AndroidAsyncWampConnector connectionProvider = new AndroidAsyncWampConnector();
        WampClientBuilder builder = new WampClientBuilder();

        builder.withConnectorProvider(connectionProvider).withUri(GetSocial.WAMP_BASE_URL).withRealm("getsocial");
        return builder.build();
    }

    /**
     * Posting means the runnable runs later on the main thread, never inline, even when the caller
     * is already on it.
     */
    private void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Maps client states onto ConnectionState. A connected transport is not reported as CONNECTED
     * until the "auth" call succeeds, so the state stays CONNECTING during auth.
     */
    private void listenStatusChanges(final WampClient wampClient) {
        wampClient.statusChanged().subscribe(new Observer<WampClient.State>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error on the status stream only resets the state; nothing is emitted and
                // queued listeners are not failed here.
                currentState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onNext(WampClient.State state) {
                if (state instanceof WampClient.ConnectedState) {
                    if (currentState != ConnectionState.CONNECTED) {
                        // Built with true, so auth results reach these callbacks on the main
                        // thread.
                        authenticateWamp(new WAMPResultListener(true) {
                            @Override
                            public void onFailure(String message) {
                                callConnectionListenersOnFailure(message);
                                // Listeners are failed first, then the client is closed and the
                                // state reset to DISCONNECTED.
                                disconnect();
                            }

                            @Override
                            public void onSuccess(JsonObject arguments) {
                                // Order matters: the timeout is cancelled first, the state is set
                                // so new connect calls answer at once, subscribers are told, the
                                // user procedure is registered, and only then are waiting
                                // listeners released.
                                cancelDisconnectFuture();
                                currentState = ConnectionState.CONNECTED;
                                emitCurrentState(currentState);
                                registerRPCwithWampServer(wampClient);
                                callConnectionListenersOnSuccess();
                            }
                        });
                    }
                } else if (state instanceof WampClient.DisconnectedState) {
                    // Only a drop during an attempt fails waiting listeners.
                    if (currentState == ConnectionState.CONNECTING) {
                        callConnectionListenersOnFailure("Filed to connect");
                    }

                    // Emitted only on a real change; an explicit disconnect has already set
                    // DISCONNECTED, so the status event that follows it emits nothing.
                    if (currentState != ConnectionState.DISCONNECTED) {
                        currentState = ConnectionState.DISCONNECTED;
                        Log.d(TAG, "GSWampClient Disonnected");
                        emitCurrentState(currentState);
                    }
                } else if (state instanceof WampClient.ConnectingState) {
                    if (currentState != ConnectionState.CONNECTING) {
                        currentState = ConnectionState.CONNECTING;
                        Log.d(TAG, "GSWampClient Connecting");
                        emitCurrentState(currentState);
                    }
                }
            }
        });
    }

    /**
     * Copies and empties the queue under the lock, then calls listeners outside it. A listener
     * that calls connect again is queued for the next attempt instead of altering this pass, and
     * each queued listener gets exactly one callback per drain.
     */
    private void callConnectionListenersOnFailure(String message) {
        List<WAMPConnectionListener> listeners;
        synchronized (connectionListeners) {
            listeners = new ArrayList<>(connectionListeners);
            connectionListeners.clear();
        }

        for (final WAMPConnectionListener listener : listeners) {
            if (listener.isListenOnMainThread()) {
                final String failMessage = message;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(failMessage);
                    }
                });
            } else {
                listener.onFailure(message);
            }
        }
    }

    /**
     * Same snapshot-and-clear drain as the failure path, delivering onSuccess instead.
     */
    private void callConnectionListenersOnSuccess() {
        List<WAMPConnectionListener> listeners;
        synchronized (connectionListeners) {
            listeners = new ArrayList<>(connectionListeners);
            connectionListeners.clear();
        }

        for (final WAMPConnectionListener listener : listeners) {
            if (listener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            } else {
                listener.onSuccess();
            }
        }
    }

    /**
     * Stored as a weak reference, so the caller must keep its own strong reference or the listener
     * drops out silently; duplicates are allowed.
     */
    public void addWampRPCRequestListener(WAMPResultListener requestListener) {
        if (rpcRequestListeners == null) {
            rpcRequestListeners = new ArrayList<>();
        }

        WeakReference<WAMPResultListener> tmpRequestListener = new WeakReference<>(requestListener);
        rpcRequestListeners.add(tmpRequestListener);
    }

    /**
     * Removes every entry pointing at this exact instance (identity comparison); cleared
     * references stay until a dispatch prunes them.
     */
    public void removeWampRPCRequestListener(WAMPResultListener requestListener) {
        if (rpcRequestListeners == null) {
            return;
        }

        Iterator<WeakReference<WAMPResultListener>> iterator = rpcRequestListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<WAMPResultListener> listenerReference = iterator.next();
            if (listenerReference.get() != null && listenerReference.get() == requestListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Registers "pri/subscriber/<user guid>" (guid "u1" gives "pri/subscriber/u1") after every
     * successful auth and forwards each call's keyword arguments to rpcRequestListeners. It reads
     * the USER entity that auth has just stored in the session.
     */
    private void registerRPCwithWampServer(WampClient wampClient) {
        final String procedureId = String.format("pri/subscriber/%s", Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        final Subscription procedureSubscription = wampClient.registerProcedure(procedureId).subscribe(new Action1<Request>() {
            @Override
            public void call(Request request) {
                callWampResultListenersOnSuccess(request.keywordArguments(), rpcRequestListeners);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A registration or invocation error notifies the RPC listeners and forgets the
                // procedure entry.
                callWampResultListenersOnFailure(throwable.getMessage(), rpcRequestListeners);
                procedures.remove(procedureId);
            }
        });

        procedures.put(procedureId, procedureSubscription);
    }

    /**
     * Iterates over a copy so cleared weak references can be removed from the original list during
     * the pass. A null list, such as rpcRequestListeners before any add, is a no-op.
     */
    private void callWampResultListenersOnFailure(final String message, List<WeakReference<WAMPResultListener>> wampResultListeners) {
        if (wampResultListeners == null) {

            return;
        }

        List<WeakReference<WAMPResultListener>> listeners = new ArrayList<>(wampResultListeners);
        for (WeakReference<WAMPResultListener> listener : listeners) {
            final WAMPResultListener resultListener = listener.get();
            if (resultListener == null) {
                wampResultListeners.remove(listener);
                continue;
            }

            // Each listener's own preference picks between a main-thread post and an inline call.
            if (resultListener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        resultListener.onFailure(message);
                    }
                });
            } else {
                resultListener.onFailure(message);
            }
        }
    }

    /**
     * Same copy, prune and per-listener thread choice as the failure dispatch, delivering the JSON
     * payload.
     */
    private void callWampResultListenersOnSuccess(final JsonObject jsonObject, List<WeakReference<WAMPResultListener>> wampResultListeners) {
        if (wampResultListeners == null) {

            return;
        }

        List<WeakReference<WAMPResultListener>> listeners = new ArrayList<>(wampResultListeners);
        for (WeakReference<WAMPResultListener> listener : listeners) {
            final WAMPResultListener resultListener = listener.get();
            if (resultListener == null) {
                wampResultListeners.remove(listener);
                continue;
            }

            if (resultListener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        resultListener.onSuccess(jsonObject);
                    }
                });
            } else {
                resultListener.onSuccess(jsonObject);
            }
        }
    }

    /**
     * Closes the client, ignoring the close result, and resets local state. Queued connection
     * listeners and topic listener lists are left in place.
     */
    public void disconnect() {
        if (wampClient != null) {
            wampClient.close().subscribe();
        }

        clearSubscriptions();
        wampClient = null;
        // Set directly, so the client's later DisconnectedState does not emit a second
        // DISCONNECTED.
        currentState = ConnectionState.DISCONNECTED;
    }

    /**
     * Drops only the local bookkeeping; the Subscription objects are not unsubscribed one by one
     * here.
     */
    private void clearSubscriptions() {
        subscriptions.clear();
        procedures.clear();
    }

    public boolean isSubscribedToTopic(String topic) {
        // Null or empty topics always count as not subscribed.
        return !TextUtils.isEmpty(topic) && subscriptions.containsKey(topic);
    }

    /**
     * Creates the pause/resume observer and registers it on the bus only the first time this runs;
     * later calls do nothing.
     */
    private void listenLifeCycleChanges(final WampClient wampClient) {
        if (this.lifeCycleEventObserver == null) {
            this.lifeCycleEventObserver = new EventObserver(false) {
                @Override
                public void onReceive(Event.Type type, Object data) {
                    switch (type) {
                        // A resume cancels a pending background disconnect and, when there is no
                        // session or attempt, reconnects from scratch without a callback.
                        case ACTIVITY_ON_RESUME:
                            cancelDisconnectApplicationBackgroundedFuture();
                            if(currentState != ConnectionState.CONNECTED && currentState != ConnectionState.CONNECTING) {
                                cancelDisconnectFuture();
                                disconnect();
                                connect(null);
                            }
                            break;
                        // Each pause restarts the countdown; a resume within TIMEOUT_SECONDS (10)
                        // cancels it before the session is dropped.
                        case ACTIVITY_ON_PAUSE:
                            cancelDisconnectApplicationBackgroundedFuture();
                            disconnectApplicationBackgroundedFuture = scheduledExecutorService.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "GSWampClient Disconnecting due to app being in background");
                                    cancelDisconnectApplicationBackgroundedFuture();
                                    cancelDisconnectFuture();
                                    // Queued listeners are failed with the background message only
                                    // when the state is CONNECTED when the task fires.
                                    if(currentState == ConnectionState.CONNECTED) {
                                        callConnectionListenersOnFailure("GSWampClient Disconnecting due to app being in background");
                                    }

                                    if(wampClient != null) {
                                        disconnect();
                                    }
                                }
                            }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            break;
                    }
                }

            };

            // Only pause and resume events are delivered to this observer.
            Bus.getInstance().addObserverFor(new Event.Type[]{
                    Event.Type.ACTIVITY_ON_PAUSE,
                    Event.Type.ACTIVITY_ON_RESUME
            }, this.lifeCycleEventObserver);
        }

    }

    public boolean isConnected() {
        return currentState == ConnectionState.CONNECTED;
    }

    /**
     * Calls "auth" with the client type, the session user's guid when there is one, a fresh auth
     * secret and client attributes. It then caches the returned game and user JSON and stores them
     * in the Session before reporting success with the whole reply.
     */
    private void authenticateWamp(final WAMPResultListener generalObserver) {
        final JsonObject kwargs = new JsonObject();
        kwargs.addProperty("_type", "client");
        if (Session.getInstance().has(Session.Entity.Type.USER)) {
            kwargs.addProperty("_guid", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }
        kwargs.addProperty("_secret", generateAuthSecret(GetSocial.getInstance().getAppId()));
        JsonObject attribs = new JsonObject();
        kwargs.add("_attribs", attribs);
        attribs.addProperty("CLIENT", "Android " + GetSocial.VERSION);
        // Sent as "<user language>|<device language>".
        attribs.addProperty("LANGUAGES", Localisation.getUserLanguageCode() + "|" + Localisation.getDeviceLanguageCode());
        attribs.addProperty("API_VERSION", GetSocialBuildConfig.API_VERSION);
        attribs.addProperty("V-CHAT", GetSocialBuildConfig.CHAT_VERSION);

        try {
            wampClient.call("auth", EnumSet.of(CallFlags.DiscloseMe), null, kwargs)
                    .subscribe(new Action1<Reply>() {
                        @Override
                        public void call(Reply reply) {
                            try {
                                final JsonObject response = reply.keywordArguments();
                                // Both objects live under response.data; missing keys make
                                // getAsJsonObject return null.
                                final JsonObject gameObject = response.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("game");
                                final JsonObject userObject = response.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("user");

                                // Each guid sits three levels deeper, e.g.
                                // {"data":{"game":{"data":{"guid":"g1"}}}} gives the uri
                                // "games/g1/for_session" below.
                                String gameGuid = gameObject.getAsJsonObject("data").getAsJsonObject("game").getAsJsonObject("data").get("guid").getAsString();
                                String userGuid = userObject.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data").get("guid").getAsString();

                                gameObject.addProperty("uri", "games/" + gameGuid + "/for_session");
                                userObject.addProperty("uri", "users/" + userGuid + "/for_session");

                                // Save AuthGame
                                Cache.getInstance().cache(GetSocial.API + gameObject.get("uri").getAsString(), null, gameObject.toString().getBytes());
                                // The cached JSON is parsed into the first AuthGame and stored as
                                // the APP entity under its own guid.
                                AuthGame game = new ResourceFactory<>(AuthGame.class, gameObject).get(0);
                                Session.getInstance().put(Session.Entity.Type.APP, game.getGuid(), game.getGuid(), game);

                                // Save for_session user
                                Cache.getInstance().cache(GetSocial.API + userObject.get("uri").getAsString(), null, userObject.toString().getBytes());
                                InternalUser user = new ResourceFactory<>(InternalUser.class, userObject).get(0);
                                // The secret kept for the user comes from the third field of the
                                // auth secret just sent, via getUserSecretFromAuthSecret.
                                Session.getInstance().put(Session.Entity.Type.USER, user.getGuid(), getUserSecretFromAuthSecret(kwargs.get("_secret").getAsString()), user);

                                Log.d(TAG, "GSWampClient Connected");

                                // The success report follows the listener's thread preference; the
                                // status observer passes true, so it goes through the main looper.
                                if (generalObserver.isListenOnMainThread()) {
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            generalObserver.onSuccess(response);
                                        }
                                    });
                                } else {
                                    generalObserver.onSuccess(response);
                                }
                            } catch (JsonParseException | ParsingException e) {
                                if (generalObserver.isListenOnMainThread()) {
                                    final Exception tmp = e;
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            generalObserver.onFailure(tmp.getMessage());
                                        }
                                    });
                                } else {
                                    generalObserver.onFailure(e.getMessage());
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(final Throwable throwable) {
                            // Errors from the "auth" call itself follow the same thread rule as
                            // the parse failures.
                            if (generalObserver.isListenOnMainThread()) {
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        generalObserver.onFailure(throwable.getMessage());
                                    }
                                });
                            } else {
                                generalObserver.onFailure(throwable.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            // A synchronous failure while starting the call is reported directly on the calling
            // thread, without the main-thread hop.
            generalObserver.onFailure("Could not authenticateWamp: " + e);
        }
    }

    /**
     * Reuses the session user's secret if one exists, otherwise makes "<epoch seconds>-<UUID with
     * '-' replaced by 'z'>", so the only '-' is the separator that getUserSecretFromAuthSecret
     * looks for. With appID "a1" and user secret "1000-xyz" it returns sha1("a1:1000-xyz:" +
     * sharedSecret) + ":a1:1000-xyz".
     */
    private String generateAuthSecret(String appID) {
        String userSecret;
        if (Session.getInstance().get(Session.Entity.Type.USER) != null) {
            userSecret = Session.getInstance().get(Session.Entity.Type.USER).getSecret();
        } else {
            String secret = UUID.randomUUID().toString().replace('-', 'z');
            userSecret = String.format("%s-%s", Long.toString(new Date().getTime() / 1000), secret);
        }

        String authSecret = String.format("%s:%s:%s", appID, userSecret, sharedSecret);
        String hash = Utilities.sha1(authSecret);

        return String.format("%s:%s:%s", hash, appID, userSecret);
    }

}
