/*
 * Base for screen builders that can be written to JSON, rebuilt from it and shown through the
 * GetSocial controller. serialize writes the view name found by matching the runtime class against
 * the static name-to-class table, then whatever onSerialize adds. deserializeAndShow reads that
 * name back, creates the mapped class through its no-argument constructor by reflection, lets
 * onDeserialize restore fields, attaches the observer and shows it. Showing posts work to the
 * controller, and subclasses hand back their view asynchronously through getContentView and its
 * listener.
 */
package im.getsocial.sdk.core.UI;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SerializableToJson;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewBuilder implements SerializableToJson {

  public final static String PROPERTY_SOURCE = "source";

  public final static String PROPERTY_TEXT = "text";
  public final static String PROPERTY_IMAGE = "image";
  public final static String PROPERTY_TAGS = "tags";
  public final static String PROPERTY_REFERRAL_DATA = "referralData";
  public final static String PROPERTY_TITLE = "title";

  public final static String PROPERTY_CHAT_ROOM_ID = "conversationId";

  public final static String PROPERTY_VIEW_BUILDER = "viewBuilder";

  public static final String VIEW_CHAT = "chat";
  public static final String VIEW_CHAT_LIST = "chatList";

  public static final String VIEW_ACTIVITIES = "activities";
  public static final String VIEW_NOTIFICATIONS = "notifications";

  public static final String VIEW_USER_LIST = "userList";

  public static final String VIEW_INVITE = "smartInvite";

  // User properties
  public static final String PROPERTY_DISPLAY_NAME = "display_name";
  public static final String PROPERTY_GUID = "guid";
  public static final String PROPERTY_AVATAR_URL = "avatar";

  // Invite Properties
  public static final String PROPERTY_SUBJECT = "subject";
  public static final String PROPERTY_PROVIDER = "provider";
  public static final String PROPERTY_GROUP = "group";

  public static final String PROPERTY_LEADERBOARD_ID = "leaderboardId";
  public static final String PROPERTY_USER_ID = "userId";

  // Chat  room
  public static final String PROPERTY_ROOM_NAME = "roomName";

  // Maps view names to the builder classes instantiated by reflection
  private static final Map<String, String> viewBuilders;

  static {
    // Keys are the view constants and values are class names, so builders are loaded only by name
    // at runtime. serialize looks up in reverse, so each class name must appear once.
    viewBuilders = new HashMap<>();
    viewBuilders.put(VIEW_ACTIVITIES, "im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder");
    viewBuilders.put(VIEW_INVITE, "im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder");
    viewBuilders.put(VIEW_NOTIFICATIONS, "im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder");
    viewBuilders.put(VIEW_CHAT, "im.getsocial.sdk.chat.UI.builder.ChatViewBuilder");
    viewBuilders.put(VIEW_CHAT_LIST, "im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder");
    viewBuilders.put(VIEW_USER_LIST, "im.getsocial.sdk.core.UI.builder.UserListViewBuilder");
  }

  private String title;

  public interface OnContentViewListener {
    void onContentView(ContentView contentView);
  }

  protected ViewBuilder() {
  }

  /**
   * Implementations report the built view through the listener; passing null makes doShow log a
   * warning instead of showing anything.
   */
  protected abstract void getContentView(final Context context, final OnContentViewListener onContentViewListener);

  protected ViewBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public final void show() {
    doShow();
  }


  public static void deserializeAndShow(String json, ViewBuilderActionObserver viewBuilderActionObserver) {
       try {

      // The JSON must be an object with a viewBuilder key. If the key is absent or names no entry
      // in the table, the lookup yields null and a NullPointerException escapes, since it is not
      // among the caught exceptions.
      JsonObject jsonObject = GsonHelper.parse(json).getAsJsonObject();

      Class<?> viewbuilderClass = Class.forName(viewBuilders.get(jsonObject.get("viewBuilder").getAsString()));
      Constructor constructor = viewbuilderClass.getDeclaredConstructor();
      // Builder constructors are protected and live in other packages, so reflection needs access
      // enabled before newInstance.
      constructor.setAccessible(true);
      ViewBuilder viewBuilder = (ViewBuilder) constructor.newInstance();
      // Fields are restored before the observer is attached and before show, so the view is built
      // from the restored state.
      viewBuilder.deserialize(jsonObject);
      viewBuilder.setViewBuilderActionObserver(viewBuilderActionObserver);
      viewBuilder.show();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } catch (ParsingException e) {
      throw new RuntimeException(e);
    }

  }


  private void doShow() {
    // When the subsystem is not initialized the call returns silently and nothing is posted.
    if (SubsystemHelper.isInitialized()) {
      GetSocial.getController().post(new Runnable() {
        @Override
        public void run() {

          // Inside the posted task, configuration that reports itself uninitialized is cleared
          // before the subclass builds its view with the controller's activity as context.
          if (!GetSocial.getConfiguration().isInitialized()) {
            GetSocial.getConfiguration().clear();
          }

          getContentView(GetSocial.getController().getActivity(), new OnContentViewListener() {
            @Override
            public void onContentView(ContentView contentView) {
              if (contentView != null) {
                GetSocial.getController().showContentView(contentView);
              } else {
                Log.w("ViewBuilder", "getContentView() returned null");
              }
            }
          });
        }
      });
    }
  }

  public interface ViewBuilderActionObserver {
    void onAction(String viewType, String data);
  }

  private ViewBuilderActionObserver viewBuilderActionObserver;

  protected ViewBuilderActionObserver getViewBuilderActionObserver() {
    return viewBuilderActionObserver;
  }

  protected ViewBuilder setViewBuilderActionObserver(ViewBuilderActionObserver viewBuilderActionObserver) {
    this.viewBuilderActionObserver = viewBuilderActionObserver;
    return this;
  }

  protected String getTitle() {
    return title;
  }


  @Override
  public void onDeserialize(JsonObject jsonObject) {
    // A missing or empty title keeps the current one. For example, {"title":""} leaves an earlier
    // "Chat" in place, and {"title":"News"} replaces it.
    String title = GsonHelper.asString(jsonObject.get(PROPERTY_TITLE), "");
    if (!title.equals("")) {
      this.title = title;
    }
  }

  @Override
  public final void deserialize(JsonObject jsonObject) {
    onDeserialize(jsonObject);
  }

  @Override
  public void onSerialize(JsonObject jsonObject) {
    // A null title is still written; Gson stores it as a JSON null.
    jsonObject.addProperty(PROPERTY_TITLE, title);
  }

  @Override
  public final String serialize() {
    JsonObject result = new JsonObject();
    // The reverse lookup compares canonical names. For example, a ChatViewBuilder instance gets
    // viewBuilder "chat", while a subclass absent from the table gets no viewBuilder key and
    // cannot be rebuilt by deserializeAndShow.
    for (Map.Entry<String, String> viewBuilderEntry : viewBuilders.entrySet()) {
      if (viewBuilderEntry.getValue().equals(getClass().getCanonicalName())) {
        result.addProperty(PROPERTY_VIEW_BUILDER, viewBuilderEntry.getKey());
        break;
      }
    }

    // Subclass fields are added after the viewBuilder key, in the same object.
    onSerialize(result);
    return result.toString();
  }
}
