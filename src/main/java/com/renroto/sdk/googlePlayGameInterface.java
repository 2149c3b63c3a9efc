/*
 * Manages sign-in to Google Play Games through one static GoogleApiClient, which also requests
 * Drive app-folder access, and reports outcomes to native code. init builds the client once and
 * connects automatically when a stored preference says the player signed in before. login starts a
 * user-driven sign-in and logout clears that preference. Failed connections pass through a retry
 * and resolution path whose outcome returns via onActivityResult, and onStart and onStop tie the
 * connection to the activity lifecycle. Once connected, achievements, friend ids and the player's
 * avatar can be requested, with each result reported to native code.
 */
package com.renroto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.renroto.tsb2.utis.DownloadImageTask;
import com.renroto.tsb2.GameActivity;

import java.util.Vector;

/**
 * All sign-in state lives in static fields, so one client and one set of flags are shared by the
 * connection callbacks and every public entry point.
 */
public class googlePlayGameInterface{

	private static final String TAG = "GPG";

	/**
	 * connect to google play game service activated
	 */
	private static boolean _connectOnStart = false;

	/**
	 * max connection attemp to connect to google play game service
	 */
	public static final int MAX_CONNECTION_ATTEMPS = 3;

	/**
	 * count number of connection attemp
	 */
	private static int _connectionAttempts;

	/**
	 * waiting to attent answer from google play game service
	 */
	private static boolean _expectingResolution;

	/**
	 * login request send manually
	 */
	private static boolean _userStartedSignIn;

	/**
	 * main google play api instance
	 */
	static GoogleApiClient  _GoogleApiClient;


	static boolean mIntentInProgress;

	/**
	 * init google play client.
	 */
	public static void init(){
		// Create the Google Api Client with access to Games and Drive
		if(_GoogleApiClient==null)
			initBuilder();
		
		//auto login if user was already connected to google play game services
		SharedPreferences pref = GameActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
		// The "GPG" preference is written true in onConnected and false in logout. A player who
		// connected once is therefore reconnected by each later init until they log out.
		boolean connected = pref.getBoolean("GPG",false);	
		if(connected)
		{
			// autoLogin uses the client without a null check, relying on it having been built just
			// above.
			autoLogin();
		}
	}


	/**
	 * Init listeners to google play callbacks. 
	 */
	private static void initBuilder() {
		// Building a client resets every sign-in flag, so the new client starts with no pending
		// resolution and no used attempts.
		_userStartedSignIn = false;
		_connectionAttempts = 0;
		_expectingResolution = false;
		_connectOnStart = false;

		_GoogleApiClient = new GoogleApiClient.Builder(GameActivity.getActivity())
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

			@Override
			public void onConnected(Bundle connectionHint) {
				_userStartedSignIn = false;
				// Lets onStart restore the session after the activity comes back from being
				// stopped.
				_connectOnStart = true;

				SharedPreferences.Editor editor = GameActivity.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
				// commit writes synchronously, so the flag is stored before the native success
				// callback runs.
				editor.putBoolean("GPG", true);
				editor.commit();


				try{
					String playerId = Games.Players.getCurrentPlayerId(_GoogleApiClient);
					String name = Games.Players.getCurrentPlayer(_GoogleApiClient).getDisplayName();
					Log.e(TAG,"GPG onSignInSucceded playerId: " + playerId +" name:" + name);


					// Id and name are set before onSignInSucceededNative, so native code has them
					// when success arrives. If the lookup throws, sign-in is reported as failed.
					setUserIdNative(playerId);
					setNameNative(name);
					onSignInSucceededNative();
					Log.e(TAG,"GPG onSignInSucceded END");
				}catch(Exception e){
					Log.e(TAG,"GPG onSignInSucceded ERROR= " + e.toString());
					onSignInFailedNative();
				}
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.e(TAG,"GPG onConnectionSuspended try to reconnect");
				// Reconnects immediately for any suspension cause, without counting it as an
				// attempt.
				_GoogleApiClient.connect();
			}

		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "Connection failure:");
				Log.d(TAG, "- code: " + result.getErrorCode());
				Log.d(TAG, "- resolvable: " + result.hasResolution());
				Log.d(TAG, "- msg: " + result.toString());

				boolean shouldResolve = false;

				// A user-started sign-in always goes to resolution. Otherwise the counter allows
				// three automatic resolutions: counts 0, 1 and 2 resolve and increment, and the
				// next failure, with the count at 3, gives up.
				if (_userStartedSignIn) {

					Log.d(TAG, "- user started sign in process");
					shouldResolve = true;
				} else if (_connectionAttempts < MAX_CONNECTION_ATTEMPS) {

					Log.d(TAG, "- attempts: " + _connectionAttempts + "/" + MAX_CONNECTION_ATTEMPS);
					shouldResolve = true;
					_connectionAttempts++;
				}

				if (!shouldResolve) {

					int code = result.getErrorCode();
					// When giving up, a required service update gets its own native call; any
					// other error code reports a plain sign-in failure.
					if (code != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {

						onSignInFailedNative();
						Log.e(TAG,"GPG onConnectionFailed error code = " + result.getErrorCode());
					} else {

						onServiceVersionUpdateRequieredNative();
					}
					return;
				}

				resolve(result);
			}

		}).addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.addScope(Drive.SCOPE_APPFOLDER)
		.addApi(Drive.API)
		.build();
	}

	/**
	 * Attempts to resolve a connection failure.
	 * @param result The ConnectionResult object that was returned by the Connection callback.
	 */
	private static void resolve(ConnectionResult result) {
		// Only one resolution runs at a time, so a failure arriving while one is pending is
		// dropped.
		if (_expectingResolution) {

			Log.d(TAG, "Expecting resolution");
			return;
		} else if (result.hasResolution()) {
			try {			

				_expectingResolution = true;
				// The result arrives through onActivityResult.
				result.startResolutionForResult(GameActivity.getActivity(), GameActivity.RC_GOOGLE_PLAY_GAME);
			} catch (IntentSender.SendIntentException e) {				
				onSignInFailedNative();
				Log.e(TAG,"gpg onConnectionFailed" + e.toString());
			}
		} else {

			// A failure that has no resolution is only logged, and native code gets no callback on
			// this path.
			Log.d(TAG, "Error: " + result.getErrorMessage());
		}
	}

	/**
	 * if already log to google play game services
	 */
	public static boolean getLogginState() {
		// Reports the client's live connection state, and false before init has built a client.
		if(_GoogleApiClient != null)
			return _GoogleApiClient.isConnected();
		return false;
	}


	/**
	 * Silent reconnect: unlike login it leaves _userStartedSignIn false, so failures use the
	 * limited automatic retries.
	 */
	private static void autoLogin() {
		if (_expectingResolution) {

			Log.d(TAG, "can't auto login; expecting resolution");
			return;
		} else if (_GoogleApiClient.isConnected()) {

			Log.d(TAG, "can't auto login; already connected");
			return;
		}

		Log.d(TAG, "auto login");
		_connectionAttempts = 0;
		_userStartedSignIn = false;
		_GoogleApiClient.connect();
	}


	/**
	 * User-driven sign-in. Setting _userStartedSignIn sends every failure to resolution, and
	 * _connectOnStart lets later starts restore the session. The call is ignored while a
	 * resolution is pending, before init, or when already connected.
	 */
	public static void login() {
		if (_expectingResolution) {

			Log.d(TAG, "can't login; expecting resolution");
			return;
		} else if (_GoogleApiClient == null) {

			Log.d(TAG, "can't login; _GoogleApiClient is null");
			return;
		} else if (_GoogleApiClient.isConnected()) {

			Log.d(TAG, "can't login; already connected");
			return;
		}

		Log.d(TAG, "login");
		_connectionAttempts = 0;
		_userStartedSignIn = true;
		_connectOnStart = true;
		_GoogleApiClient.connect();
	}

	public static void logout() {

		// The stored flag is cleared first, so the next init skips auto-login even when the client
		// is not connected now.
		SharedPreferences.Editor editor = GameActivity.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean("GPG", false);
		editor.commit();

		if ((_GoogleApiClient != null) && (_GoogleApiClient.isConnected())) {

			Games.signOut(_GoogleApiClient);
			_GoogleApiClient.disconnect();
		}

		_userStartedSignIn = false;
		_connectOnStart = false;

		// The native sign-out callback fires whether or not a connection existed.
		onSignOut();

	}

	public static void showAchievements() {
		if (_GoogleApiClient != null && _GoogleApiClient.isConnected()) {

			// Opens the achievements screen only when connected; otherwise nothing happens and no
			// callback follows.
			GameActivity.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(_GoogleApiClient), GameActivity.RC_GOOGLE_ACHIEVEMENTS);
		}
	}

	public static void unlockAchievements(String result) {
		if (_GoogleApiClient != null && _GoogleApiClient.isConnected()) {

			// Unlocks by achievement id without waiting for a result, and a disconnected client
			// skips the call.
			Games.Achievements.unlock(_GoogleApiClient, result);
		}
	}

	/**
	 * Handles the outcome of the resolution started in resolve and returns true for any request
	 * code.
	 */
	public static boolean onActivityResult(int request, int response, Intent data) {

		Log.d(TAG, "Activity result:");
		Log.d(TAG, "- request: " + request);
		Log.d(TAG, "- response: " + response + "(" + (response == Activity.RESULT_OK ? "RESULT_OK" : "not OK") + ")");

		// Clears the pending-resolution guard for every result, so later failures can be resolved
		// again.
		_expectingResolution = false;

		if (response == Activity.RESULT_OK) {

			if (_GoogleApiClient == null) {

				onSignInFailedNative();
				return true;
			}

			// connect is asynchronous, so after a fresh connect, success normally arrives later
			// through onConnected. The check below reports success directly only for an already
			// connected client.
			if ((!_GoogleApiClient.isConnected()) && (!_GoogleApiClient.isConnecting())) {

				_GoogleApiClient.connect();
			}

			if (_GoogleApiClient.isConnected()) {

				onSignInSucceededNative();
			}
		} else {

			// A cancelled or failed resolution reports a sign-in failure.
			onSignInFailedNative();
		}

		return true;
	}

	public static void fetchFriends() {
		if (_GoogleApiClient != null && _GoogleApiClient.isConnected()) {

	
			// Loads connected players with a forced reload and keeps only their ids. When the
			// client is not connected, nothing is requested and nothing is reported.
			Games.Players.loadConnectedPlayers(_GoogleApiClient, true).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
				@Override
				public void onResult(Players.LoadPlayersResult result) {
					  if( result.getStatus().isSuccess() ) {
						    Vector<String> res = new Vector<String>();
						    int length = result.getPlayers().getCount();
						    for(int i=0;i<length;i++)
						    {
						    	Player player = result.getPlayers().get(i);
						    	res.add(player.getPlayerId());						    	
						    }
						    // The player buffer is released once the ids are copied into the
						    // vector, before the native call.
						    result.getPlayers().release();
						   // With no connected players this reports success with an empty array.
						   onFetchFriendsSuccessNative(res.toArray(new String[res.size()]));
						  } else {
						   // handle error
						  	onFetchFriendsFailedNative();
						  }	
					
				}
			});
			
		}
		
	
		
	}  

	public static void downloadAvatarImage(String filename, String folder) {
		if (_GoogleApiClient != null && _GoogleApiClient.isConnected()) {


			// Only the high-resolution image is used. A player without one gets the error
			// callback, and a disconnected client gets no callback at all.
			Player player = Games.Players.getCurrentPlayer(_GoogleApiClient);
			if(player.hasHiResImage()){
			    Uri uri = player.getHiResImageUri();
			    // The download task is given the image URI and reports success or failure together
			    // with the file name, which is passed on to native code.
			    new DownloadImageTask(filename,folder,new DownloadImageTask.DownloadImageTaskListener() 
			    {
					
					@Override
					public void onImageDownloaded(boolean success,
							String filename, String message) {
						if(success)
						{
						  onImageDownloadSuccessNative(filename);
						}
						else{
							onImageDownloadErrorNative(filename);
						}
					}
				}).execute(new String[] {uri.toString()});
			}else{
				onImageDownloadErrorNative(filename);
			}
		
		}
		
	
		
	}

	public static void onStart() {
		// Reconnects on start only when a session should be restored, the client is neither
		// connected nor connecting, and no user sign-in is in progress.
		if(_GoogleApiClient!=null && _connectOnStart && !_GoogleApiClient.isConnected() && !_GoogleApiClient.isConnecting() && !_userStartedSignIn)
		{
			Log.e(TAG,"gpg onStart connect");
			_GoogleApiClient.connect();
		}
	}

	public static void onStop() {
		Log.e(TAG,"GPG onStop check");
		if(_GoogleApiClient!=null)
		{
			Log.e(TAG,"GPG onStop isconnected");
			if(_GoogleApiClient.isConnected())
			{
				Log.e(TAG,"GPG onStop disconected");
				_GoogleApiClient.disconnect(); 
			}
		}
		// Cleared even without a connection, so a resolution interrupted by stopping does not
		// block later logins.
		_expectingResolution = false;	
	}

	/*
	 * Native calls
	 */

	public static native void onSignInFailedNative();

	public static native void onServiceVersionUpdateRequieredNative();

	public static native void onSignInSucceededNative();

	public static native void onSignOut();

	public static native void setUserIdNative(String id);

	public static native void setNameNative(String name);

	public static native void onImageDownloadErrorNative(String filename);

	public static native void onImageDownloadSuccessNative(String filename);

	public static native void onFetchFriendsFailedNative();

	public static native void onFetchFriendsSuccessNative(String[] strings);
	
	
	
	
}
