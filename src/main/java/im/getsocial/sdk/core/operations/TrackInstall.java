/*
 * Reports an app install with its referrer to the "trackinstalls" endpoint once an app session
 * exists, then turns the token in a successful response into a ReferralDataUrlUpdate operation run
 * through OperationHandler. While there is no app session, and when the request fails or returns
 * anything but 200 or 201, the operation calls queue() instead of finishing. serialize and
 * deserialize both use the single "referrer" key, so the referrer string is the only state carried
 * between them.
 */
package im.getsocial.sdk.core.operations;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

public class TrackInstall extends QueueableOperation {
    public String referrer;

    @Override
    public void deserialize(String serialized) throws ParsingException {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);
        referrer = jsonObject.get("referrer").getAsString();
    }

    @Override
    public void execute() {

        // The app GUID read below comes from the session, so the request is not built until the
        // app is in session.
        Session session = Session.getInstance();
        if (!session.isAppInSession()) {
            queue();
            return;
        }

        final GetSocialCommunication communication = new GetSocialCommunication("trackinstalls");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        Context context = GetSocial.getInstance().getApplicationContext();
        JsonObject requestBody = new JsonObject();

        requestBody.addProperty("guid_game", session.get(Session.Entity.Type.APP).getGuid());
        requestBody.addProperty("referrer", referrer);
        // Device and system details are merged into the same body, next to guid_game and referrer.
        SystemInfo.mergeIntoJSONObject(context, requestBody);

        communication.setRequestBody(requestBody.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                try {
                    int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                    // Only 200 and 201 count as success; any other code, such as 400 or 500, sends
                    // the operation back through queue().
                    if (responseCode == 200 || responseCode == 201) {// OK or CREATED
                        JsonObject responseObject = communication.getResponseBodyAsJSONObject();
                        // The token sits at data.token in the response body; an empty token starts
                        // no follow-up operation.
                        String referralDataUrl = responseObject.getAsJsonObject("data").get("token").getAsString();
                        if (!TextUtils.isEmpty(referralDataUrl)) {
                            ReferralDataUrlUpdate referralDataUrlUpdate = new ReferralDataUrlUpdate();
                            referralDataUrlUpdate.token = referralDataUrl;
                            OperationHandler.getInstance().execute(referralDataUrlUpdate);
                        }
                    } else {
                        queue();
                    }
                } catch (ParsingException | NullPointerException | ClassCastException e) {
                    Log.e(e, e.getMessage());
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
        result.addProperty("referrer", referrer);
        return result.toString();
    }

    @Override
    public int getOperationType() {

        return TRACK_INSTALL;
    }

}
