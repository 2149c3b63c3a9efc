/*
 * Fetches one activity by guid over WAMP with cache preference off. It stores the first parsed
 * Activity in activity, then notifies success.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetActivity extends Operation {
	/**
	 * Stays null until a successful response is parsed.
	 */
	public Activity activity;
	public String guid;

	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("activities/" + guid);
		communication.setWAMPRequest(true);
		// Cache preference is off so the activity is asked for fresh each time.
		communication.setPreferCache(false);
		communication.setObserver(new CommunicationObserver(false) {
			protected void onComplete(Communication communication) {
				try {
					// Only element 0 of the parsed list is kept; a parse error turns into a
					// failure callback.
					GetActivity.this.activity = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject()).get(0);
					GetActivity.this.callObserversOnSuccess();
				} catch (ParsingException e) {
					Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
					GetActivity.this.callObserversOnFailure();
				}
			}

			protected void onFailure(Communication communication) {
				GetActivity.this.callObserversOnFailure();
			}
		});
		runOnMain(communication);
	}
}
