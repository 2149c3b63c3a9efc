/*
 * Holds one push notification: its id, message text, user guid, raw actions JSON, timestamp and
 * unread counter. It is built from an Intent's extras, from a JSON payload or from a Parcel.
 * Actions stay a raw string and are parsed into NotificationAction objects only when getActions or
 * performActions is called. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package im.getsocial.sdk.core.gcm;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.List;

public class NotificationObject implements Parcelable
{
	public static final Parcelable.Creator<NotificationObject> CREATOR
			= new Parcelable.Creator<NotificationObject>()
	{
		public final NotificationObject createFromParcel(Parcel in)
		{
			return new NotificationObject(in);
		}

		public final NotificationObject[] newArray(int size)
		{
			return new NotificationObject[size];
		}
	};
	private String guid;
	private String message;
	private String userGuid;
	private String actions;
	private long timestamp;
	private long counter;

	/**
	 * Missing string extras leave the fields null, and isValid reports that. The counter comes
	 * from the "unc" extra, a JSON object keyed by the API version.
	 */
	public NotificationObject(Intent intent)
	{
		guid = intent.getStringExtra("g_nid");
		message = intent.getStringExtra("message");
		userGuid = intent.getStringExtra("uid");
		actions = intent.getStringExtra("a");

		try
		{
			// Timestamp is parsed first. If it fails, the counter line never runs and both stay 0.
			timestamp = Long.parseLong(intent.getStringExtra("ts"));
			counter = GsonHelper.parseToJsonObject(intent.getStringExtra("unc")).get(GetSocialBuildConfig.API_VERSION).getAsLong();
		}
		catch (Exception ex)
		{
			/* do nothing */
		}
	}

	public NotificationObject(Parcel source)
	{
		guid = source.readString();
		message = source.readString();
		userGuid = source.readString();
		actions = source.readString();
		timestamp = source.readLong();
		counter = source.readLong();
	}

	/**
	 * Payload shape: message comes from aps.alert, and counter from the "upn" string, which holds
	 * a JSON object keyed by the API version. Only ParsingException is caught. When it is thrown,
	 * fields assigned before the failure keep their values and later ones stay null or 0.
	 */
	public NotificationObject(String json)
	{
		try
		{
			JsonObject obj = GsonHelper.parseToJsonObject(json);

			guid = obj.get("g_nid").getAsString();
			message = obj.getAsJsonObject("aps").get("alert").getAsString();
			userGuid = obj.get("uid").getAsString();
			actions = GsonHelper.asString(obj.get("a"), "");
			timestamp = obj.get("ts").getAsLong();
			counter = GsonHelper.parseToJsonObject(obj.get("upn").getAsString()).get(GetSocialBuildConfig.API_VERSION).getAsLong();
		}
		catch (ParsingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public List<NotificationAction> getActions()
	{
		return NotificationAction.parse(userGuid, actions);
	}

	public long getCounter()
	{
		return counter;
	}

	public String getGuid()
	{
		return guid;
	}

	public String getMessage()
	{
		return message;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getUserGuid()
	{
		return userGuid;
	}

	/**
	 * Timestamp, counter and actions are not required, so a valid object may carry no actions.
	 */
	public boolean isValid()
	{
		return (guid != null && message != null && userGuid != null);
	}

	/**
	 * Each call re-parses the actions string and builds fresh action objects.
	 */
	public void performActions()
	{
		for (NotificationAction action : getActions())
		{
			action.perform();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(guid);
		dest.writeString(message);
		dest.writeString(userGuid);
		dest.writeString(actions);
		dest.writeLong(timestamp);
		dest.writeLong(counter);
	}
}
