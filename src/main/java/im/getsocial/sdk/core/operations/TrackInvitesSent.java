/*
 * Reports an invite sent through one provider by sending a CREATE to "trackinvites/<provider>"
 * with the invite ID and the invited users' provider IDs. Unlike TrackInstall and
 * TrackInvitesReceived, it sends without checking the session. A transport failure or a status
 * other than 200 or 201 leads to queue(). serialize and deserialize use matching "provider",
 * "invite_id" and "invite_user_provider_ids" keys, so all three fields survive storage as a
 * string.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesSent extends QueueableOperation {
    public String inviteId;
    public String provider;
    public JsonArray inviteUserProviderIds;

    /**
     * One shared key so the request body, serialize and deserialize all name the ID list the same
     * way.
     */
    private static final String INVITE_USER_PROVIDER_IDS = "invite_user_provider_ids";

    public TrackInvitesSent() {
        super();
    }

    @Override
    public void deserialize(String serialized) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);
        provider = jsonObject.get("provider").getAsString();
        inviteId = jsonObject.get("invite_id").getAsString();
        inviteUserProviderIds = jsonObject.getAsJsonArray(INVITE_USER_PROVIDER_IDS);
    }

    @Override
    public void execute() {
        // Same path as TrackInvitesReceived; CREATE rather than UPDATE is what tells the two
        // requests apart.
        final GetSocialCommunication communication = new GetSocialCommunication("trackinvites/" + provider);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonObject jsonObject = new JsonObject();

        // The provider stays in the path only; the body holds just invite_id and the ID array.
        jsonObject.addProperty("invite_id", inviteId);
        jsonObject.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);

        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                // A success code other than 200 or 201, such as 204, also counts as failure and
                // queues the operation.
                if (!(responseCode == 200 || responseCode == 201)) {
                    queue();
                }
            }

            @Override
            protected void onFailure(final Communication communication) {
                queue();
            }
        });

        runOnMain(communication);
    }

    @Override
    public String serialize() {
        JsonObject result = new JsonObject();

        result.addProperty("provider", provider);
        result.addProperty("invite_id", inviteId);
        result.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);

        return result.toString();
    }

    @Override
    public int getOperationType() {
        return TRACK_INVITES_SENT;
    }
}
