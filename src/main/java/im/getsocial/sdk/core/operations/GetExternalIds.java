/*
 * Fetches the map from auth provider name to external id for a user in the current app. When
 * getSocialUserId is null, it uses the session's user, or fails at once if no user is in session.
 * The session lock covers only reading the session and dispatching the request, and the finally
 * block releases it on every path, including the early return. The results are read inside the
 * response callback and stored in externalIds.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;

public class GetExternalIds extends Operation
{
    /**
     * Optional input; the session user's guid is written back here when it is null.
     */
    public String getSocialUserId;
    public Map<String, String> externalIds;

    @Override
    public void execute()
    {
        session.lock("GetExternalIds");
        try
        {
            if(getSocialUserId == null)
            {
                if(!session.isUserInSession())
                {
                    // The failure callback runs while the session lock is still held.
                    callObserversOnFailure();
                    return;
                }
                // Writing back into the field means a later execute reuses this user even if the
                // session changes.
                getSocialUserId = session.get(Session.Entity.Type.USER).getGuid();
            }

            GetSocialCommunication communication = new GetSocialCommunication("users/" + getSocialUserId +
                                                                                      "/games/" +
                                                                                      session.get(Session.Entity.Type.APP)
                                                                                              .getGuid() +
                                                                                      "/authproviders");

            communication.setWAMPRequest(true);

            communication.setObserver(new CommunicationObserver(false)
            {
                @Override
                protected void onComplete(Communication communication)
                {
                    try
                    {
                        // A fresh map is filled and only then assigned, so externalIds is replaced
                        // only after every entry has been read.
                        Map<String, String> externalIds = new HashMap<>();

                        JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                        for (Map.Entry<String, JsonElement> idEntity : data.entrySet())
                        {
                            // Example: {"data":{"facebook":"123"}} gives {"facebook":"123"}; each
                            // value must read as a string.
                            externalIds.put(idEntity.getKey(), idEntity.getValue().getAsString());
                        }

                        GetExternalIds.this.externalIds = externalIds;
                        GetExternalIds.this.callObserversOnSuccess();
                    }
                    catch (ParsingException e)
                    {
                        GetExternalIds.this.callObserversOnFailure();
                    }
                }

                @Override
                protected void onFailure(Communication communication)
                {
                    GetExternalIds.this.callObserversOnFailure();
                }
            });

            runOnMain(communication);
        }
        finally
        {
            session.unlock("GetExternalIds");
        }
    }
}
