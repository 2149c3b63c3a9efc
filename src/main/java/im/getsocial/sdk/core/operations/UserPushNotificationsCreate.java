/*
 * Registers the device's push token together with the user's language by sending a CREATE to
 * "users/pushnotifications", and calls observers on success. It waits for both an app and a user
 * session; until then, and after a transport failure or a status other than 200 or 201, it calls
 * queue(). serialize and deserialize share the "token" and "language" keys, so both values survive
 * being stored as a string.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

public class UserPushNotificationsCreate extends QueueableOperation {

    private static final String TOKEN = "token";
    private static final String LANGUAGE = "language";

    /**
     * Empty defaults mean serialize writes "" rather than JSON null when a field was never set.
     */
    public String token = "";
    public String language = "";

    public UserPushNotificationsCreate() {
        super();
    }

    @Override
    public void deserialize(String serialized) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);
        token = jsonObject.get(TOKEN).getAsString();
        language = jsonObject.get(LANGUAGE).getAsString();
    }

    @Override
    public void execute() {

        Session session = Session.getInstance();
        if (!session.isAppInSession() || !session.isUserInSession()) {
            queue();
            return;
        }

        final GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty(TOKEN, token);
        // The language is read again at send time, so a value restored by deserialize is replaced
        // with the current user language, and a later serialize stores that new value.
        language = Localisation.getUserLanguageCode();
        requestBody.addProperty(LANGUAGE, language);

        communication.setRequestBody(requestBody.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {

                // Success here is judged by getResponseCode of the communication itself, where the
                // tracking operations use getApiResponseCode.
                if ((communication.getResponseCode() == 200) || (communication.getResponseCode() == 201)) {
                    callObserversOnSuccess();
                } else {
                    queue();
                }
            }

            @Override
            protected void onFailure(final Communication communication) {

                queue();
            }
        });
        // The communication is run directly here, not handed to runOnMain as in the other
        // operations.
        communication.run();
    }

    @Override
    public String serialize() {
        JsonObject result = new JsonObject();
        result.addProperty(TOKEN, token);
        result.addProperty(LANGUAGE, language);
        return result.toString();
    }

    @Override
    public int getOperationType() {
        return PUSH_NOTIFICATIONS;
    }
}
