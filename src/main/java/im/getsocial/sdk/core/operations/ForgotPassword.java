/*
 * Requests a password reset for email as a WAMP CREATE on "resetpassword". Success is reported
 * only when the response body's responseCode is 201.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class ForgotPassword extends Operation {
	/**
	 * Must be set before execute. It goes into the request body unchanged.
	 */
	public String email;

	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("resetpassword");
		communication.setWAMPRequest(true);

		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		communication.setRequestBody(body.toString());

		communication.setObserver(new CommunicationObserver(false) {
			protected void onComplete(Communication communication) {
				try {
					// The status is read from the JSON body, not the transport code. Any other
					// value, even 200, counts as failure.
					if (communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt() == 201) {
						ForgotPassword.this.callObserversOnSuccess();
					} else {
						ForgotPassword.this.callObserversOnFailure();
					}
				} catch (ParsingException e) {
					e.printStackTrace();
					ForgotPassword.this.callObserversOnFailure();
				}
			}

			protected void onFailure(Communication communication) {
				ForgotPassword.this.callObserversOnFailure();
			}
		});
		// Results arrive through the anonymous observer above; execute itself returns nothing.
		runOnMain(communication);
	}
}
