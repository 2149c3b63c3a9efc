/*
 * Keeps server responses in an on-device SQLite table keyed by URL and request body, with one
 * worker thread doing all reads and writes in queue order. Public calls wrap each request in an
 * Action and put it on a shared queue; has() and retrieve() block until the worker has handled it,
 * while writes return at once. Responses over 2048 bytes go to a file in the app cache directory,
 * and API responses are also split into one row per envelope. A second thread prunes expired rows
 * every interval, refreshing the ones ResourceFactory knows a type for and purging the rest. It
 * stops after three idle sessions until getInstance() is called again.
 */
package im.getsocial.sdk.core.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.DebugUtil;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Created once through getInstance(Context). After the constructor, sqliteDatabase is used only by
 * the worker thread, because every handler is reached only through execute().
 */
public class Cache {

    /**
     * Thrown to the caller of retrieve(String, String) when no row matches or the row's file
     * cannot be read.
     */
    public static class NoSuchEntryException extends RuntimeException {
    }
    private static Cache singleton;

    private static final String DATABASE_NAME = "GetSocialCache";
    /**
     * An existing database with a lower stored version is deleted and rebuilt empty on open, so
     * raising this number drops every cached response.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Action codes; execute() dispatches on them to the private handler of the same name.
     */
    private static final int CACHE = 1;
    private static final int PURGE = 2;
    private static final int HAS = 3;
    private static final int RETRIEVE = 4;
    private static final int PRUNE = 5;

    /**
     * Number of pruning sessions still to run. -1 means the pruner thread has ended and must be
     * started again by checkPruneRestart().
     */
    private static final int PRUNING_COUNTDOWN_STOPPED = -1;
    private static final int PRUNING_COUNTDOWN_CYCLES = 3;

    private static final String LOG_TAG = "Cache";

    /**
     * When true, cache() prints each parsed object and raises envelope errors as RuntimeException
     * instead of ignoring them.
     */
    private static boolean DEBUG_CACHE = false;

    // responses larger than this are stored in a separate file
    private static final int SQLITE_RESPONSE_BODY_SIZE_LIMIT = 2048;

    private SQLiteDatabase sqliteDatabase;
    /**
     * FIFO queue shared by calling threads and the worker, guarded by its own monitor. Only the
     * worker removes entries.
     */
    private List<Action> actions = new ArrayList<>();
    private Context applicationContext;

    /**
     * Refresh requests built by the last prune run and replayed by the pruner thread at the start
     * of its next session.
     */
    private List<GetSocialCommunication> communications = new ArrayList<>();
    /**
     * Seconds: 604800 is seven days. Used when a response gives no "ttl" of its own.
     */
    private long ttlDefaultValue = 604800;
    /**
     * Milliseconds the pruner sleeps between sessions: 10 * 1000 is ten seconds.
     */
    private long ttlPrunerInterval = 10 * 1000;
    private boolean isTesting = false;
    /**
     * Read and written only while holding the Cache instance's monitor, by both the pruner thread
     * and checkPruneRestart().
     */
    private int pruningCountdown = PRUNING_COUNTDOWN_STOPPED;

    private Cache(Context applicationContext) {
        this(applicationContext, false);
    }

    /**
     * The database must be open before the worker starts, because the worker may run an action at
     * once. A testing instance uses a separate database name, and initializeDatabase() rebuilds it
     * on every start.
     */
    protected Cache(Context applicationContext, boolean isTesting) {
        Log.i(LOG_TAG, "Instatiating cache");
        this.applicationContext = applicationContext;
        this.isTesting = isTesting;
        initializeDatabase();
        initializeWorker();
        initializePruning();
    }

    /**
     * Returns without waiting. notify() wakes the worker if it is blocked on an empty queue.
     */
    private void addAction(Action action) {
        synchronized (actions) {
            actions.add(action);
            actions.notify();
        }
    }

    /**
     * The executed check and wait() happen under the action's monitor. execute() sets the flag and
     * notifies under the same monitor, so if the worker finishes first, the caller sees the flag
     * and does not wait forever. An interrupt becomes a RuntimeException.
     */
    private void addAndWaitForAction(Action action) {
        addAction(action);
        synchronized (action) {
            if (!action.executed) {
                try {
                    action.wait();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Runs on the worker. It stores one row, replacing any row with the same url and request body.
     * For example, a 3000-byte response goes to a file and the row holds the file name with
     * responseIsFile true, while a 100-byte response is stored inline. If the file write fails, no
     * row is stored.
     */
    private void cache(Action action) {
        if (action.responseData != null) {
            String responseFilename = null;

            if (action.responseData.length > SQLITE_RESPONSE_BODY_SIZE_LIMIT) {
                // The file name is the decimal hashCode of url plus body, so caching the same key
                // again overwrites the same file.
                int requestHash = (action.url + (action.requestBody == null ? "" : action.requestBody)).hashCode();
                responseFilename = Integer.toString(requestHash);
                // The name is appended to the cache directory path as a plain string; has() and
                // retrieve() build the path the same way, so they find it.
                File responseCacheFile = new File(applicationContext.getCacheDir() + responseFilename);
                try {
                    Utilities.writeStream(new FileOutputStream(responseCacheFile), action.responseData);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Unable to write cache file!");
                    return;
                }
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("url", action.url);
            contentValues.put("requestBody", action.requestBody != null ? action.requestBody : "");
            contentValues.put("responseIsFile", responseFilename != null);
            contentValues.put("response", responseFilename != null ? responseFilename.getBytes() : action.responseData);
            // A negative ttl gives null here, and such a row never matches prune's expiry
            // comparison.
            contentValues.put("expires", getExpirationTimestamp(action.ttl));
            // The primary key is (url, requestBody), so REPLACE overwrites the earlier response
            // for the same request.
            sqliteDatabase.insertWithOnConflict("cache", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

            // Each nested cache(String, String, byte[]) call below only queues a new CACHE action.
            // The envelopes are written in later worker loops, each with an empty body and its own
            // ttl read by the Action constructor.
            if (action.url.startsWith(GetSocial.API)) {
                try {
                    JsonObject container = GsonHelper.parse(new String(action.responseData)).getAsJsonObject();
                    if (DEBUG_CACHE) {
                        DebugUtil.printObject("cache: input object", container);
                    }

                    // This code is responsible for caching individual envelopes of the certain response:
                    // each individual envelope gets their own entry to the cache table and can live
                    // independent of parent resource

                    // Being here we can face one of two cases:
                    // * The resource collection - its "data" section is an object with individual resources
                    // * The array of individual resources in the "data" section
                    // We deal with both of these cases here
                    JsonElement data = container.get("data");

                    // First of all, check if we're dealing with collection
                    JsonObject items = GsonHelper.asJsonObject(data, null);
                    if (DEBUG_CACHE) {
                        DebugUtil.printObject("cache: data section", items);
                    }
                    // Each value in the collection must be an object with a "uri"; any other value
                    // throws, and the catch below skips it.
                    if (items != null) {
                        // We are dealing with collection
                        Set<Map.Entry<String, JsonElement>> itemsSet = items.entrySet();
                        for (Map.Entry<String, JsonElement> item : itemsSet) {
                            try {
                                // Get the item
                                JsonObject jsonItem = item.getValue().getAsJsonObject();
                                if (DEBUG_CACHE)
                                    DebugUtil.printObject("cache: individual envelope", jsonItem);
                                // Cache item
                                cache(GetSocial.API + jsonItem.get("uri").getAsString(), "", jsonItem.toString().getBytes());
                            } catch (Exception e) {
                               if(DEBUG_CACHE) {
                                   e.printStackTrace();
                                   throw new RuntimeException("FIXME: Cache error: " + e);
                               }

                            }
                        }
                    } else {
                        // We are dealing with array of individual resources
                        JsonArray dataArray = GsonHelper.asJsonArray(data, null);
                        if (dataArray != null) {
                            int size = dataArray.size();
                            for (int i = 0; i < size; i++) {
                                // Get the item; one that is not an object or has no string "uri" is skipped
                                JsonObject jsonItem = GsonHelper.asJsonObject(dataArray.get(i), null);
                                if (jsonItem == null || !GsonHelper.isTextual(jsonItem.get("uri"))) {
                                    continue;
                                }
                                // Cache item
                                cache(GetSocial.API + jsonItem.get("uri").getAsString(), "", jsonItem.toString().getBytes());
                            }
                        }
                    }
                } catch (ParsingException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Called on every getInstance(). It starts a stopped pruner, or resets a running one to three
     * more sessions. It holds the same monitor as the pruner's decrement, so a stop and a reset
     * cannot interleave.
     */
    private void checkPruneRestart() {
        synchronized (this) {
            if (pruningCountdown == PRUNING_COUNTDOWN_STOPPED) {
                initializePruning();
            } else {
                pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
            }
        }
    }

    /**
     * Builds a READ request for the URL with the API prefix stripped, carrying the stored request
     * body and with cache preference turned off. On completion it builds a ResourceFactory from
     * the response and calls get(0); errors are only logged, and onFailure does nothing.
     */
    private GetSocialCommunication createCommunication(Class<? extends Resource> resourceType, String pruningUrl, String requestBody) {
        GetSocialCommunication communication = new GetSocialCommunication(pruningUrl);
        communication.setRequestBody(requestBody);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setPreferCache(false);

        final Class<? extends Resource> rt = resourceType;

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    // rt.getClass() is Class itself, so this looks up the public
                    // ResourceFactory(Class, JsonObject) constructor.
                    Constructor<?> constructor = ResourceFactory.class.getConstructor(rt.getClass(), JsonObject.class);
                    ResourceFactory factory = (ResourceFactory)
                            constructor.newInstance(rt, communication.getResponseBodyAsJSONObject());
                    factory.get(0); // index is set to 0 for our call
                } catch (Exception e) {
                    Log.e(LOG_TAG, e, "ResourceFactory was not able to create instance of %s", rt);
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                // empty. This call must be ignored
            }
        });

        return communication;
    }

    /**
     * Column types are loose in SQLite: `response` is declared TEXT but holds either the raw
     * response bytes or the file name bytes. Setting the version here lets the next open skip a
     * rebuild.
     */
    private void createDatabase(File databaseFile) {
        Log.i(LOG_TAG, "Creating \"" + DATABASE_NAME + "\" database, version " + DATABASE_VERSION + ".");
        sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
        sqliteDatabase.execSQL("CREATE TABLE `cache` ( " +
                "`url` TEXT, " +
                "`requestBody` TEXT, " +
                "`responseIsFile` INTEGER, " +
                "`response` TEXT, " +
                "`expires` DATETIME, " +
                "PRIMARY KEY (`url`, `requestBody`))");
        sqliteDatabase.setVersion(DATABASE_VERSION);
    }

    /**
     * Runs the handler under the action's monitor, then marks the action executed and wakes any
     * caller waiting in addAndWaitForAction(). With skip true, only the marking happens; the
     * worker uses this for writes that a later queued write replaces.
     */
    private void execute(Action action, boolean skip) {
        if (action != null) {
            synchronized (action) {
                if (!skip) {
                    switch (action.action) {
                        case CACHE:
                            cache(action);
                            break;
                        case PURGE:
                            purge(action);
                            break;
                        case HAS:
                            has(action);
                            break;
                        case RETRIEVE:
                            retrieve(action);
                            break;
                        case PRUNE:
                            prune(action);
                            break;
                    }
                }
                action.executed = true;
                action.notify();
            }
        }
    }

    /**
     * ttl is in seconds. The result is a local-time "yyyy-MM-dd HH:mm:ss" string, whose text order
     * matches time order. For example, ttl 60 at 12:00:00 gives 12:01:00 that day. prune passes 0
     * to get the current time.
     */
    private static String getExpirationTimestamp(long ttl) {

        if (ttl < 0) {
            return null;
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // ttl is a long, so 1000 * ttl is computed in long arithmetic.
            return dateFormat.format(new Date(System.currentTimeMillis() + 1000 * ttl));
        }
    }

    /**
     * Returns null until getInstance(Context) has created the instance; otherwise it also keeps
     * pruning alive, like the other overload.
     */
    public static Cache getInstance() {

        if (singleton != null) {
            singleton.checkPruneRestart();
            return singleton;
        }
        synchronized (Cache.class) {
            if (singleton != null) {
                singleton.checkPruneRestart();
            }
            return singleton;
        }
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it but
     * still reset the pruning countdown.
     */
    public static Cache getInstance(Context applicationContext) {

        if (singleton == null) {
            synchronized (Cache.class) {
                if (singleton == null) {
                    singleton = new Cache(applicationContext);
                }
            }
        }
        singleton.checkPruneRestart();
        return singleton;
    }

    /**
     * Reports a hit by setting responseData to an empty array, which has(String, String) reads as
     * non-null. A file-backed row counts only if its file still exists.
     */
    private void has(Action action) {
        Cursor cursor;
        boolean responseExists = false;
        cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?",
                new String[]{action.url, action.requestBody != null ? action.requestBody : ""});
        if (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 0) {
                responseExists = true;
            } else {
                File cacheFile = new File(applicationContext.getCacheDir() + new String(cursor.getBlob(cursor.getColumnIndex("response"))));
                responseExists = cacheFile.exists();
            }
        }
        cursor.close();
        if (responseExists) {
            action.responseData = new byte[0];
        }
    }

    /**
     * The parent directory is created first because openDatabase needs it. An existing file is
     * opened read-write and rebuilt if its version is older or this is a testing instance.
     */
    private void initializeDatabase() {
        File databaseFile;
        String databaseName = DATABASE_NAME;

        if (isTesting) {
            databaseName += "Test";
        }

        databaseFile = applicationContext.getDatabasePath(databaseName);

        databaseFile.getParentFile().mkdirs();
        if (!databaseFile.exists()) {
            createDatabase(databaseFile);
        } else {
            sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            int oldVersion = sqliteDatabase.getVersion();
            if (oldVersion < DATABASE_VERSION || isTesting) {
                updateDatabase(databaseFile, oldVersion, DATABASE_VERSION);
            }
        }
    }

    /**
     * Starts the pruner thread. Each session replays the last prune's refresh requests, sleeps
     * ttlPrunerInterval, runs prune(), then counts down. With the defaults, a countdown of 3 gives
     * three sessions, about thirty seconds, before the thread ends.
     */
    private void initializePruning() {
        Log.d(LOG_TAG, "Pruning Initialising");

        pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
        new Thread() {
            @Override
            public void run() {
                setName("GetSocial Pruner");
                while (true) {
                    try {
                        // In the first session after a start, this list is empty or holds requests
                        // from an earlier prune run.
                        for (GetSocialCommunication communication : communications) {
                            communication.run();
                        }
                        Log.d(LOG_TAG, "Pruning: waiting for the next session (" + (ttlPrunerInterval / 1000) + " seconds)");
                    } catch (Exception ce) {
                        Log.d(LOG_TAG, ce, "Pruning has encountered an error, waiting for the next session (" + (ttlPrunerInterval / 1000) + " seconds)");
                    }

                    try {
                        sleep(ttlPrunerInterval);
                    } catch (InterruptedException e) {
                        // not an issue
                    }

                    // Blocks until the worker has run the PRUNE action. The worker clears and
                    // refills communications only while this thread waits here, not while it
                    // iterates the list above.
                    prune();

                    synchronized (Cache.this) {
                        pruningCountdown--;
                        if (pruningCountdown == 0) {
                            pruningCountdown = PRUNING_COUNTDOWN_STOPPED;
                            Log.d(LOG_TAG, "Pruning cancelled. Will restart when there is cache activity");
                            return;
                        } else {
                            Log.d(LOG_TAG, "Pruning rescheduled(" + pruningCountdown + ")");
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * Worker-only scan position in actions: entries before it are known not to be RETRIEVE. New
     * actions are appended after it, and each removal before it moves it back by one.
     */
    int offset = 0;

    /**
     * Each loop takes at most two actions. Any queued RETRIEVE jumps ahead of earlier entries and
     * runs right after the newest queued write for its row. For example, with [CACHE x#1, PURGE y,
     * CACHE x#2, RETRIEVE x]: CACHE x#2 runs, then RETRIEVE x, and CACHE x#1 is dropped, leaving
     * [PURGE y] with offset 1. With no RETRIEVE queued, the head of the queue is taken.
     */
    private void initializeWorker() {
        new Thread() {
            @Override
            public void run() {
                setName("GetSocial Cache");
                while (true) {
                    Action[] executeActions = new Action[2];
                    boolean fakeRetrieve = false;
                    synchronized (actions) {
                        // Waits only on an empty queue; addAction()'s notify() wakes it.
                        if (actions.size() == 0) {
                            try {
                                actions.wait();
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }

                        int size = actions.size();
                        // Scans only the entries from offset on, since the earlier ones were
                        // already checked and hold no RETRIEVE. The first RETRIEVE found is pulled
                        // out with the writes for its row that were queued before it.
                        while (offset < size) {
                            if (actions.get(offset).action == Cache.RETRIEVE) {
                                executeActions[1] = actions.remove(offset);
                                // Walks backwards, so the first CACHE or PURGE found is the newest
                                // write for that row and is kept. Older writes for the same row
                                // are dropped, and offset moves back once for each removed entry.
                                // Matching is by row, i.e. url and request body.
                                for (int j = offset - 1; j >= 0; j--) {
                                    if (actions.get(j).isSameRow(executeActions[1]) && (actions.get(j).action == Cache.CACHE || actions.get(j).action == Cache.PURGE)) {
                                        if (executeActions[0] == null) {
                                            executeActions[0] = actions.remove(j);
                                            offset--;
                                        } else {
                                            actions.remove(j);
                                            offset--;
                                        }
                                    }
                                }
                                break;
                            }
                            offset++;
                        }

                        if (executeActions[1] == null) {
                            executeActions[0] = actions.remove(0);
                            offset--;
                            // A CACHE or PURGE is skipped when the next queued action for the same
                            // row (url and request body) is also a write, because that write
                            // replaces it. Only the first later entry for the row is checked;
                            // anything else, such as a HAS, keeps this write.
                            if (executeActions[0].action == Cache.CACHE || executeActions[0].action == Cache.PURGE) {
                                size = actions.size();
                                for (int j = 0; j < size; j++) {
                                    if (actions.get(j).isSameRow(executeActions[0])) {
                                        if (actions.get(j).action == Cache.CACHE || actions.get(j).action == Cache.PURGE) {
                                            fakeRetrieve = true;
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Runs outside the queue lock so callers can keep adding actions during
                    // database work. The write runs before the paired RETRIEVE so the read sees
                    // it.
                    execute(executeActions[0], fakeRetrieve);
                    execute(executeActions[1], false);
                }
            }
        }.start();
    }

    /**
     * True once getInstance(Context) has created the instance.
     */
    public static boolean isInitialized() {
        return singleton != null;
    }

    /**
     * Called only from the pruner thread. Routing through the queue keeps database access on the
     * worker.
     */
    private void prune() {
        addAndWaitForAction(new Action(PRUNE, "", null, null));
    }

    /**
     * Rebuilds the refresh list from rows whose expires is earlier than now. A URL that
     * ResourceFactory maps to a type gets a refresh request for the pruner's next session. Any
     * other URL is purged.
     */
    private void prune(Action action) {
        Log.d(LOG_TAG, "Pruning is now running");

        communications.clear();

        // The comparison is on the formatted strings, which order correctly because the fields run
        // from year down to second. Rows with a null expires never match.
        Cursor cursor = sqliteDatabase.rawQuery("SELECT `url`, `requestBody`, `expires` FROM `cache` WHERE `expires` < ? AND 'expires' IS NOT NULL", new String[]{getExpirationTimestamp(0)});

        Log.d(LOG_TAG, "Pruning found " + cursor.getCount() + " expired URLs");

        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String body = cursor.getString(cursor.getColumnIndex("requestBody"));

            String resourceUrl = url.replaceFirst(GetSocial.API, "");

            Class resourceClass = ResourceFactory.getType(resourceUrl);
            if (resourceClass != null) {
                Log.d(LOG_TAG, "Pruning is updating a referenced URL " + resourceUrl);
                communications.add(createCommunication(resourceClass, resourceUrl, body));
            } else {
                Log.d(LOG_TAG, "Pruning is deleting a not referenced URL " + resourceUrl);
                // Only queues a PURGE; the row is deleted in a later worker loop, after this
                // action completes.
                purge(url, body);
            }
        }
        cursor.close();
    }

    private void purge(Action action) {
        sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[]{action.url, action.requestBody});
    }

    /**
     * Has four outcomes: an inline row returns its bytes; a file row returns the file's bytes; a
     * missing row sets NoSuchEntryException; an unreadable file deletes the row and sets the same
     * exception. The blocked caller rethrows it.
     */
    private void retrieve(Action action) {
        boolean responseShouldBeDeleted = false;
        Cursor cursor;
        byte[] responseData = null;

        cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?",
                new String[]{action.url, action.requestBody != null ? action.requestBody : ""});

        if (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 1) {
                try {
                    File cacheFile = new File(applicationContext.getCacheDir()
                            + new String(cursor.getBlob(cursor.getColumnIndex("response"))));
                    FileInputStream responseStream = new FileInputStream(cacheFile);
                    try {
                        responseData = Utilities.readStream(responseStream);
                    } finally {
                        responseStream.close();
                    }
                } catch (Exception e) {
                    responseShouldBeDeleted = true;
                }
            } else {
                responseData = cursor.getBlob(cursor.getColumnIndex("response"));
            }
        } else {
            action.exception = new NoSuchEntryException();
        }
        cursor.close();
        if (!responseShouldBeDeleted) {
            action.responseData = responseData;
        } else {
            sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?",
                    new String[]{action.url, action.requestBody != null ? action.requestBody : ""});
            // reported to the waiting caller instead of ending the worker thread
            action.exception = new NoSuchEntryException();
        }
    }

    /**
     * There is no migration: the old file is closed and deleted, so all cached rows and the
     * version are lost.
     */
    private void updateDatabase(File databaseFile, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "Updating \"" + DATABASE_NAME + "\" database, oldVersion: " + oldVersion + ", newVersion: " + newVersion + ".");
        sqliteDatabase.close();
        databaseFile.delete();
        createDatabase(databaseFile);
    }

    /**
     * Asynchronous, and empty or null URLs are ignored. A later retrieve for the same row still
     * sees this write, because the worker runs it right before that RETRIEVE.
     */
    public void cache(Communication c) {
        if (c.getUrl() != null && c.getUrl().length() > 0) {
            addAction(new Action(CACHE, c.getUrl(), c.getRequestBody(), c.getResponseBody()));
        }
    }

    public void cache(String url, String body, byte[] data) {
        if (url != null && url.length() > 0) {
            addAction(new Action(CACHE, url, body, data));
        }
    }

    /**
     * Blocks the calling thread until the worker has checked the row.
     */
    public boolean has(String url, String requestBody) {
        Action action = new Action(HAS, url, requestBody, null);
        addAndWaitForAction(action);
        return action.responseData != null;
    }

    /**
     * Asynchronous. Unlike cache(), it does not check the URL before queuing.
     */
    public void purge(String url, String requestBody) {
        addAction(new Action(PURGE, url, requestBody, null));
    }

    public byte[] retrieve(Communication c) {
        return retrieve(c.getUrl(), c.getRequestBody());
    }

    /**
     * Blocks the calling thread and rethrows the worker's exception there, so a miss surfaces as
     * NoSuchEntryException.
     */
    public byte[] retrieve(String url, String requestBody) {
        Action action = new Action(RETRIEVE, url, requestBody, null);
        addAndWaitForAction(action);
        if (action.exception != null) {
            throw action.exception;
        }
        return action.responseData;
    }

    /**
     * @param ttlDefaultValue default ttl value for cache automatic pruning
     */
    protected void setTtlDefaultValue(long ttlDefaultValue) {
        // Only Actions constructed after this call use the new value, since each Action copies the
        // value into its ttl when it is created.
        this.ttlDefaultValue = ttlDefaultValue;
    }

    /**
     * @param ttlPrunerInterval interval for cache automatic pruning
     */
    protected void setTtlPrunerInterval(long ttlPrunerInterval) {
        // The pruner reads this field at each sleep, so a change takes effect from its next
        // session.
        this.ttlPrunerInterval = ttlPrunerInterval;
    }

    /**
     * One queued request. It is an inner class so its constructor can read the owning Cache's
     * ttlDefaultValue. The worker writes responseData or exception, then sets executed for the
     * waiting caller.
     */
    class Action {

        private String url;
        private String requestBody;
        /**
         * In seconds. For an API URL with a body such as {"ttl":60,...}, it is 60, so the row
         * expires one minute after it is stored; without a "ttl" it is 604800.
         */
        private long ttl;
        private int action;
        /**
         * Input for CACHE; output for RETRIEVE and HAS.
         */
        private byte[] responseData;
        private RuntimeException exception;
        private volatile boolean executed;

        private Action(int action, String url, String requestBody, byte[] responseData) {
            this.action = action;
            this.url = url;
            this.requestBody = requestBody;
            this.responseData = responseData;

            // Parses the body on the thread that builds the Action, so envelope actions are parsed
            // on the worker and a caller's own cache() call parses on the caller's thread.
            if (url != null && url.startsWith(GetSocial.API) && responseData != null) {
                try {
                    JsonObject container = GsonHelper.parse(new String(this.responseData)).getAsJsonObject();
                    ttl = GsonHelper.asLong(container.get("ttl"), ttlDefaultValue);
                } catch (ParsingException e1) {
                    ttl = ttlDefaultValue;
                }
            } else {
                ttl = ttlDefaultValue;
            }
        }

        // Rows are keyed by (url, requestBody), with a null body stored as "".
        private boolean isSameRow(Action other) {
            return url.equals(other.url) && (requestBody == null ? "" : requestBody).equals(other.requestBody == null ? "" : other.requestBody);
        }
    }
}
