/*
 * Adds profile data to an `Entity`: avatar, display name, free-form properties and relationship
 * status. `parse` reads them from the `data` object after the base parse has taken the guid. Each
 * setter replaces one value and then calls `callOnResourceChanged`.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.util.GsonHelper;

public class CoreEntity extends Entity {
	// Populated fields
	private String avatarUrl;
	private String displayName;
	/**
	 * Protected so that subclasses can fill it; `parse` here never sets it.
	 */
	protected RelationshipStatus relationshipStatus;
	private JsonObject properties;


	// Basic Setters/Getters
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public JsonObject getProperties() {
		return properties;
	}

	public RelationshipStatus getRelationshipStatus() {
		return relationshipStatus;
	}

	// Parsing

	@Override
	protected void parse(JsonObject json) throws ParsingException {
		super.parse(json);

		final JsonObject data = json.getAsJsonObject("data");
		// Avatar defaults to "", `display_name` must be present, and a null or missing properties
		// object becomes an empty one, so `getProperties` is non-null after `parse`.
		avatarUrl = GsonHelper.asString(data.get("avatar"), "");
		displayName = data.get("display_name").getAsString();
		if (GsonHelper.isNull(data.get("properties"))) {
			properties = new JsonObject();
		} else {
			properties = data.getAsJsonObject("properties");
		}
	}

	public void setAvatar(final String avatarURL) {
		this.avatarUrl = avatarURL;
		callOnResourceChanged();
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
		callOnResourceChanged();
	}

	public void setProperties(final JsonObject properties) {
		this.properties = properties;
		callOnResourceChanged();
	}
}
