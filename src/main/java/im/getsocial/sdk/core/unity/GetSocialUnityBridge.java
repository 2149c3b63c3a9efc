/*
 * Exposes the GetSocial SDK to a Unity game through one shared object whose public methods the
 * Unity side calls. The instance is built when the class loads, from UnityPlayer.currentActivity;
 * the constructor tags analytics with the Unity platform, prepares subsystems and keeps the
 * GetSocial singleton. Most methods that change state or register listeners wrap the SDK call in a
 * Runnable handed to the inherited runOnUiThread, so they return before the work happens. SDK
 * results are turned into ints, serialized strings or JSON text for the Unity proxy objects.
 * Getters read the current user synchronously and fall back to an empty string, false or an empty
 * array while there is no user.
 */
package im.getsocial.sdk.core.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.TargetPlatform;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UnityHelper;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.unity.proxy.AddUserIdentityObserverProxy;
import im.getsocial.sdk.core.unity.proxy.OnActionPerformListenerProxy;
import im.getsocial.sdk.core.unity.proxy.OnReferralDataReceivedListener;
import im.getsocial.sdk.core.unity.proxy.OnUserAvatarClickListener;
import im.getsocial.sdk.core.unity.proxy.OnUserGeneratedContentListenerProxy;
import im.getsocial.sdk.core.unity.proxy.SubmitLeaderboardScoreListener;
import im.getsocial.sdk.core.unity.proxy.UnityInvitePlugin;
import im.getsocial.sdk.core.unity.proxy.callback.OperationStringCallbackProxy;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GetSocialUnityBridge extends UnityBridgeBase {

    // Returned by the string getters when there is no current user or the user's value is null, so
    // Unity never receives null from them; also used as the image when an invite has no bitmap.
    private static final String EMPTY = "";
    // Set by the first init call only; isInitialized() does not read it and reports the SDK's own
    // state instead.
    private boolean isInitialized;
    // Taken from GetSocial.getInstance() in the constructor and fetched again on every onResume;
    // every delegating method reads whichever instance is stored here at the time it runs.
    private GetSocial getSocial;
    private Activity activity;
    // Created eagerly in the static initializer, so whatever UnityPlayer.currentActivity holds
    // when the class loads becomes the activity later passed to init and onResume for the rest of
    // the process.
    private static GetSocialUnityBridge instance = new GetSocialUnityBridge(UnityPlayer.currentActivity);

    // Order matters: the platform tag and log level are set before SubsystemHelper.preInit, and
    // preInit runs before the singleton is fetched. Verbose logging (level 2) is turned on only
    // outside the master environment.
    private GetSocialUnityBridge(Activity activity) {
        this.activity = activity;
        Analytics.sdk = TargetPlatform.UNITY;
        if (!GetSocialBuildConfig.isMasterEnvironment()) {
            Log.setVerbosityLevel(2);
        }
        SubsystemHelper.preInit(activity);
        getSocial = GetSocial.getInstance();
        GetSocial.getConfiguration().setInputTextSuggestionsEnabled(false);
    }

    // Creates nothing; every call returns the single instance built in the static initializer.
    public static GetSocialUnityBridge initBridge() {
        return instance;
    }

    // The listener is installed only once the queued Runnable runs, so an event fired right after
    // this call returns may still reach the previous listener.
    public void setOnWindowStateChangeListener(final GetSocial.OnWindowStateChangeListener onWindowStateChangeListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnWindowStateChangeListener(onWindowStateChangeListener);
            }
        });
    }

    public void setOnInviteFriendsListener(final GetSocial.InviteFriendsListener inviteFriendsListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setInviteFriendsListener(inviteFriendsListener);
            }
        });
    }

    // Wraps the Unity proxy: the SDK's Action enum is passed as its int value, and the finalizer
    // is handed over unchanged so the Unity side decides when the action completes.
    public void setOnActionPerformListener(final OnActionPerformListenerProxy onActionPerformListenerProxy) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnActionPerformListener(new GetSocial.OnActionPerformListener() {

                    @Override
                    public void onActionPerform(GetSocial.Action action, ActionFinalizer finalizer) {
                        onActionPerformListenerProxy.onActionPerform(action.getIntValue(), finalizer);
                    }
                });
            }
        });
    }

    // The clicked user is passed to Unity as the string from User.serialize(). The handler returns
    // false to the SDK whatever the Unity side does with the click.
    public void setOnUserAvatarClickHandler(final OnUserAvatarClickListener onUserAvatarClickHandler) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnUserAvatarClickHandler(new GetSocial.OnUserAvatarClickHandler() {
                    @Override
                    public boolean onUserAvatarClick(User userInfo, int topLeftXCoordinate) {
                        String serializedUser = userInfo.serialize();
                        onUserAvatarClickHandler.onUserAvatarClick(serializedUser, topLeftXCoordinate);
                        return false;
                    }
                });
            }
        });
    }


    public void setOnAppAvatarClickHandler(final GetSocial.OnAppAvatarClickHandler onAppAvatarClickHandler) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnAppAvatarClickHandler(onAppAvatarClickHandler);
            }
        });
    }

    public void setOnInviteButtonClickListener(final GetSocial.OnInviteButtonClickListener onInviteButtonClickListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnInviteButtonClickListener(onInviteButtonClickListener);
            }
        });
    }

    public void setOnActivityActionClickListener(final GetSocial.OnActivityActionClickListener onActivityActionClickListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnActivityActionClickListener(onActivityActionClickListener);
            }
        });
    }

    // Each referral map becomes a JSON object and the whole list one JSON array string; for
    // example two maps give "[{...},{...}]" and an empty list gives "[]".
    public void setOnReferralDataReceivedListener(final OnReferralDataReceivedListener onReferralDataReceivedListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GetSocial.OnReferralDataReceivedListener listener = new GetSocial.OnReferralDataReceivedListener() {
                    @Override
                    public void onReferralDataReceived(List<Map<String, String>> referralData) {
                        JsonArray jsonArray = new JsonArray();
                        for (Map<String, String> stringMap : referralData) {
                            jsonArray.add(GsonHelper.createJsonObjectFromGenericMap(stringMap));
                        }
                        String result = jsonArray.toString();
                        onReferralDataReceivedListener.onReferralDataReceived(result);
                    }
                };
                getSocial.setOnReferralDataReceivedListener(listener);
            }
        });
    }

    // The content source is passed as its int value, and the string the Unity proxy returns is
    // handed back to the SDK as the handler's result.
    public void setOnUserGeneratedContentListener(final OnUserGeneratedContentListenerProxy onUserGeneratedContentListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnUserGeneratedContentListener(new GetSocial.OnUserGeneratedContentListener() {
                    @Override
                    public String onUserGeneratedContent(GetSocial.ContentSource source, String userGeneratedContent) {
                        return onUserGeneratedContentListener.onUserGeneratedContent(source.getIntValue(), userGeneratedContent);
                    }
                });
            }
        });
    }

    public void setOnUnreadNotificationsCountChangeListener(final GetSocial.OnUnreadNotificationsCountChangedListener listener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setOnUnreadNotificationsCountChangedListener(listener);
            }
        });
    }

    // Read synchronously from the monitor singleton, not through the stored GetSocial instance, so
    // it needs no runOnUiThread hop.
    public int getNumberOfUnreadNotifications() {
        return UnreadNotificationsCountMonitor.getInstance().getNumber();
    }

    public void init(final String apiKey, final OperationVoidCallback callback) {
        // The flag is read and set on the calling thread. A call made after the first init call
        // does nothing and never calls its callback.
        if (!isInitialized) {
            isInitialized = true;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A success message from the SDK is dropped, since the Unity callback takes no
                    // argument; a failure message is wrapped in a new Exception.
                    getSocial.init(activity, apiKey, new GetSocial.OperationObserver() {

                        @Override
                        public void onFailure(String message) {
                            callback.onFailure(new Exception(message));
                        }

                        @Override
                        public void onSuccess(String message) {
                            callback.onSuccess();
                        }
                    });
                }
            });
        }
    }

    // The null check guards the stored instance, which onResume can replace with whatever
    // getInstance() returns.
    public void onPause() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getSocial != null) {
                    getSocial.onPause();
                }
            }
        });
    }

    // Re-reads the singleton on every resume and stores it, so all later calls use the instance
    // returned here; if it is null only an error is logged and the field stays null.
    public void onResume() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial = GetSocial.getInstance();
                if (getSocial != null) {
                    getSocial.onResume(activity);
                } else {
                    Log.e("UnityBridge failed to initialized GetSocial. Errors ahead.");
                }
            }
        });
    }

    // Reports the SDK's own initialization state, which can differ from the isInitialized field
    // that only records whether init was already requested.
    public boolean isInitialized() {
        return getSocial.isInitialized();
    }

    public String getVersion() {
        return GetSocial.VERSION;
    }

    public String getApiVersion() {
        return GetSocial.API_VERSION;
    }

    // getCurrentUser() is called separately for the check and the value; a user whose guid is null
    // yields EMPTY just like a missing user.
    public String getUserGuid() {
        return isCurrentUserInitialized() && getSocial.getCurrentUser().getGuid() != null
                ? getSocial.getCurrentUser().getGuid()
                : EMPTY;
    }

    public boolean isUserAnonymous() {
        return isCurrentUserInitialized() && getSocial.getCurrentUser().isAnonymous();
    }

    // With no current user this returns EMPTY; with a user it returns whatever
    // getUserIdForProvider gives, with no null check on that value.
    public String getUserIdForProvider(String providerId) {
        return isCurrentUserInitialized()
                ? getSocial.getCurrentUser().getUserIdForProvider(providerId)
                : EMPTY;
    }

    public boolean userHasIdentityForProvider(String providerId) {
        return isCurrentUserInitialized() && getSocial.getCurrentUser().hasIdentityForProvider(providerId);
    }

    // Returns the provider ids, which are the keys of the user's identities map, in that key set's
    // iteration order; with no user the array is empty rather than null.
    public String[] getUserIdentities() {
        if (isCurrentUserInitialized()) {
            Set<String> set = getSocial.getCurrentUser().getAllIdentities().keySet();
            return set.toArray(new String[set.size()]);
        }
        return new String[0];
    }

    // The user check runs synchronously on the calling thread, so a missing user fails the
    // callback before this method returns; otherwise the SDK result is forwarded through a
    // wrapping callback later.
    public void setUserAvatarUrl(final String url, final OperationVoidCallback callback) {
        if (!isCurrentUserInitialized()) {
            callback.onFailure(new Exception("Current user is null, did you initialize the SDK?"));
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.getCurrentUser().setAvatarUrl(url, new OperationVoidCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    public String getUserAvatarUrl() {
        return isCurrentUserInitialized() && getSocial.getCurrentUser().getAvatarUrl() != null
                ? getSocial.getCurrentUser().getAvatarUrl()
                : EMPTY;
    }

    // Same pattern as setUserAvatarUrl: an immediate failure when there is no user, otherwise the
    // SDK result is forwarded to the Unity callback.
    public void setUserDisplayName(final String displayName, final OperationVoidCallback callback) {
        if (!isCurrentUserInitialized()) {
            callback.onFailure(new Exception("Current user is null, did you initialize the SDK?"));
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.getCurrentUser().setDisplayName(displayName, new OperationVoidCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    public String getUserDisplayName() {
        return isCurrentUserInitialized() && getSocial.getCurrentUser().getDisplayName() != null
                ? getSocial.getCurrentUser().getDisplayName()
                : EMPTY;
    }

    // After the synchronous user check, the Unity callback is passed straight to the SDK rather
    // than wrapped.
    public void removeUserIdentity(final String providerId, final OperationVoidCallback callback) {
        if (!isCurrentUserInitialized()) {
            callback.onFailure(new Exception("Current user is null, did you initialize the SDK?"));
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.getCurrentUser().removeUserIdentity(providerId, callback);
            }
        });
    }

    // The identity JSON is parsed inside the Runnable, not on the calling thread. Results reach
    // Unity as the int value of AddIdentityResult, and a conflict sends both users serialized to
    // strings.
    public void addUserIdentity(final String identityInfoJson, final AddUserIdentityObserverProxy callback) {
        if (!isCurrentUserInitialized()) {
            callback.onError(new Exception("Current user is null, did you initialize the SDK?"));
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UserIdentity identity = UserIdentity.createFromJsonString(identityInfoJson);
                getSocial.getCurrentUser().addUserIdentity(identity, new AddUserIdentityObserver() {

                    @Override
                    public void onComplete(AddIdentityResult result) {
                        callback.onComplete(result.getIntValue());
                    }

                    @Override
                    public void onConflict(User currentUser, User anotherUser, final UserIdentityResolver resolver) {
                        String jsonObjectCurrentUser = currentUser.serialize();
                        String jsonObjectAnotherUser = anotherUser.serialize();
                        // The resolver proxy lets Unity answer with a plain int, which fromInt
                        // maps back to a conflict resolution strategy before the SDK's resolver is
                        // called.
                        AddUserIdentityObserverProxy.UserIdentityResolverProxy userIdentityResolverProxy = new AddUserIdentityObserverProxy.UserIdentityResolverProxy() {

                            @Override
                            public void resolve(int strategy) {
                                resolver.resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.fromInt(strategy));
                            }
                        };
                        callback.onConflict(jsonObjectCurrentUser, jsonObjectAnotherUser, userIdentityResolverProxy);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onError(exception);
                    }
                });
            }
        });
    }

    // Fails immediately when there is no current user; otherwise the SDK reset reports to the same
    // callback.
    public void resetUser(final OperationVoidCallback callback) {
        if (!isCurrentUserInitialized()) {
            callback.onFailure(new Exception("Current user is null, did you initialize the SDK?"));
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.getCurrentUser().reset(callback);
            }
        });
    }

    public void setLanguage(final String languageCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.setLanguage(languageCode);
            }
        });
    }

    // Calls getLanguage() twice and substitutes "en" when the SDK reports no language.
    public String getLanguage() {
        return getSocial.getLanguage() == null
                ? "en"
                : getSocial.getLanguage();
    }

    // The saveViewState flag goes to the SDK unchanged; restoreView is the matching call.
    public void closeView(final boolean saveViewState) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.closeView(saveViewState);
            }
        });
    }

    public void restoreView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.restoreView();
            }
        });
    }

    public Configuration getConfiguration() {
        return GetSocial.getConfiguration();
    }

    // The Unity plugin is wrapped in InvitePluginAdapter so the SDK can use it under providerId
    // like any other invite plugin.
    public void registerInvitePlugin(final String providerId, final UnityInvitePlugin unityInvitePlugin) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.registerPlugin(providerId, new InvitePluginAdapter(unityInvitePlugin));
            }
        });
    }

    // Unlike the setters, the user check runs inside the Runnable, so even a missing user is
    // reported later, as the string "Current user is null"; SDK errors are reduced to their
    // message for the Unity proxy.
    public void getFollowing(final int offset, final int limit, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isCurrentUserInitialized()) {
                    getSocial.getCurrentUser().getFollowing(offset, limit, new OperationCallback<List<User>>() {
                        @Override
                        public void onSuccess(List<User> userList) {
                            JsonArray jsonArray = getJsonUserList(userList, callback);
                            String result = jsonArray.toString();
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e.getMessage());
                        }
                    });
                } else {
                    callback.onFailure("Current user is null");
                }
            }
        });
    }

    // Same flow as getFollowing, with the follower list in place of the following list.
    public void getFollowers(final int offset, final int limit, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isCurrentUserInitialized()) {
                    getSocial.getCurrentUser().getFollowers(offset, limit, new OperationCallback<List<User>>() {
                        @Override
                        public void onSuccess(List<User> userList) {
                            JsonArray jsonArray = getJsonUserList(userList, callback);
                            String result = jsonArray.toString();
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e.getMessage());
                        }
                    });
                } else {
                    callback.onFailure("Current user is null");
                }
            }
        });

    }

    // Each user is serialized and then parsed back, so the array holds JSON objects rather than
    // quoted strings.
    private static JsonArray getJsonUserList(List<User> userList, OperationStringCallbackProxy callback) {
        JsonArray jsonArray = new JsonArray();
        for (User user : userList) {
            try {
                jsonArray.add(GsonHelper.parseToJsonObject(user.serialize()));
            } catch (ParsingException exception) {
                callback.onFailure("Failed to get following users");
            }
        }
        return jsonArray;
    }

    // Unlike followUserOnProvider, no current-user check is made here; the guid and callback go
    // straight to UnityHelper.
    public void followUserByGuid(final String guid, final OperationVoidCallback callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UnityHelper.followUserByGuid(guid, callback);
            }
        });
    }

    public void unfollowUserByGuid(final String guid, final OperationVoidCallback callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                UnityHelper.unfollowUserByGuid(guid, callback);
            }
        });
    }

    // The user check runs inside the Runnable, so a missing user fails the callback later with an
    // Exception instead of before returning.
    public void followUserOnProvider(final String providerId, final String userId, final OperationVoidCallback callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isCurrentUserInitialized()) {
                    getSocial.getCurrentUser().followUser(providerId, userId, callback);
                } else {
                    callback.onFailure(new Exception("Failed to follow user, current user is null"));
                }
            }
        });
    }

    public void unfollowUserOnProvider(final String providerId, final String userId, final OperationVoidCallback callback) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isCurrentUserInitialized()) {
                    getSocial.getCurrentUser().unfollowUser(providerId, userId, callback);
                } else {
                    callback.onFailure(new Exception("Failed to follow user, current user is null"));
                }
            }
        });
    }

    //Called by Unity
    public void postActivity(final String text, final byte[] byteArrayImage, final String buttonCaption, final String buttonAction, final String customPayload, final OperationStringCallbackProxy callback) {
        // The image stays a raw byte array; the SDK's success message is forwarded as the new
        // activity id, and failures as their message string.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.postActivity(text, byteArrayImage, buttonCaption, buttonAction, customPayload, new GetSocial.OperationObserver() {

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }

                    @Override
                    public void onSuccess(String activityId) {
                        callback.onSuccess(activityId);
                    }
                });
            }
        });
    }

    // Called by Unity
    public void inviteFriendsUsingProvider(final String provider, final String subject, final String text, final byte[] imageData, final String jsonReferralData) {
        // The image bytes are decoded to a Bitmap, and null bytes give a null bitmap. The referral
        // JSON becomes a map; if parsing throws ParsingException, a warning is logged and the
        // invite is still sent with null referral data.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Map referralData = null;
                Bitmap bitmap = imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                try {
                    if (jsonReferralData != null) {
                        referralData = Utilities.jsonObjectToMap(GsonHelper.parse(jsonReferralData).getAsJsonObject());
                    }
                } catch (final ParsingException e) {
                    Log.w("Ignoring specified referral data, reason: internal error");
                }
                getSocial.inviteFriendsUsingProvider(provider, subject, text, bitmap, referralData);
            }
        });
    }

    //Called by Unity
    public void getLastSave(final OperationStringCallbackProxy callback) {
        // The saved state string from the SDK is forwarded unchanged to the Unity callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.getLastSave(new GetSocial.OperationObserver() {

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }

                    @Override
                    public void onSuccess(String savedState) {
                        callback.onSuccess(savedState);
                    }
                });
            }
        });
    }

    //Called by Unity
    public void save(final String state) {
        // Only queues the save; it reports no result.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getSocial.save(state);
            }
        });
    }

    // Reads the build constant directly, with no dependency on initialization.
    public String getEnvironment() {
        return GetSocialBuildConfig.ENVIRONMENT;
    }

    // A null current user is treated as not initialized. Every caller relies on this check to
    // avoid dereferencing a missing user, and it assumes the stored GetSocial instance is not
    // null.
    private boolean isCurrentUserInitialized() {
        return getSocial.getCurrentUser() != null;
    }

    // Runs synchronously on the calling thread and returns the SDK's array as is.
    public String[] getSupportedInviteProviders() {
        return getSocial.getSupportedInviteProviders();
    }

    // The serialized view string is parsed and shown by ViewBuilder in one step, and the observer
    // receives its actions.
    public void showSerializedView(final String serializedView, final ViewBuilder.ViewBuilderActionObserver observer) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewBuilder.deserializeAndShow(serializedView, observer);
            }
        });
    }

    // Failures are logged before being forwarded; on success the new rank is passed on as the
    // boxed Integer the SDK supplies.
    public void submitLeaderboardScore(final String leaderboardId, final int score, final SubmitLeaderboardScoreListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocial.submitLeaderboardScore(leaderboardId, score, new GetSocial.OnOperationResultListener<Integer>() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(e.getMessage());
                        listener.onFailure(e);
                    }

                    @Override
                    public void onSuccess(Integer newRank) {
                        listener.onSuccess(newRank);
                    }
                });
            }
        });
    }

    // RawData already returns JSON text, so both outcomes pass through unchanged; the other
    // leaderboard methods follow the same pattern.
    public void getLeaderboards(final int offset, final int limit, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboards(offset, limit, new OnRawDataListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }

                    @Override
                    public void onSuccess(String jsonData) {
                        callback.onSuccess(jsonData);
                    }
                });
            }
        });
    }

    // The ids are copied into a HashSet, so duplicates collapse and order is lost: ["a","a","b"]
    // becomes {"a","b"}.
    public void getLeaderboards(final List<String> leaderboardIds, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboards(new HashSet<String>(leaderboardIds), new OnRawDataListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }

                    @Override
                    public void onSuccess(String jsonData) {
                        callback.onSuccess(jsonData);
                    }
                });
            }
        });
    }

    public void getLeaderboard(final String leaderboardId, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboard(leaderboardId, new OnRawDataListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }

                    @Override
                    public void onSuccess(String jsonData) {
                        callback.onSuccess(jsonData);
                    }
                });
            }
        });
    }

    // scoreType is passed through as the int Unity sent, without any mapping on this side.
    public void getLeaderboardScores(final String leaderboardId, final int offset, final int limit, final int scoreType, final OperationStringCallbackProxy callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RawData.getLeaderboardScores(leaderboardId, offset, limit, scoreType, new OnRawDataListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }

                    @Override
                    public void onSuccess(String jsonData) {
                        callback.onSuccess(jsonData);
                    }
                });
            }
        });
    }


    // Lets a Unity-side invite provider act as an SDK InvitePlugin: the SDK calls inviteFriends,
    // and the adapter forwards it with the image turned into text that Unity can receive.
    class InvitePluginAdapter extends InvitePlugin {

        private UnityInvitePlugin unityInvitePlugin;

        public InvitePluginAdapter(UnityInvitePlugin unityInvitePlugin) {
            this.unityInvitePlugin = unityInvitePlugin;
        }

        /**
         * A bitmap is encoded as base64 PNG at quality 100, and a missing bitmap becomes EMPTY.
         * The SDK's observer is handed to the Unity plugin unchanged, so the plugin reports the
         * outcome itself.
         */
        @Override
        public void inviteFriends(final Context context, final String subject, final String text, final String inviteUrl, final Bitmap bitmap, final InviteFriendsObserver inviteFriendsObserver) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String base64Image = bitmap != null
                            ? Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100)
                            : EMPTY;
                    unityInvitePlugin.inviteFriends(context, subject, text, inviteUrl, base64Image, inviteFriendsObserver);
                }
            });
        }

        /**
         * Both the inherited enabled flag and the Unity plugin must agree; because of
         * short-circuit evaluation, the plugin is not asked when the adapter is disabled.
         */
        @Override
        public boolean isAvailableForDevice(Context context) {
            return isEnabled() && unityInvitePlugin.isAvailableForDevice(context);
        }
    }

}
