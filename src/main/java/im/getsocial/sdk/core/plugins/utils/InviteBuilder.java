/*
 * Builds and sends a friend invite through the InvitePlugin registered for a provider. send()
 * finds the plugin and chooses an image source. getImageAndContinue loads a remote image with
 * Picasso, getReferralDataUrlAndContinue requests a referral URL through an operation, and
 * inviteFriendsAndFinish fills in the subject and text templates before calling the plugin. The
 * observer from createInviteFriendsObserver records analytics events and forwards results to the
 * global invite listener. The builder's fields are read when each asynchronous step runs, not when
 * send() is called.
 */
package im.getsocial.sdk.core.plugins.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.InviteFriendsException;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.analytics.Analytics;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ReferralDataUrlCreate;
import im.getsocial.sdk.core.operations.TrackInvitesSent;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteBuilder {

  /**
   * Builder settings, filled by the chained setters; later pipeline steps read them from callbacks
   * after send() has returned.
   */
  private Context context;
  private PluginUtils.Source source;
  private String provider;
  private String text;
  private String subject;
  private Map<String, String> referralData;
  private Bitmap image;

  /**
   * Fires the intent callback and tracks "invite_clicked" as soon as the observer is built, before
   * the plugin has been called.
   */
  private static InvitePlugin.InviteFriendsObserver createInviteFriendsObserver(final InvitePlugin invitePlugin, PluginUtils.Source source) {
    // Locale.ENGLISH keeps the lowercased enum name independent of the device locale.
    final String inviteSource = source.name().toLowerCase(Locale.ENGLISH);
    // One map is shared by every callback of this invite, so keys added in one callback ("total",
    // "error") appear in any event tracked after them.
    final Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("provider", invitePlugin.getProvider());
    properties.put("source", inviteSource);

    invokeOnInviteFriendsIntentCallback();

    Analytics.getInstance().track("invite_clicked", properties);

    return new InvitePlugin.InviteFriendsObserver() {
      @Override
      public void onComplete(String inviteId, List<String> invitedFriendIds) {
        // If the plugin gives no list, -1 reaches the listener and "total" is left out of the
        // event.
        int total = -1;
        if (invitedFriendIds != null) {
          total = invitedFriendIds.size();
          properties.put("total", total);
        }

        // With both an id and at least one friend id, the sent invites are also reported to the
        // server through a TrackInvitesSent operation.
        if (isInviteFromFacebookSdk3(inviteId, invitedFriendIds)) {
          trackInviteForFacebookSdk3(inviteId, invitedFriendIds);
        }

        invokeOnInvitedFriendsListenerCallback(total);

        Analytics.getInstance().track("invite_sent", properties);
      }

      private boolean isInviteFromFacebookSdk3(String inviteId, List<String> invitedFriendIds) {
        return inviteId != null && invitedFriendIds != null && !invitedFriendIds.isEmpty();
      }

      private void trackInviteForFacebookSdk3(String inviteId, List<String> invitedFriendIds) {
        TrackInvitesSent trackInvitesSentAction = new TrackInvitesSent();
        trackInvitesSentAction.provider = invitePlugin.getProvider();
        trackInvitesSentAction.inviteId = inviteId;
        trackInvitesSentAction.inviteUserProviderIds = GsonHelper.createJsonArrayFromCollection(invitedFriendIds);
        OperationHandler.getInstance().execute(trackInvitesSentAction);
      }

      @Override
      public void onCancel() {
        Analytics.getInstance().track("invite_canceled", properties);
      }

      @Override
      public void onError(Exception exception) {
        // A null exception yields an empty message and no "error" property.
        String errorMessage = "";
        if (exception != null) {
          properties.put("error", exception.getMessage());
          errorMessage = exception.getMessage();
        }

        InviteFriendsException invitedException = new InviteFriendsException(errorMessage, invitePlugin.getProvider());
        invokeOnInvitedFriendsFailureListenerCallback(invitedException);

        Analytics.getInstance().track("invite_failed", properties);
      }
    };
  }

  /**
   * Picks the template in order: the caller's text, then the plugin's string, then the app
   * default, treating null and "" as missing; the result is localised and then its placeholders
   * are filled.
   */
  private static String formatInviteString(Context context, AuthGame app, String inviteUrl, String inviteText, String pluginEventInviteString, String defaultInviteString, boolean localize) {
    if (TextUtils.isEmpty(inviteText)) {
      if (!TextUtils.isEmpty(pluginEventInviteString)) {
        inviteText = pluginEventInviteString;
      } else {
        inviteText = defaultInviteString;
      }
    }

    String localizedInviteString = Localisation.getLocalisedString(inviteText);
    return formatInviteString(context, app, inviteUrl, localizedInviteString, localize);
  }

  /**
   * Replaces the known placeholders and URL-encodes each inserted value when localize is true;
   * content must not be null. Example with localize false: "Play [APP_NAME]: [APP_INVITE_URL]",
   * name "Quest", url "u" gives "Play Quest: u".
   */
  public static String formatInviteString(Context context, AuthGame app, String inviteUrl, String content, boolean localize) {
    String inviteString = content;
    inviteString = inviteString.replace("[APP_ICON_URL]", localize ? Utilities.urlEncode(app.getAvatarUrl()) : app.getAvatarUrl());
    inviteString = inviteString.replace("[APP_NAME]", localize ? Utilities.urlEncode(app.getDisplayName()) : app.getDisplayName());
    inviteString = inviteString.replace("[APP_PACKAGE_NAME]", localize ? Utilities.urlEncode(context.getPackageName()) : context.getPackageName());

    // The invite URL is looked up only if its placeholder is present; a null or empty URL is
    // logged and inserted as an empty string.
    if (inviteString.contains("[APP_INVITE_URL]")) {
      if (inviteUrl == null || inviteUrl.equals("")) {
        Log.e("Cannot get the inviteUrl from the API ");
        inviteUrl = "";
      }
      inviteString = inviteString.replace("[APP_INVITE_URL]", localize ? Utilities.urlEncode(inviteUrl) : inviteUrl);
    }

    // With no USER entity in the session the placeholder is left as is; a user entity without a
    // resource inserts an empty name.
    if (inviteString.contains("[USER_NAME]")) {
      final Session.Entity userEntity = Session.getInstance().get(Session.Entity.Type.USER);
      if (userEntity != null) {
        final InternalUser user = (InternalUser) userEntity.getResource();
        String username = (user == null) ? "" : user.getDisplayName();
        inviteString = inviteString.replace("[USER_NAME]", localize ? Utilities.urlEncode(username) : username);
      }
    }

    // Trimming removes whitespace left at either end, for example when a placeholder became empty.
    return inviteString.trim();
  }

  private InviteBuilder(Context context, String provider) {
    this.context = context;
    // The lowercased provider is used both for the plugin lookup and for the referral request; a
    // null provider throws here.
    this.provider = provider.toLowerCase();
    // Developer is the analytics source until setSource changes it.
    this.source = PluginUtils.Source.Developer;
  }

  /**
   * The only way to create a builder, since the constructor is private.
   */
  public static InviteBuilder construct(Context context, String provider) {
    return new InviteBuilder(context, provider);
  }

  /**
   * An empty URL skips loading. Otherwise fetch() loads the image, and on success the blocking
   * get() runs on a new thread to produce the Bitmap; an IOException or a fetch error lets the
   * invite continue without an image.
   */
  private void getImageAndContinue(final Context context, final InvitePlugin invitePlugin, final String imageUrl, final AuthGame app) {
    if (imageUrl == null || imageUrl.isEmpty()) {
      getReferralDataUrlAndContinue(context, invitePlugin, null, app);
    } else {
      Picasso.with(context).load(imageUrl).fetch(new Callback() {
        @Override
        public void onSuccess() {
          new Thread(new Runnable() {
            @Override
            public void run() {
              Bitmap image = null;
              try {
                image = Picasso.with(context).load(imageUrl).get();
              } catch (IOException e) {
              }
              getReferralDataUrlAndContinue(context, invitePlugin, image, app);
            }
          }).start();
        }

        @Override
        public void onError() {
          getReferralDataUrlAndContinue(context, invitePlugin, null, app);
        }
      });
    }
  }

  private void getReferralDataUrlAndContinue(final Context context, final InvitePlugin invitePlugin, final Bitmap image,
                                             final AuthGame app) {
    // referralData stays null if setReferralData was never called.
    ReferralDataUrlCreate referralDataUrlCreate = new ReferralDataUrlCreate();
    referralDataUrlCreate.referralData = referralData;
    referralDataUrlCreate.provider = provider;

    referralDataUrlCreate.setObserver(new OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operation) {
        ReferralDataUrlCreate createUrlOperation = (ReferralDataUrlCreate) operation;
        // The URL returned by the operation becomes the invite URL; on failure null is passed on,
        // which ends as an invite error.
        inviteFriendsAndFinish(context, invitePlugin, image, app, createUrlOperation.url);
      }

      @Override
      protected void onFailure(OperationBase operation) {
        inviteFriendsAndFinish(context, invitePlugin, image, app, null);
      }
    });

    OperationHandler.getInstance().execute(referralDataUrlCreate);
  }

  private void inviteFriendsAndFinish(final Context context, final InvitePlugin invitePlugin,
                                      final Bitmap image, final AuthGame app, final String inviteUrl) {
    // The observer is built before the URL check, so a missing URL still produces "invite_clicked"
    // and the intent callback, then "invite_failed".
    InvitePlugin.InviteFriendsObserver observer = createInviteFriendsObserver(invitePlugin, source);
    if (inviteUrl != null) {
      // Subject and text use the same fallback order and are never URL-encoded here.
      invitePlugin.inviteFriends(context,
          formatInviteString(context, app, inviteUrl, subject, invitePlugin.getInviteSubject(), app.getInviteSubject(), false),
          formatInviteString(context, app, inviteUrl, text, invitePlugin.getInviteText(), app.getInviteText(), false),
          inviteUrl,
          image, observer);
    } else {
      // Reports the missing URL through the same error path a plugin failure would use.
      observer.onError(new Exception("Failed to retrieve Smart Invite Url"));
    }
  }

  /**
   * An unregistered provider only logs a warning; no listener callback or analytics event follows.
   */
  public void send() {
    InvitePlugin invitePlugin = PluginManager.getInstance().findPluginForProvider(provider, InvitePlugin.class);

    if (invitePlugin != null) {
      // The APP entity is dereferenced directly, so it must be in the session before send().
      AuthGame app = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();

      // Image priority: the caller's bitmap, then the plugin's image URL, then the app's invite
      // image, else no image.
      if (image != null) {
        getReferralDataUrlAndContinue(context, invitePlugin, image, app);
      } else if (!TextUtils.isEmpty(invitePlugin.getInviteImageUrl())) {
        getImageAndContinue(context, invitePlugin, invitePlugin.getInviteImageUrl(), app);
      } else if (TextUtils.isEmpty(app.getInviteImage())) {
        getReferralDataUrlAndContinue(context, invitePlugin, null, app);
      } else {
        getImageAndContinue(context, invitePlugin, app.getInviteImage(), app);
      }
    } else {
      Log.w("Plugin '%s' is not registered with GetSocial. Did you call getSocial.registerPlugin(...)?", provider);
    }
  }

  /**
   * Each setter returns the builder for chaining.
   */
  public InviteBuilder setImage(Bitmap image) {
    this.image = image;
    return this;
  }

  public InviteBuilder setReferralData(Map<String, String> referralData) {
    this.referralData = referralData;
    return this;
  }

  public InviteBuilder setSource(PluginUtils.Source source) {
    this.source = source;
    return this;
  }

  public InviteBuilder setSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public InviteBuilder setText(String text) {
    this.text = text;
    return this;
  }

  // ---------------------------- Listeners ---------------------------------

  private static void invokeOnInviteFriendsIntentCallback() {
    // Listener exceptions are caught and logged so that the analytics tracking after each call
    // still runs.
    if (GetSocial.getInstance().getInviteFriendsListener() != null) {
      try {
        GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsIntent();
      } catch (Exception e) {
        Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
      }
    }
  }

  /**
   * Gets -1 when the plugin reported no friend list.
   */
  private static void invokeOnInvitedFriendsListenerCallback(int invitedFriendsCount) {
    if (GetSocial.getInstance().getInviteFriendsListener() != null) {
      try {
        GetSocial.getInstance().getInviteFriendsListener().onInvitedFriends(invitedFriendsCount);
      } catch (Exception e) {
        Log.e(e, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", e.getMessage());
      }
    }
  }

  private static void invokeOnInvitedFriendsFailureListenerCallback(InviteFriendsException e) {
    if (GetSocial.getInstance().getInviteFriendsListener() != null) {
      try {
        GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsFailure(e);
      } catch (Exception ex) {
        Log.e(ex, "Exception was thrown on onInviteFriendsIntent invocation, error: %s", ex.getMessage());
      }
    }
  }

}
