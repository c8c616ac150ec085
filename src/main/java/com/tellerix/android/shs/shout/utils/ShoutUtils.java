/*
 * Static helpers for the shout screens, covering three kinds of work. The first is alert dialogs
 * for sign-in, sign-out, network, location, unsent-draft and friend-tagging cases. The second is
 * checks for connectivity, location providers and Facebook and Twitter sessions, and the third is
 * decoding a photo file into a bitmap held within normal or panoramic bounds. The two
 * friend-tagging dialogs store their "don't show" checkbox in the PREFS_NAME preferences, each
 * under its own key, before calling the listener's postShout. The location dialog and
 * launchLocationSettings cast the Context to Activity, so they need an Activity.
 */
package com.tellerix.android.shs.shout.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.inqtwitterfeedlib.TwitterAuthentication;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.app.PresenterListener;
import com.tellerix.android.shs.shout.app.ShoutFragment;
import com.tellerix.android.shs.shout.data.Shout.ShoutNetworksEnum;
import com.tellerix.android.util.ConnectivityUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ShoutUtils {

	/**
	 * Preferences file written by saveCheckBoxStatus; KEY_SKIP_MESSAGE holds the checkbox of
	 * displayDropFriendsDialog and KEY_DROP_LOCATION_FRIENDS holds that of
	 * displayDropLocationFriendsDialog.
	 */
	public static final String PREFS_NAME = "drop_friends_warning";
	public static final String KEY_SKIP_MESSAGE = "skip_message";
	public static final String KEY_DROP_LOCATION_FRIENDS = "drop_location_friends";
	
	/**
	 * Compared with width divided by height in integer arithmetic, so 2000x1000 counts as
	 * panoramic and 1999x1000 does not.
	 */
	private static final int PANAROMIC_ASPECT_RATIO = 2;
    /**
     * Bounds in pixels for resizeBitmap: 720x960 for normal images, 2048x359 for panoramas.
     */
    private static final int NORMAL_IMAGE_WIDTH = 720;
    private static final int NORMAL_IMAGE_HEIGHT = 960;
    private static final int PAN_IMAGE_WIDTH = 2048;
    private static final int PAN_IMAGE_HEIGHT = 359;
	
	public static void showSignOutErrorDialog(Context context,
			ShoutNetworksEnum network) {
		String errorMessage = "";
		// A network other than Facebook or Twitter leaves the message empty, but the dialog still
		// shows.
		switch (network) {
		case SHOUT_FACEBOOK:
			errorMessage = (String) context.getText(R.string.fb_signout_error);
			break;
		case SHOUT_TWITTER:
			errorMessage = (String) context
					.getText(R.string.twitter_signout_error);
			break;

		default:
			break;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setTitle(context
				.getText(R.string.signout_error_title));
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(context.getText(R.string.ok),
				new DialogInterface.OnClickListener() {
					// OK only dismisses the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
	}

	public static void showNetworkErrorDialog(Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setTitle(context
				.getText(R.string.network_error_title));
		alertDialog.setMessage(context.getText(R.string.network_error));
		alertDialog.setButton(context.getText(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

		alertDialog.show();
	}

	/**
	 * Settings opens the system location settings, and Skip finishes the host activity. Back
	 * presses and outside touches are disabled, so one of the two buttons must be pressed.
	 */
	public static void showlocationServiceErrorDialog(final Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setTitle(context
				.getText(R.string.location_service_not_enabled_title));
		alertDialog.setMessage(context
				.getText(R.string.location_service_not_enabled));
		alertDialog.setButton(context.getText(R.string.settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchLocationSettings(context);
					}
				});

		alertDialog.setButton2(context.getText(R.string.skip),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);

		alertDialog.show();
	}

	public static void showUnsentDraftDialog(ShoutFragment fragment,
			Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// set title
		alertDialogBuilder.setTitle(context
				.getText(R.string.unsent_draft_title));

		// set dialog message
		alertDialogBuilder
				.setMessage(context.getText(R.string.unsent_draft_message));

		// The fragment handles both buttons and tells them apart by the which argument; the dialog
		// cannot be cancelled any other way.
		alertDialogBuilder.setPositiveButton(context.getText(R.string.ok),
				fragment);

		alertDialogBuilder.setNegativeButton(context.getText(R.string.cancel),
				fragment);

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		alertDialogBuilder.setCancelable(false);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	public static boolean isNetworkConnected(Context context) {
		return ConnectivityUtils.isConnected(context);
	}

	/**
	 * Returns true only when getAuthenticatedLib returns a non-null lib; an AuthenticationFailure
	 * is logged and gives false.
	 */
	public static boolean isCurrentFBSessionActive(Context context) {
		FacebookLib fblib = null;
		try {
			fblib = FacebookLib.getAuthenticatedLib(context);
		} catch (AuthenticationFailure e) {
			Log.d("Fragment", "User not authenticated " + e.getMessage());
		}
		return (fblib != null && true) ? true : false;
	}

	@SuppressWarnings("finally")
	public static boolean isCurrentTwitterSessionActive(final Context context) {
		boolean isValid = false;

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Callable<Boolean> callable = new Callable<Boolean>() {

			@Override
			public Boolean call() {

				return TwitterAuthentication.isSocialLibAuthenticated(context);
			}

		};

		Future<Boolean> result = executorService.submit(callable);
		executorService.shutdown();

		// any failure while checking leaves the session reported as invalid
		try {
			if (result != null) {
				isValid = result.get().booleanValue();
			}
		} catch (InterruptedException e) {
			Log.d("Could not validate twitter session. ", e.getMessage());
		} catch (java.util.concurrent.ExecutionException e) {
			Log.d("Could not validate twitter session. ", e.getMessage());
		} finally {
			return isValid;
		}
	}

	public static boolean isLocationSettingsEnabled(Context context) {
		boolean isSettingsEnabled = false;

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Either provider being enabled is enough; a null LocationManager gives false.
		if (null != lm) {
			boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			isSettingsEnabled = (gpsEnabled || networkEnabled);
		}

		return isSettingsEnabled;
	}
	
	private static void launchLocationSettings(final Context context){
		 // The settings screen is started with request code 1, so its result comes back to the
		 // activity's onActivityResult with that code.
		 Intent gpsOptionsIntent = new Intent(  
	                Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                
		 // context is an activity
	    ((Activity)context).startActivityForResult(gpsOptionsIntent, 1);  
	}
	
	private static void saveCheckBoxStatus(Context context, String key, boolean checkBoxState)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = settings.edit();
		sharedPrefEditor.putBoolean(key, checkBoxState);
		// commit writes to storage before returning, so the checkbox state is saved before the
		// caller goes on to postShout.
		sharedPrefEditor.commit();

	}
	
	/**
	 * OK stores the checkbox state under KEY_SKIP_MESSAGE and then calls postShout, while Cancel
	 * closes without posting. The dialog cannot be cancelled any other way. The layout is inflated
	 * with no parent so it can be set as the dialog's view.
	 */
	public static void displayDropFriendsDialog(LayoutInflater inflater, final PresenterListener listener){
	
		final View checkboxLayout = inflater.inflate(R.layout.drop_friends_warning, null);
		final Context context = inflater.getContext();
		OnClickListener onOkListener = new DialogInterface.OnClickListener() {
			
			@Override public void onClick(DialogInterface dialog, int whichButton) {
				//Save checkbox status
				CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.dont_show_checkbox);
				ShoutUtils.saveCheckBoxStatus(context, KEY_SKIP_MESSAGE, checkbox.isChecked());
				//Continue posting with selected facebook friends
				listener.postShout();
				 
			}
		}; 
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.tagged_friends)
		.setIcon(R.drawable.ic_network_facebook)
		.setView(checkboxLayout) 
		.setMessage(R.string.tag_with_message)
		.setPositiveButton(R.string.ok, onOkListener) 
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Same flow as displayDropFriendsDialog, except that the checkbox goes under
	 * KEY_DROP_LOCATION_FRIENDS and the message is tag_with_video.
	 */
	public static void displayDropLocationFriendsDialog(LayoutInflater inflater, final PresenterListener listener){
		
		final View checkboxLayout = inflater.inflate(R.layout.drop_friends_warning, null);
		final Context context = inflater.getContext();
		OnClickListener onOkListener = new DialogInterface.OnClickListener() {
			
			@Override public void onClick(DialogInterface dialog, int whichButton) {
				//Save checkbox status
				CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.dont_show_checkbox);
				ShoutUtils.saveCheckBoxStatus(context, KEY_DROP_LOCATION_FRIENDS, checkbox.isChecked());
				//Continue posting with selected facebook friends
				listener.postShout();
				 
			}
		}; 
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.tagged_friends)
		.setIcon(R.drawable.ic_network_facebook)
		.setView(checkboxLayout) 
		.setMessage(R.string.tag_with_video)
		.setPositiveButton(R.string.ok, onOkListener) 
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Informational only: OK closes it and nothing else happens.
	 */
	public static void displayPostNotAllowedDialog(Context context){
		new AlertDialog.Builder(context)
		.setTitle(R.string.tagged_friends)
		.setIcon(R.drawable.ic_network_facebook)
		.setMessage(R.string.tag_without_message)
		.setNeutralButton(R.string.ok, null)
		.setCancelable(false)
		.show();
	}
	
	
	
	/**
	 * A generic method which shows network(as argument) sign-in error dialog
	 */
	public static void showSignInDialog(Context context, ShoutNetworksEnum... networks) {
		String signInErrorMessage = "";

		// Only the first network is used. No arguments selects the both-networks message, while an
		// explicit null array, a null first element or any other network leaves the message empty.
		if (networks!=null && networks.length == 0) {
			//no network given, display dialog for both networks
			signInErrorMessage = (String) context.getText(R.string.sign_in_to_both);
		} else if (networks != null && networks.length > 0) {
			ShoutNetworksEnum network = networks[0];
			if (null != network) {
				switch (network) {
				case SHOUT_TWITTER:
					signInErrorMessage = (String) context.getText(R.string.sign_in_to_tw);
					break;
				case SHOUT_FACEBOOK:
					signInErrorMessage = (String) context.getText(R.string.sign_in_to_fb);
					break;
				default:
					break;
				}
			}
		}

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getText(R.string.sign_in));
		alertDialog.setMessage(signInErrorMessage);
		alertDialog.setButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	public static Bitmap resizeBitmap(Context context, Uri photoUri) {
		
		Bitmap bitmap;
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		
		//Get the original dimensions
		dbo.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode fills only outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(photoUri.getPath(), dbo);
		int originalWidth = dbo.outWidth;
		int originalHeight = dbo.outHeight;
		
		int maxWidth = NORMAL_IMAGE_WIDTH;
		int maxHeight = NORMAL_IMAGE_HEIGHT;
		
		if(isPanaroma(originalWidth, originalHeight))
		{
			maxWidth = PAN_IMAGE_WIDTH;
			maxHeight = PAN_IMAGE_HEIGHT;
		}
		
		// For a normal 3000x4000 photo, both ratios are about 4.17, so the else branch gives
		// newDimension 720 and inSampleSize 3000/720 = 4, decoding about 750x1000.
		if(originalWidth > maxWidth || originalHeight > maxHeight)
		{
			float widthRatio = (float) originalWidth / maxWidth;
			float heightRatio = (float) originalHeight / maxHeight;
			
			//new dimension
			float newDimension;
			
			//choose larger one, to make sure thumbnail dimension not exceed the view dimension
			if(widthRatio > heightRatio)
			{
				newDimension = maxWidth;
			}
			else
			{
				// When height is the limiting side, the original width divided by heightRatio
				// becomes the target width.
				newDimension = originalWidth / heightRatio;
			}
			
			float ratio = originalWidth / newDimension;
			
			//it means the image is already smaller than new dimension so we use original one
			
			if(ratio > 1)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
	            // Integer division after truncating newDimension, so any ratio below 2 gives 1 and
	            // skips the subsampled decode.
	            options.inSampleSize = originalWidth/(int)newDimension;
	            
	            if(options.inSampleSize > 1)
	            {
	            	bitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);
	            	return bitmap;
	            }
	            else
	            {
	            	//For panaromic pitcures
	            	if(isPanaroma(originalWidth, originalHeight))
	            	{
	            		// Float division. For a 3000x600 panorama, the aspect ratio is 5,
	            		// inSampleSize comes out as 1, and the image is scaled to 2048x409.
	            		float aspectRatio = (float) originalWidth / originalHeight;
	            		bitmap = BitmapFactory.decodeFile(photoUri.getPath());
	            		// The panorama is decoded at full size first, then scaled with filtering
	            		// to exactly maxWidth wide.
	            		bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (int)(maxWidth/aspectRatio), true);
	            		return bitmap;
	            	}
	            }
				
			}
		}
		
		// Reached when the image fits the bounds, or when inSampleSize is 1 for a non-panoramic
		// image. For example, 800x1000 gives widthRatio 1.11, newDimension 720 and inSampleSize 1,
		// so it is decoded at full 800x1000. decodeFile returns null when the file cannot be
		// decoded.
		bitmap = BitmapFactory.decodeFile(photoUri.getPath());
		
		return bitmap;
		
	}
	
	private static boolean isPanaroma(int originalWidth, int originalHeight)
	{
		// Guards the division below, so a zero height is never treated as panoramic.
		if(originalHeight == 0)
		{
			return false;
		}
		
		if((originalWidth/originalHeight) >= PANAROMIC_ASPECT_RATIO)
		{
			return true;
		}
		
		return false;
	}
	
}
