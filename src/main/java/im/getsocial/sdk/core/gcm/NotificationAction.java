/*
 * Turns a JSON array string of alternating action codes and arguments into NotificationAction
 * objects, each bound to one user guid. Codes "1" and "2" build OpenProfile and OpenActivity
 * directly. Code "3" builds a class looked up by name through its (String, String[]) constructor.
 * Subclasses get their arguments through readArgs, which the base constructor calls, and do their
 * work in perform. Errors while parsing or building stop the loop, are logged, and the actions
 * made so far are still returned.
 */
package im.getsocial.sdk.core.gcm;

import com.google.gson.JsonArray;

import im.getsocial.sdk.core.gcm.actions.OpenActivity;
import im.getsocial.sdk.core.gcm.actions.OpenProfile;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class NotificationAction {
    protected static final String TAG = NotificationAction.class.getSimpleName();

    /**
     * Action codes are compared against the even-indexed array entries with equalsIgnoreCase;
     * codes that match none of these are skipped silently.
     */
    protected static final String ACTION_ID_OPEN_PROFILE = "1";
    protected static final String ACTION_ID_OPEN_ACTIVITY = "2";
    protected static final String ACTION_ID_OPEN_CHAT_ROOM = "3";

    protected String userGuid;

    /**
     * readArgs runs inside this constructor, before any subclass field initializer or constructor
     * body, so at that point it can rely only on userGuid.
     */
    protected NotificationAction(String userGuid, String... args) {
        this.userGuid = userGuid;

        readArgs(args);
    }

    public abstract void perform();

    protected abstract void readArgs(String... args);

    /**
     * Example: ["1","abc","2",["x","y"],"3",""] gives OpenProfile(["abc"]),
     * OpenActivity(["x","y"]) and the chat action with no arguments. A null actions string yields
     * an empty list.
     */
    protected static List<NotificationAction> parse(String userGuid, String actions) {
        List<NotificationAction> result = new ArrayList<>();

        if (actions != null) {
            try {
                JsonArray array = GsonHelper.parseToJsonArray(actions);

                // The array alternates action type and its argument(s)
                for (int i = 0; i < array.size(); i += 2) {
                    String actionType = array.get(i).getAsString();
                    String[] args;

                    if (array.get(i + 1).isJsonArray()) {
                        JsonArray argsArray = array.get(i + 1).getAsJsonArray();
                        args = new String[argsArray.size()];

                        for (int m = 0; m < argsArray.size(); m++) {
                            args[m] = argsArray.get(m).getAsString();
                        }
                    } else {
                        // A single argument that reads as empty becomes a zero-length array, so
                        // subclasses never see one blank argument.
                        String arg = GsonHelper.asString(array.get(i + 1), "");

                        if ("".equalsIgnoreCase(arg)) {
                            args = new String[0];
                        } else {
                            args = new String[]{arg};
                        }
                    }

                    if (actionType.equalsIgnoreCase(ACTION_ID_OPEN_PROFILE)) {
                        result.add(new OpenProfile(userGuid, args));

                    } else if (actionType.equalsIgnoreCase(ACTION_ID_OPEN_ACTIVITY)) {
                        result.add(new OpenActivity(userGuid, args));

                    } else if (actionType.equalsIgnoreCase(ACTION_ID_OPEN_CHAT_ROOM)) {
                        // The class is resolved by name at run time. If it is absent,
                        // ClassNotFoundException is caught below and the actions already added are
                        // kept.
                        NotificationAction action = (NotificationAction) Class.forName("im.getsocial.sdk.chat.gcm.actions.OpenDialog").getConstructor(new Class[]{String.class, String[].class}).newInstance(new Object[]{userGuid, args});
                        result.add(action);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Error occurred while creating an action: wrong arguments.");

                e.printStackTrace();
            } catch (ParsingException e) {
                Log.d(TAG, "Error occurred while parsing the actions list.");

                e.printStackTrace();
            } catch (InstantiationException e) {
                Log.d(TAG, "Error occurred while instancing the action.");

                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.d(TAG, "Error occurred while instancing the action.");

                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.d(TAG, "Error occurred while instancing the action.");

                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error occurred while instancing the action.");

                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "Error occurred while instancing the action.");

                e.printStackTrace();
            }
        }

        return result;
    }
}
