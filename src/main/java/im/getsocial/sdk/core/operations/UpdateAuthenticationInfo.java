/*
 * Adds, updates or removes one authentication provider on the session user by sending a request to
 * "sessions/<userGuid>/providers/<provider>", then reconciles the response with the local session.
 * When the response names a different user than the session one, the conflict goes to an optional
 * AddUserIdentityObserver, whose choice either keeps the current user or switches to the remote
 * one through updateUser. Switching caches the new user, replaces it in Session, clears the push
 * token, drops the WAMP connection and runs AuthenticateWAMP before observers hear of success or
 * failure. addIdentityResult, errorCode and errorMessage are set before observers are called, so
 * observers can read them through the getters.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.util.Map;

public class UpdateAuthenticationInfo extends Operation {

    private String provider;
    /**
     * Identity details; null marks a removal request and makes execute send DELETE.
     */
    private Map<String, String> info;
    private int errorCode;
    private String errorMessage;
    private AddUserIdentityObserver addUserIdentityObserver;
    /**
     * Set on every path that reports success, recording whether the identity was added or which
     * side of a conflict won.
     */
    private AddUserIdentityObserver.AddIdentityResult addIdentityResult;

    public UpdateAuthenticationInfo(final UserIdentity userIdentity) {

        super();
        // The provider is kept as given here, while the removal constructor lowercases it.
        provider = userIdentity.getProvider();
        info = userIdentity.getInfo();
    }

    public UpdateAuthenticationInfo(final String providerToDelete) {

        super();
        // Lowercased so that, e.g., "Email" and "email" give the same path; info stays null, so
        // execute sends DELETE.
        provider = providerToDelete.toLowerCase();
        info = null;
    }

    /**
     * Stores the message and code in the fields first, so observers reading getErrorMessage and
     * getErrorCode see this failure.
     */
    private void callObserversOnFailure(String errorMessage, int errorCode) {

        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        callObserversOnFailure();
    }

    /**
     * Copies each info entry as a string property; null info yields {}, which execute never sends
     * because that case uses DELETE.
     */
    private JsonObject getJSONFromInfo() {

        JsonObject json = new JsonObject();
        if (info != null) {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    /**
     * Compares data.user.data.guid in the response with the session user's GUID; null json, no
     * "data", missing fields or wrong types all yield false, so an unreadable response counts as
     * the same user.
     */
    private boolean isUserChanged(JsonObject json) {

        boolean userChanged = false;
        if (json != null && json.has("data")) {
            try {
                final String currentUserGUID = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
                final JsonObject data = json.getAsJsonObject("data");
                final JsonObject user = data.getAsJsonObject("user");
                final JsonObject userData = user.getAsJsonObject("data");
                final String userGUID = userData.get("guid").getAsString();
                if (!userGUID.equals(currentUserGUID)) {
                    userChanged = true;
                }
            } catch (ClassCastException | NullPointerException e) {
                Log.w("Failed to parse response: " + json);
            }
        }
        return userChanged;
    }

    private void updateUser(final JsonObject json) {

        try {
            final JsonObject data = json.getAsJsonObject("data");
            final JsonObject user = data.getAsJsonObject("user");
            final JsonObject userData = user.getAsJsonObject("data");
            final String userGUID = userData.get("guid").getAsString();
            InternalUser userResource;

            // Update Cache and Session
            json.addProperty("uri", "users/" + userGUID + "/for_session");
            // The response, with the added uri, is cached under GetSocial.API plus
            // "users/<guid>/for_session", e.g. guid "u1" gives GetSocial.API +
            // "users/u1/for_session".
            final Cache cache = Cache.getInstance();
            cache.cache(GetSocial.API + json.get("uri").getAsString(), null, json.toString().getBytes());

            // The resource is built from the same json, so it also carries the added uri.
            userResource = new ResourceFactory<>(InternalUser.class, json).get(0);

            // This check runs before Session.put below, so it still compares against the old
            // session user.
            if (isUserChanged(json)) {
                // The session entry stores the SHA-1 of the response's salt followed by its
                // password.
                final String id = userData.get("salt").getAsString() + userData.get("password").getAsString();
                Session.getInstance().put(Session.Entity.Type.USER, userGUID, Utilities.sha1(id), userResource);

                // The push token is cleared and the WAMP connection dropped before
                // AuthenticateWAMP runs, with the new user already in the session.
                Session.getInstance().setPushNotificationsToken(null);
                GSWAMPClient.getInstance().disconnect();

                AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
                authenticateWAMP.setObserver(new OperationObserver(false) {

                    @Override
                    protected void onFailure(final OperationBase operation) {

                        // The outcome of this operation waits for AuthenticateWAMP; its failure
                        // reports code -1 with the current errorMessage field.
                        callObserversOnFailure(errorMessage, -1);
                    }

                    @Override
                    protected void onSuccess(final OperationBase operation) {

                        callObserversOnSuccess();
                    }
                });
                OperationHandler.getInstance().execute(authenticateWAMP);
            } else {
                callObserversOnSuccess();
            }
        } catch (ParsingException e) {
            callObserversOnFailure(errorMessage, -1);
        }
    }

    public void execute() {

        // Without a user in session nothing is sent, and observers get failure with the error
        // fields unchanged (errorCode 0 and errorMessage null unless set earlier).
        if (session.isUserInSession()) {
            // E.g. user GUID "u1" and provider "email" give "sessions/u1/providers/email".
            final GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + provider);
            communication.setWAMPRequest(true);

            JsonObject inputJson = getJSONFromInfo();
            JsonObject parametersObject = new JsonObject();

            if (info == null) {
                communication.setOperation(GetSocialCommunication.Operation.DELETE);
                // A removal sends {"info": null, "entity": "user"}.
                parametersObject.add("info", JsonNull.INSTANCE);
            } else {
                communication.setOperation(GetSocialCommunication.Operation.UPDATE);

                // The current session user supplies the avatar, display name and GUID for any key
                // the caller left out.
                final InternalUser user = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

                if (inputJson.get("avatar") == null) {
                    inputJson.addProperty("avatar", user.getAvatarUrl());
                    // The false flags mark values filled in from the session user rather than
                    // given; e.g. info {"token":"abc"} yields
                    // {"update_avatar":false,"update_display_name":false,"info":{"token":"abc","avatar":<avatar>,"display_name":<name>,"user_id":<guid>},"entity":"user"}.
                    parametersObject.addProperty("update_avatar", false);
                }
                if (inputJson.get("display_name") == null) {
                    inputJson.addProperty("display_name", user.getDisplayName());
                    parametersObject.addProperty("update_display_name", false);
                }
                // user_id is filled in without a flag.
                if (inputJson.get("user_id") == null) {
                    inputJson.addProperty("user_id", user.getGuid());
                }

                parametersObject.add("info", inputJson);
            }

            parametersObject.addProperty("entity", "user");
            communication.setRequestBody(parametersObject.toString());

            communication.setObserver(new CommunicationObserver(false) {

                @Override
                protected void onComplete(final Communication communication) {
                    int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                    // 204 also counts as success; the same-user branch below handles its empty
                    // body.
                    if (responseCode == 200 || responseCode == 201 || responseCode == 204) { // OK

                        try {
                            final JsonObject json = communication.getResponseBodyAsJSONObject();

                            if (isUserChanged(json)) {
                                // With an observer, the outcome waits until resolve is called;
                                // before that, observers of this operation hear nothing.
                                if (addUserIdentityObserver != null) {
                                    final InternalUser resolvedUser = new ResourceFactory<>(InternalUser.class, json).get(0);
                                    final InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

                                    final User currentUserClient = new User(currentUser);
                                    final User resolvedUserClient = new User(resolvedUser);

                                    addUserIdentityObserver.onConflict(currentUserClient, resolvedUserClient, new AddUserIdentityObserver.UserIdentityResolver() {

                                        @Override
                                        public void resolve(final AddUserIdentityObserver.AddIdentityConflictResolutionStrategy strategy) {

                                            // Any strategy other than REMOTE keeps the current
                                            // user and reports success without touching the cache
                                            // or the session.
                                            if (strategy == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE) {
                                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                                                updateUser(json);
                                            } else {
                                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT;
                                                callObserversOnSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    // With no observer, the remote user always wins.
                                    addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                                    UpdateAuthenticationInfo.this.updateUser(json);
                                }
                            } else {
                                // For the same user, updateUser still refreshes the cache and the
                                // session user from the response. A 204 carries no user, so there
                                // is nothing to refresh and the request simply succeeded.
                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
                                if (responseCode == 204) {
                                    callObserversOnSuccess();
                                } else {
                                    updateUser(json);
                                }
                            }
                        } catch (ParsingException | ClassCastException | NullPointerException e) {
                            e.printStackTrace();
                            UpdateAuthenticationInfo.this.callObserversOnFailure(e.getMessage(), -1);
                        }
                    } else {
                        // Non-success codes pass on the server's error message and code as held by
                        // the communication.
                        callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
                    }
                }

                @Override
                protected void onFailure(final Communication communication) {
                    // Transport failures take the same route, using whatever error the
                    // communication holds.
                    UpdateAuthenticationInfo.this.callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(), ((GetSocialCommunication) communication).getErrorCode());
                }
            });

            runOnMain(communication);
        } else {
            callObserversOnFailure();
        }
    }

    @Override
    public OperationObserver getObserver() {

        // Only delegates to the base class.
        return super.getObserver();
    }

    public int getErrorCode() {

        return errorCode;
    }

    public String getErrorMessage() {

        return errorMessage;
    }

    public void setAddUserIdentityObserver(final AddUserIdentityObserver addUserIdentityObserver) {

        this.addUserIdentityObserver = addUserIdentityObserver;
    }

    public AddUserIdentityObserver getAddUserIdentityObserver() {

        return addUserIdentityObserver;
    }

    public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult() {

        return addIdentityResult;
    }
}
