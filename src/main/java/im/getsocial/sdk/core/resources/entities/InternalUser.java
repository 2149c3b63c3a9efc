/*
 * Models a user on top of `CoreEntity`, adding a provider-to-id identity map, component versions
 * and follower counts. `parse` expects the user data under `user` and the status, summary,
 * versions and auth providers as sibling keys. Missing status or summary objects fall back to
 * empty ones. The identity map decides `isAnonymous` and answers per-provider lookups.
 * `hasRequiredVersion` compares dotted version strings number by number. The follow updates adjust
 * the local status and follower count directly.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.AuthProviders;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.RelationshipStatus;
import im.getsocial.sdk.core.resources.RelationshipsSummary;
import im.getsocial.sdk.core.resources.Versions;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds user related meta-data
 */
public class InternalUser extends CoreEntity {
	// Populated fields
	protected Map<String, String> identities = new HashMap<>();
	/**
	 * While null, or lacking a component, `hasRequiredVersion` returns false.
	 */
	protected Versions sdkVersions;
	private RelationshipsSummary relationshipsSummary;

	public InternalUser() {

	}

	/**
	 * Goes through the setters, so `callOnResourceChanged` runs. The identities are copied, so
	 * later changes to the caller's map do not reach this user. The summaries are created empty
	 * because no `parse` fills them.
	 */
	public InternalUser(final String guid, final String displayName, final String avatarUrl, final Map<String, String> identities) {
		setAvatar(avatarUrl);
		setDisplayName(displayName);
		setGuid(guid);
		if (identities != null) {
			this.identities = new HashMap<>(identities);
		}
		relationshipsSummary = new RelationshipsSummary();
		relationshipStatus = new RelationshipStatus();
	}

	public abstract static class Presence {
		public static String getPresenceText(PresenceType type) {
			// Any type other than online or offline yields "", and a null type throws from the
			// switch.
			switch (type) {
				case ONLINE:
					return Localisation.getLanguageStrings().PresenceOnline;
				case OFFLINE:
					return Localisation.getLanguageStrings().PresenceOffline;
				default:
					return "";
			}
		}
	}

	public Map<String, String> getIdentities() {
		// Callers get a read-only view, or an empty map when there are no identities.
		return identities != null && !identities.isEmpty() ? Collections.unmodifiableMap(identities) : Collections
				.<String, String>emptyMap();
	}

	public RelationshipsSummary getRelationshipsSummary() {
		return relationshipsSummary;
	}

	public String getUserIdForProvider(String providerString) {
		// Looks the provider up by its lowercased name; a null `providerString` throws.
		return identities.get(providerString.toLowerCase());
	}


	public boolean hasRequiredChatVersion(String requiredVersionString) {
		return hasRequiredVersion("CHAT", requiredVersionString);
	}

	public boolean hasRequiredMinimumChatVersion() {
		return hasRequiredChatVersion("1.0.0");
	}

	public boolean hasRequiredVersion(String componentName, String requiredVersionString) {
		if (sdkVersions == null || sdkVersions.getVersion(componentName) == null) {
			return false;
		}

		String versionString = sdkVersions.getVersion(componentName);
		// Identical strings match before any parsing, so even non-numeric versions equal to the
		// requirement pass.
		if (requiredVersionString.equals(versionString)) {
			return true;
		}

		// `split` takes a regex, so the dot is quoted; an unquoted "." would match every
		// character.
		String[] versionComponents = versionString.split(Pattern.quote("."));
		String[] requiredVersionComponents = requiredVersionString.split(Pattern.quote("."));

		// The shorter version is padded with "0". Example: "1.2" against "1.10" ties on 1, then 2
		// < 10 gives false; "1.0" against "1" ties on every part and falls through to true.
		for (int i = 0; i < Math.max(versionComponents.length, requiredVersionComponents.length); i++) {
			String componentString = (i < versionComponents.length) ? versionComponents[i] : "0";
			String requiredVersionComponentString = (i < requiredVersionComponents.length) ? requiredVersionComponents[i]
					: "0";

			try {
				int component = Integer.parseInt(componentString);
				int requiredVersionComponent = Integer.parseInt(requiredVersionComponentString);

				if (requiredVersionComponent < component) {
					return true;
				} else if (component < requiredVersionComponent) {
					return false;
				}
			} catch (NumberFormatException e) {
				// Any non-numeric part at a position that is reached makes the check fail.
				return false;
			}
		}

		return true;
	}

	public boolean isAnonymous() {
		return identities == null || identities.isEmpty();
	}

	// Parsing

	@Override
	protected void parse(JsonObject json) throws ParsingException {
		super.parse(json.getAsJsonObject("user"));

		relationshipStatus = new ResourceFactory<>(RelationshipStatus.class,
				GsonHelper.asJsonObject(json.get("relationshipStatus"), null)).get(0);
		if (relationshipStatus == null) {
			relationshipStatus = new RelationshipStatus();
		}

		relationshipsSummary = new ResourceFactory<>(RelationshipsSummary.class,
				GsonHelper.asJsonObject(json.get("relationshipsSummary"), null)).get(0);
		if (relationshipsSummary == null) {
			relationshipsSummary = new RelationshipsSummary();
		}

		sdkVersions = new ResourceFactory<>(Versions.class, GsonHelper.asJsonObject(json.get("versions"), null))
				.get(0);

		// Cleared first so that parsing again does not keep providers from an earlier response.
		identities.clear();
		AuthProviders authProviders = new ResourceFactory<>(AuthProviders.class,
				GsonHelper.asJsonObject(json.get("authProviders"), null)).get(0);
		if (authProviders != null) {
			final Map<String, String> providers = authProviders.getProviders();
			for (String provider : providers.keySet()) {
				identities.put(provider, providers.get(provider));
			}
		}
	}

	public void updateAfterFollow() {
		getRelationshipStatus().setFollowing(true);
		// Adjusts the count locally by one, without reading a fresh value.
		int followers = getRelationshipsSummary().getNumberOfFollowers() + 1;
		getRelationshipsSummary().setNumberOfFollowers(followers);
	}

	public void updateAfterUnfollow() {
		getRelationshipStatus().setFollowing(false);
		int followers = getRelationshipsSummary().getNumberOfFollowers() - 1;
		getRelationshipsSummary().setNumberOfFollowers(followers);
	}
}
