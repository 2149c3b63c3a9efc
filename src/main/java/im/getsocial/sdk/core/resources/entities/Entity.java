/*
 * Base for parsed resources that are identified by a guid. The static `getEntity` picks the
 * concrete subclass from the shape of the JSON and builds it through `ResourceFactory`. `parse`
 * requires a non-null `data.guid` and keeps the whole parsed JSON as the `toString` value. Any
 * failure during parsing reaches the caller as the original throwable.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Notification;
import im.getsocial.sdk.core.util.GsonHelper;

public class Entity extends Resource {
	private String guid;
	private String toString;

	public static Entity getEntity(JsonObject json) throws ParsingException {
		// Wrapper keys are tested first, in this order; the `uri` prefix is checked only when none
		// of them is present. Example: a `uri` of "games/…" builds a `Game` from the JSON itself.
		// The method returns null when nothing matches, including an unknown `uri` prefix.
		if (json.has("user")) {
			return new ResourceFactory<>(InternalUser.class, json.getAsJsonObject("user")).get(0);
		} else if (json.has("game")) {
			return new ResourceFactory<>(Game.class, json.getAsJsonObject("game")).get(0);
		} else if (json.has("developer")) {
			return new ResourceFactory<>(Developer.class, json.getAsJsonObject("developer")).get(0);
		} else if (json.has("notification")) {
			return new ResourceFactory<>(Notification.class, json.getAsJsonObject("notification")).get(0);
		} else if (json.has("activity")) {
			return new ResourceFactory<>(Activity.class, json.getAsJsonObject("activity")).get(0);
		} else if (json.has("uri")) {
			if (json.get("uri").getAsString().startsWith("users")) {
				return new ResourceFactory<>(InternalUser.class, json).get(0);
			} else if (json.get("uri").getAsString().startsWith("games")) {
				return new ResourceFactory<>(Game.class, json).get(0);
			} else if (json.get("uri").getAsString().startsWith("developers")) {
				return new ResourceFactory<>(Developer.class, json).get(0);
			} else if (json.get("uri").getAsString().startsWith("notifications")) {
				return new ResourceFactory<>(Notification.class, json).get(0);
			} else if (json.get("uri").getAsString().startsWith("activities")) {
				return new ResourceFactory<>(Activity.class, json).get(0);
			}
		}
		return null;
	}

	public String getGuid() {
		return guid;
	}

	@Override
	protected void parse(JsonObject json) throws ParsingException {
		try {
			// A missing `data` object or a null guid both end in the catch below, so no entity is
			// produced without a guid.
			if (GsonHelper.isNull(json.getAsJsonObject("data").get("guid"))) {
				throw new Exception("Can't parse entity with null guid");
			}
			guid = json.getAsJsonObject("data").get("guid").getAsString();
			// Keeps the parsed JSON text; `toString` returns null until `parse` has run.
			toString = json.toString();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void setGuid(final String guid) {
		this.guid = guid;
	}

	@Override
	public String toString() {
		return toString;
	}

	// Rethrows any throwable unchecked, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so no cast happens at run time and the original throwable is
		// thrown unchanged, even a checked one. The RuntimeException return type only lets callers
		// write `throw rethrow(e)`.
		throw (T) thrown;
	}
}
