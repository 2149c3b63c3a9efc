/*
 * Reports invites received from one provider by sending the stored invite IDs as an UPDATE to
 * "trackinvites/<provider>". It needs a user in session; until then, and after a transport failure
 * or a status other than 200 or 201, it calls queue(). serialize and deserialize use the
 * "provider" and "invite_ids" keys, so both fields survive being stored as a string.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesReceived extends QueueableOperation {
    public String provider;
    public JsonArray inviteIds;

    public TrackInvitesReceived() {
        super();
    }

    @Override
    public void deserialize(String serialized) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);
        provider = jsonObject.get("provider").getAsString();
        inviteIds = jsonObject.getAsJsonArray("invite_ids");
    }

    @Override
    public void execute() {
        // The provider is only part of the path, e.g. provider "email" gives "trackinvites/email";
        // it is not repeated in the body.
        final GetSocialCommunication communication = new GetSocialCommunication("trackinvites/" + provider);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);

        Session session = Session.getInstance();
        // Unlike TrackInstall, this waits for a user session rather than an app session.
        if (!session.isUserInSession()) {
            queue();
            return;
        }

        JsonObject jsonObject = new JsonObject();

        // The array is added as it is, so the body is {"invite_ids": [...]} with no other fields.
        jsonObject.add("invite_ids", inviteIds);

        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                // Success calls no observers; only the failure paths have an effect, by queueing
                // again.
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
        result.add("invite_ids", inviteIds);

        return result.toString();
    }

    @Override
    public int getOperationType() {
        return TRACK_INVITES_RECEIVED;
    }
}
