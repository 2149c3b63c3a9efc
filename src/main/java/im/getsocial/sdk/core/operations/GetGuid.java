/*
 * Looks up the user guid linked to an external id under one auth provider, preferring the cache.
 * "Not found" is treated as success with a null guid.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class GetGuid extends Operation {
    public String guid;
    /**
     * id and provider must be set before execute. Both are placed in the path without encoding.
     */
    public String id;
    public String provider;

    public void execute() {
        // Example: provider "facebook" and id "42" give "users/authprovider/facebook/42".
        GetSocialCommunication communication = new GetSocialCommunication("users/authprovider" + "/" + this.provider + "/" + id);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setPreferCache(true);
        communication.setObserver(new CommunicationObserver(false) {
            protected void onComplete(Communication communication) {
                try {
                    JsonObject response = communication.getResponseBodyAsJSONObject();
                    int responseCode = response.get("responseCode").getAsInt();
                    // The status comes from the body's responseCode. 200 reads data.guid_user, 404
                    // succeeds with guid null, and anything else fails.
                    if (responseCode == 200) {
                        GetGuid.this.guid = response.getAsJsonObject("data").get("guid_user").getAsString();
                        GetGuid.this.callObserversOnSuccess();
                    } else if (responseCode == 404) {
                        GetGuid.this.guid = null;
                        GetGuid.this.callObserversOnSuccess();
                    } else {
                        GetGuid.this.callObserversOnFailure();
                    }
                } catch (ParsingException e) {
                    GetGuid.this.callObserversOnFailure();
                }
            }

            protected void onFailure(Communication communication) {
                GetGuid.this.callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}
