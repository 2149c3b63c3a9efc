/*
 * Reads a page of notifications over WAMP READ without the read cache. It asks for either the
 * first count entries or count entries after or before an anchor, and stores the parsed result in
 * notifications on success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.Log;

public class GetNotifications extends Operation {
	private String anchorID;
	private int count;
	private boolean newer;
	public ResourceFactory<Notification> notifications;

	/**
	 * A null anchorID requests the first page. Otherwise newer chooses after or before the anchor,
	 * and count is the page size in both cases.
	 */
	public GetNotifications(String anchorID, boolean newer, int count) {
		this.anchorID = anchorID;
		this.newer = newer;
		this.count = count;
	}

	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("notifications");
		communication.setWAMPRequest(true);
		communication.setOperation(GetSocialCommunication.Operation.READ);
		// Cache reads are off so each request returns the server's current notifications.
		communication.setUseCacheRead(false);

		JsonObject entity = new JsonObject();
		// Example: anchor null with count 20 sends {"limit":[0,20]}, while anchor "n9" with newer
		// false sends {"beforeID":"n9","count":20}.
		if (anchorID == null) {
			JsonArray pagination = new JsonArray();
			pagination.add(0);
			pagination.add(count);
			entity.add("limit", pagination);
		} else {
			entity.addProperty(newer ? "afterID" : "beforeID", anchorID);
			entity.addProperty("count", Integer.valueOf(count));
		}
		communication.setRequestBody(entity.toString());

		communication.setObserver(new CommunicationObserver(false) {
			protected void onComplete(Communication communication) {
				try {
					// notifications is replaced only on a successful parse and keeps its old value
					// on failure.
					GetNotifications.this.notifications = new ResourceFactory<Notification>(Notification.class, communication.getResponseBodyAsJSONObject());
					GetNotifications.this.callObserversOnSuccess();
				} catch (ParsingException e) {
					Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
					GetNotifications.this.callObserversOnFailure();
				}
			}

			protected void onFailure(Communication communication) {
				GetNotifications.this.callObserversOnFailure();
			}
		});
		runOnMain(communication);
	}
}
