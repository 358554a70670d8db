/*
 * Base activity that loads the default shared preferences and, when the build flag and runtime
 * preferences enable Facebook sharing or login, sets up the Facebook SDK, a login callback and
 * trackers for access token and profile changes. Login results, token changes and profile changes
 * pass through the inner callback classes. These update the shared token and profile fields and
 * forward each event to one optional FbEventListener. The share methods build Open Graph, photo or
 * link content and show it in the native share dialog. Successful shares are reported to the
 * analytics tracker held by the application object.
 */
package com.syvorio.mahjong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

@SuppressLint("Registered")
public class ActivityBase extends FragmentActivity  {

	private static final String LOG_TAG = "ActivityBase";
	
	/**
	 * Read permissions requested by fbLogon.
	 */
	private String[] fbPermissions = { "public_profile", "user_friends" };
	
	/**
	 * Callbacks for Facebook events, set through fbSetEventListener and cleared in onDestroy;
	 * events are dropped while no listener is set.
	 */
	public interface FbEventListener {
		void onAccessTokenChanged(@Nullable  AccessToken newToken);
		void onLoginSuccess(AccessToken newToken);
		void onLoginFailed(Exception e);
		void onProfileChanged(@Nullable Profile profile);
	}
	
	protected SharedPreferences preferences;

	/**
	 * Fixed in onCreate from GameConstants.USE_FACEBOOK and the matching runtime preference; when
	 * both are false, none of the Facebook fields below are set up.
	 */
	private boolean fbShareActive, fbLoginActive;
	private FbEventListener fbListener;
	/**
	 * Stays null unless Facebook is active; onActivityResult and the share dialogs route their
	 * results through it.
	 */
	private CallbackManager callbackManager = null;
	/**
	 * Set in onCreate only when a valid token exists, then replaced by FbProfileListener.
	 */
	private Profile fbProfile;
	private AccessToken fbAccessToken;
	private FbProfileListener profileTracker;
	private FbAccessTokenListener accessTokenTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		fbShareActive = GameConstants.USE_FACEBOOK && GameConstants.RuntimeConfig.FB_SHARE.isTrue(preferences);
		fbLoginActive = GameConstants.USE_FACEBOOK && GameConstants.RuntimeConfig.FB_LOGIN.isTrue(preferences);

		if (fbShareActive || fbLoginActive) {

			// The SDK is initialised before any CallbackManager, token or profile call below.
			FacebookSdk.sdkInitialize(this.getApplicationContext());

			callbackManager = CallbackManager.Factory.create();
			fbAccessToken = AccessToken.getCurrentAccessToken();
			// An expired token counts as logged out, so the profile stays null until the tracker
			// reports one.
			if (fbAccessToken != null && fbAccessToken.isExpired() == false)
				fbProfile = Profile.getCurrentProfile();

			LoginManager lm = LoginManager.getInstance();
			// Login results from fbLogon reach FbLoginCallback through callbackManager.
			lm.registerCallback(callbackManager, new FbLoginCallback());

			// Both trackers are kept so that onDestroy can stop them.
			accessTokenTracker = new FbAccessTokenListener();
			profileTracker = new FbProfileListener();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		super.onActivityResult(requestCode, resultCode, data);
		
        // Facebook login and share dialogs return through here; without this forwarding their
        // callbacks would never run.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
		
	}
	
	@Override
	protected void onDestroy() {
		// The listener is dropped first, so no event is forwarded once destruction begins.
		fbListener = null;
		// The trackers are null when Facebook was inactive in onCreate.
		if (profileTracker != null) profileTracker.stopTracking();
		if (accessTokenTracker != null) accessTokenTracker.stopTracking();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {

		super.onResume();
		
	}


	@Override
	protected void onStart() {

		super.onStart();
		
	}


	@Override
	protected void onStop() {

		super.onStop();
		
	}

	@NonNull
	public String getPrefString(@NonNull String id, @NonNull String defaultValue) {

		// Also falls back to defaultValue when a null string comes back, so the result is never
		// null.
		String pref = preferences.getString(id, defaultValue);
		if (pref == null)
			pref = defaultValue;
		return pref;
	}

	public void fbSetEventListener(FbEventListener listener) {
		this.fbListener = listener;
	}
	
	/**
	 * Reads the SDK's current token, not the cached field; a null or expired token counts as
	 * logged out.
	 */
	public boolean fbIsLoggedIn() {

		AccessToken currentToken = AccessToken.getCurrentAccessToken();
		return (currentToken != null && currentToken.isExpired() == false);
	}
	
	/**
	 * The result arrives in FbLoginCallback by way of onActivityResult and callbackManager.
	 */
	public void fbLogon() {
		LoginManager lm = LoginManager.getInstance();
		lm.logInWithReadPermissions(this, Arrays.asList(fbPermissions));
		
	}
	
	public boolean isFbShareActive() {
		return fbShareActive;
	}
	
	public boolean isFbLoginActive() {
		return fbLoginActive;
	}
	
	public void fbLogoff() {
		LoginManager lm = LoginManager.getInstance();
		lm.logOut();
	}
	
	/**
	 * Returns an empty string, never null, when no profile or name is known.
	 */
	public String fbGetUserName() {
		
		String name = "";
		if (fbProfile != null && fbProfile.getName() != null)
			name = fbProfile.getName();
		
		return name;
	}

	/**
	 * Requires both the share flag and a share dialog that can show Open Graph content.
	 */
	public boolean fbCanPost() {

		return fbShareActive && ShareDialog.canShow(ShareOpenGraphContent.class);

	}

	/**
	 * Builds an Open Graph object of type "<namespace>:board" with the title, the description and
	 * an optional photo. It wraps the object in a "<namespace>:complete" action and shows it in
	 * the native share dialog. Returns true only when that dialog was shown, and false when
	 * posting is not possible or native mode is unavailable.
	 */
	@SuppressWarnings("ConstantConditions")
	public boolean fbShare(Bitmap image, @NonNull final String title, @NonNull String description) {
		
		boolean canPost = false;
		// fbCanPost being true implies fbShareActive, so callbackManager is non-null for
		// registerCallback below.
		if (fbCanPost()) {
			
			String fbNamespace = GameConstants.gameIdentity.getFbNamespace();
			ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder()
			.putString("og:type", fbNamespace + ":board")
			.putString("og:title", title)
			.putString("og:description", description)
			.putString("og:url", "https://facebook.com/TaDahApps");
			
			// Without an image, the object is shared with no og:image.
			if (image != null) {
				SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(image)
				.setUserGenerated(true)
				.build();
				object.putPhoto("og:image", photo);
			}
			
			ShareOpenGraphAction.Builder action = new ShareOpenGraphAction.Builder()
			.setActionType(fbNamespace + ":complete")
			.putObject("board", object.build());
			
			// The preview property name must match the "board" key used in putObject above.
			@SuppressWarnings("deprecation")
			final ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
			.setPreviewPropertyName("board")
			.setAction(action.build())
			.build();

			final ShareDialog shareDialog = new ShareDialog(this);
			if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
				shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
					// Per-dialog flag, so the retry in onError runs at most once and a second
					// error ends the attempt.
					boolean haveErrored = false;
					@Override
					public void onSuccess(Sharer.Result result) {
						// A successful share is recorded as a social hit whose target is the
						// title; it is skipped if the application returns no tracker.
						Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
						if (tracker != null) {
							tracker.send(new HitBuilders.SocialBuilder()
									.setNetwork("Facebook")
									.setAction("Share")
									.setTarget(title)
									.build());
						}
					}

					@Override
					public void onCancel() {
						// do nothing
					}

					@Override
					public void onError(FacebookException e) {
						// retry the share once
						if (!haveErrored) {
							haveErrored = true;
							shareDialog.show(content);
						}
					}
				});
				shareDialog.show(content);
				// True means the dialog was shown, not that the user finished sharing.
				canPost = true;
			} else
				Log.i(LOG_TAG, "fbShare: Cannot show dialog natively!!");

		}
		
		return canPost;
	}

	/**
	 * Shares a photo when an image is given and photo content can be shown; otherwise it shares a
	 * link built from string resources. Example: with a null image, canPostPhoto is false, so a
	 * link is used if link content can be shown. If neither can be shown, content stays null and
	 * false is returned.
	 */
	@SuppressWarnings("ConstantConditions")
	public boolean fbSharePhoto(Bitmap image, @NonNull final String title, @NonNull String description) {

		boolean canPost = false;
		if (fbCanPost()) {

			boolean canPostPhoto = image != null && ShareDialog.canShow(SharePhotoContent.class);
			// Excludes the photo case, so at most one content type is built.
			boolean canPostLink = !canPostPhoto && ShareDialog.canShow(ShareLinkContent.class);

			ShareContent content = null;
			if (canPostLink) {
				content = new ShareLinkContent.Builder()
						.setContentTitle(title)
						.setContentDescription(description)
						.setImageUrl(Uri.parse(getString(R.string.facebook_feed_icon, GameConstants.gameIdentity.getFBIcon())))
						.setContentUrl(Uri.parse(getString(R.string.facebook_feed_link, GameConstants.gameIdentity.getFBPageName())))
						.build();

			}

			if (canPostPhoto) {
				SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(image)
					.setUserGenerated(true)
					.setCaption(description)
					.build();

				content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			}

			// Returns false without logging when native mode is unavailable.
			if (content != null) {
				final ShareDialog shareDialog = new ShareDialog(this);
				// A final copy lets the anonymous callback show the same content again on error.
				final ShareContent sharedContent = content;
				if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
					shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
						boolean haveErrored = false;
						@Override
						public void onSuccess(Sharer.Result result) {
							Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
							if (tracker != null) {
								tracker.send(new HitBuilders.SocialBuilder()
										.setNetwork("Facebook")
										.setAction("Share")
										.setTarget(title)
										.build());
							}
						}

						@Override
						public void onCancel() {
							// do nothing
						}

						@Override
						public void onError(FacebookException e) {
							// retry the share once
							if (!haveErrored) {
								haveErrored = true;
								shareDialog.show(sharedContent);
							}
						}
					});
					shareDialog.show(content);
					canPost = true;
				}
			}
		}

		return canPost;
	}

	/**
	 * Identity mapping that subclasses can override.
	 */
	public String getAnalyticsScreenName(String name) {
		
		return name;
	}
	
	/**
	 * The cast requires the application object to be an ApplicationBase.
	 */
	public Tracker getTracker(ApplicationBase.TrackerName trackerId) {

		ApplicationBase application = (ApplicationBase) getApplication();
		return application.getTracker(trackerId);
	}
	
	/**
	 * Stores the new token and reports success or failure to the listener; a cancellation is
	 * ignored.
	 */
	class FbLoginCallback implements FacebookCallback<LoginResult> {
		
		FbLoginCallback() {
		}
		
		final String LOG_TAG = ":FbLoginCallback";
		
		@Override
		public void onSuccess(LoginResult loginResult) {
			
			fbAccessToken = loginResult.getAccessToken();

			if (fbListener != null)
				fbListener.onLoginSuccess(loginResult.getAccessToken());
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException e) {
			
			if (fbListener != null)
				fbListener.onLoginFailed(e);
		}
		
	}

	/**
	 * Keeps fbAccessToken in step with the SDK's current token, including a null token after
	 * logout.
	 */
	class FbAccessTokenListener extends AccessTokenTracker {

		final String LOG_TAG = ":FbAccessTokenListener";

		FbAccessTokenListener() {
			super();
		}

		@Override
		protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

			fbAccessToken = currentAccessToken;
			if (fbListener != null)
				fbListener.onAccessTokenChanged(currentAccessToken);
		}
	}

	/**
	 * Keeps fbProfile current so that fbGetUserName reflects the latest profile.
	 */
	class FbProfileListener extends ProfileTracker {

		@Override
		protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			fbProfile = currentProfile;

			if (fbListener != null)
				fbListener.onProfileChanged(currentProfile);
		}
	}

}
