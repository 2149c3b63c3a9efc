/*
 * Reads up to five comment activities for one target. It asks for either the first page or a page
 * relative to an anchor, then reverses the returned order before notifying success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetComments extends Operation {
	private static final int COUNT = 5;
	public Communication communication;
	public ResourceFactory<Activity> comments;
	private String targetID;
	private boolean newer;
	private String anchorID;

	/**
	 * A null anchorID means a first page; newer picks the direction relative to the anchor.
	 */
	public GetComments(String target, String anchorID, boolean newer) {
		targetID = target;
		this.newer = newer;
		this.anchorID = anchorID;
	}

	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("activities");
		communication.setWAMPRequest(true);
		communication.setOperation(GetSocialCommunication.Operation.READ);

		JsonObject entity = new JsonObject();
		// The first page sends "limit" as a plain number. Example: anchorID "a1" with newer true
		// sends {"afterID":"a1","count":5,"target":...}, while false uses "beforeID".
		if (anchorID == null) {
			entity.addProperty("limit", Integer.valueOf(COUNT));
		} else {
			entity.addProperty(newer ? "afterID" : "beforeID", anchorID);
			entity.addProperty("count", Integer.valueOf(COUNT));
		}
		entity.addProperty("target", targetID);
		communication.setRequestBody(entity.toString());

		communication.setObserver(new CommunicationObserver(false) {
			protected void onComplete(Communication communication) {
				// Unlike the body-based checks elsewhere, this uses the transport response code.
				// Anything other than 200 is routed to onFailure.
				if (communication.getResponseCode() == 200) {
					try {
						JsonObject response = communication.getResponseBodyAsJSONObject();
						GetComments.this.comments = new ResourceFactory<Activity>(Activity.class, response);
						// The list is reversed in place before observers read comments, so they
						// see the opposite of the server's order.
						GetComments.this.comments.reverse();
						GetComments.this.callObserversOnSuccess();
					} catch (ParsingException e) {
						Log.e(getClass().getSimpleName(), e, e.getMessage(), new Object[0]);
						GetComments.this.callObserversOnFailure();
					}
				} else {
					this.onFailure(communication);
				}
			}

			protected void onFailure(Communication communication) {
				GetComments.this.callObserversOnFailure();
			}
		});
		runOnMain(communication);
	}
}
