/*
 * Reads an activity feed item from a JSON envelope that holds the activity itself, its relations
 * and its like and comment counters, then exposes them for display and supports liking. `parse`
 * first lets `Entity` take the guid from the inner `activity` object. It then fills the text,
 * image, button and date fields from that object's `data`, and the owner and counters from the
 * outer envelope. `toggleLike` sends a `ToggleLike` operation and flips the local like state and
 * count at once, without waiting for the reply. If the operation fails, its observer flips them
 * back.
 */
package im.getsocial.sdk.core.resources.entities;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ToggleLike;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.CommentsSummary;
import im.getsocial.sdk.core.resources.LikeStatus;
import im.getsocial.sdk.core.resources.LikesSummary;
import im.getsocial.sdk.core.util.GsonHelper;

public class Activity extends Entity {
	private String action;
	private String buttonText;
	private CommentsSummary commentsSummary;
	private Long date;
	private boolean featured;
	/**
	 * Raw JSON array of image entries; `getImageUrl` and `hasImageUrl` only ever look at its first
	 * element.
	 */
	private JsonArray imageList;
	private LikeStatus likeStatus;
	private LikesSummary likesSummary;
	private CoreEntity owner;
	private String text;

	public String getAction() {
		return action;
	}

	public String getButtonText() {
		return buttonText;
	}

	public CommentsSummary getCommentsSummary() {
		return commentsSummary;
	}

	public Long getDate() {
		return date;
	}

	public String getImageUrl() {
		// Returns null when there is no list, the list is empty, or its first entry is JSON null.
		if (hasImageUrl()) {
			return imageList.get(0).getAsString();
		}
		return null;
	}

	public LikeStatus getLikeStatus() {
		return likeStatus;
	}

	public LikesSummary getLikesSummary() {
		return likesSummary;
	}

	public CoreEntity getOwner() {
		return owner;
	}

	public String getText() {
		return text;
	}

	public boolean hasAction() {
		return action != null && !action.isEmpty();
	}

	public boolean hasButton() {
		// A button needs both non-empty text and a non-empty action, so a label without an action
		// is not shown as a button.
		return buttonText != null && !buttonText.isEmpty() && hasAction();
	}

	public boolean hasImageUrl() {
		return imageList != null && imageList.size() > 0 && !GsonHelper.isNull(imageList.get(0));
	}

	public boolean hasText() {
		return text != null && !text.isEmpty();
	}

	public boolean isFeatured() {
		return featured;
	}

	@Override
	protected void parse(JsonObject json) throws ParsingException {
		// The guid and raw JSON come from the inner `activity` object, while relations and
		// counters below are read from the outer envelope.
		super.parse(json.getAsJsonObject("activity"));

		final JsonObject data = json.getAsJsonObject("activity").getAsJsonObject("data");
		// `created_date` is required; if it is missing, `get` returns null and the `getAsLong`
		// call fails.
		date = data.get("created_date").getAsLong();
		final JsonObject prop = data.getAsJsonObject("properties");

		featured = GsonHelper.asBoolean(data.get("featured"), false);

		// Without properties, text, button text and action stay null. With properties, missing
		// keys become "", which the `has*` checks also treat as absent.
		if (prop != null) {
			text = GsonHelper.asString(prop.get("text"), "");
			imageList = GsonHelper.asJsonArray(prop.get("image_list"), null);
			buttonText = GsonHelper.asString(prop.get("button_text"), "");
			action = GsonHelper.asString(prop.get("action"), "");
		}

		owner = (CoreEntity) Entity.getEntity(json.getAsJsonObject("relations").getAsJsonObject("data")
				                                      .getAsJsonObject("owner"));

		// Comment counts are optional, so `commentsSummary` can stay null, whereas `likesCount`
		// and `likeStatus` are read without a presence check.
		if (json.has("commentsCount")) {
			commentsSummary = new ResourceFactory<>(CommentsSummary.class, json.getAsJsonObject("commentsCount"))
					.get(0);
		}

		likesSummary = new ResourceFactory<>(LikesSummary.class, json.getAsJsonObject("likesCount")).get(0);
		likeStatus = new ResourceFactory<>(LikeStatus.class, json.getAsJsonObject("likeStatus")).get(0);

	}

	public void toggleLike(final Context context, boolean comment) {
		final ToggleLike toggleLike = new ToggleLike();
		toggleLike.id = getGuid();
		// Sends the state from before the flip, so the operation knows which direction to go.
		toggleLike.liked = likeStatus.isLiked();
		toggleLike.setObserver(new OperationObserver(true) {
			@Override
			protected void onFailure(OperationBase operation) {
				// Revert toggle like locally
				toggleLikeLocaly();
				ErrorManager.error(context, ErrorManager.Error.GenericErrorOccurred);
			}

			@Override
			protected void onSuccess(OperationBase operation) {
			}
		});

		// A registered listener decides whether the like goes ahead. Only `finalize(true)` runs
		// the operation and the local flip; `finalize(false)` leaves everything unchanged.
		if (GetSocial.getInstance().getOnActionPerformListener() != null) {
			GetSocial.getInstance().getOnActionPerformListener().onActionPerform(comment ? GetSocial.Action.LIKE_COMMENT :
					GetSocial.Action.LIKE_ACTIVITY, new GetSocial.OnActionPerformListener.ActionFinalizer() {
				@Override
				public void finalize(boolean performAction) {
					if (performAction) {
						OperationHandler.getInstance().execute(toggleLike);
						toggleLikeLocaly();
					}
				}
			});
		} else {
			OperationHandler.getInstance().execute(toggleLike);
			toggleLikeLocaly();
		}
	}

	private void toggleLikeLocaly() {
		// Example: liked with 5 likes becomes not liked with 4; not liked with 5 becomes liked
		// with 6.
		if (likeStatus.isLiked()) {
			likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes() - 1);
		} else {
			likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes() + 1);
		}
		likeStatus.setLiked(!likeStatus.isLiked());
	}
}
