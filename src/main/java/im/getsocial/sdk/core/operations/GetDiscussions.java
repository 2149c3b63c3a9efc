/*
 * Loads a page of up to 15 activities from a group feed of the current app over WAMP READ. The
 * request path is built at send time from the session's APP entity and the group. The body also
 * carries totalCount, the device's raw offset from GMT in seconds and the current Unix time in
 * seconds. On success the parsed activities are stored in activities.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.util.List;
import java.util.TimeZone;

/**
 * anchorID == null means that we don't have anything on the page and we will ask the first 15 activities.
 * Otherwise up to 15 activities newer (newer = true) or older than the anchor are requested.
 */
public class GetDiscussions extends im.getsocial.sdk.core.operation.Operation {

    private static final int COUNT = 15;
    private static final String TAG = GetDiscussions.class.getName();
    private String anchorID;
    private boolean newer;
    private int totalCount;
    /**
     * Holds either "recent" or a URI-encoded group name, ready to be placed in the request path.
     */
    private String group;
    public ResourceFactory<Activity> activities;

    public GetDiscussions(String anchorID, boolean newer, int totalCount, String group) {
        this.anchorID = anchorID;
        this.newer = newer;
        this.totalCount = totalCount;

        // A null or blank group falls back to "recent". Any other name is percent-encoded, so "my
        // group" becomes "my%20group".
        if (group == null || group.trim().isEmpty()) {
            this.group = "recent";
        } else {
            this.group = Uri.encode(group);
        }
    }

    @Override
    public void execute() {
        GetSocialCommunication request = new GetSocialCommunication() {
            @Override
            public String buildUri() {
                // Evaluated when the request is built, so the session APP entity must be present
                // then.
                return "games/" + GetDiscussions.this.session.get(Session.Entity.Type.APP) + "/activities/" + GetDiscussions.this.group;
            }

            @Override
            protected void onMissingSessionRequirements(List<Session.Entity.Type> missingRequirements) {
                Log.d(TAG, "onMissingSessionRequirements called");
            }
        };

        request.setWAMPRequest(true);
        // Marks the APP entity as required, which lets the missing-requirements hook above fire
        // when it is absent.
        request.setSessionRequirements(new Session.Entity.Type[]{Session.Entity.Type.APP});
        request.setOperation(GetSocialCommunication.Operation.READ);

        JsonObject body = new JsonObject();

        // The first page sends limit as [0, 15], an offset and a count.
        if (this.anchorID == null) {
            JsonArray limit = new JsonArray();
            limit.add(0);
            limit.add(COUNT);

            body.add("limit", limit);
        } else {
            String key;

            if (this.newer) {
                key = "afterID";
            } else {
                key = "beforeID";
            }
            body.addProperty(key, this.anchorID);
            body.addProperty("count", COUNT);
        }

        body.addProperty("totalCount", this.totalCount);
        // getRawOffset ignores daylight saving. UTC+2 gives 7200000 ms, which becomes 7200.
        body.addProperty("offsetFromGMT", TimeZone.getDefault().getRawOffset() / 1000);
        // Whole seconds since the epoch, truncated by integer division.
        body.addProperty("timestamp", System.currentTimeMillis() / 1000L);
        request.setRequestBody(body.toString());

        request.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                try {
                    GetDiscussions.this.activities = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject());
                    GetDiscussions.this.callObserversOnSuccess();

                } catch (ParsingException e) {
                    Log.e(this.getClass().getSimpleName(), e, e.getMessage());
                    GetDiscussions.this.callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                GetDiscussions.this.callObserversOnFailure();
            }
        });
        runOnMain(request);
    }
}
