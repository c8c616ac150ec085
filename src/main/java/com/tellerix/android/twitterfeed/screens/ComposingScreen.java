/*
 * Runs the tweet composing panel in reply or quote mode: the show methods prefill the message from
 * the saved draft for that mode or from the tweet, hideView writes the text back into that draft,
 * and the text watcher keeps the counter and post button in step. Camera and gallery activities
 * report back through onActivityResult, and location comes from network provider updates that stop
 * after the first fix or when the panel hides. The command listener shows a spinner while a post
 * runs and on success hides the panel and drops the draft. The view fields must be set before any
 * show or hide method runs, since those methods use them directly.
 */
package com.tellerix.android.twitterfeed.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.interfaces.OnTwitter4jCommandListener;
import com.tellerix.android.twitterfeed.interfaces.ScreenSwitcher;
import com.tellerix.android.twitterfeed.models.TemplateLogic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ComposingScreen extends IScreen implements LocationListener {

	protected final static String TAG = ComposingScreen.class.getSimpleName();

	RelativeLayout mComposingView;
	RelativeLayout mSpinnerView;
	MultiAutoCompleteTextView mUserMessage;

	Button mPostButton;
	TextView mCharsCounter;

	TextView mLocationTextView;
	
	private Uri mCameraUri;

	/**
	 * Attachment panel
	 */

	RelativeLayout mAttachmentPanel;

	ImageView mAttachmentIcon;
	ImageView mAttachmentImage;

	ImageView mPanelCamera;
	ImageView mPanelGallery;
	ImageView mPanelLocation;
	ImageView mPanelBack;

	/**
	 * Selects which draft slot hideView writes and which one a successful post clears.
	 */
	boolean bReplyScreen;

	long mInReplyToStatusId;
	/**
	 * Drafts are kept per mode, not per tweet, so opening reply mode for another tweet brings back
	 * the last reply text.
	 */
	String mLastReplyMessage;
	String mLastQuoteMessage;

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateCharsCount(s.toString());
		}

		public void afterTextChanged(Editable s) {
		}
	};

	void updateCharsCount(String s) {
		// Starts from the 140 character limit; an attachment costs 21 more. A 130 character
		// message with an attachment leaves 140 - 21 - 130 = -11, which turns the counter red and
		// disables posting; empty text also disables it.
		int count = 140;

		// an attached image takes up part of the message length
		if (mAttachmentFilePath != null) {
			count -= 21;
		}

		count -= s.length();

		if (count < 0) {
			mCharsCounter.setTextColor(0xFFFF0000);
			mPostButton.setEnabled(false);
		} else {

			mCharsCounter.setTextColor(0xFFFFFFFF);
			mPostButton.setEnabled(s.length() > 0 ? true : false);
		}

		mCharsCounter.setText(String.valueOf(count));
	}

	private final MultiAutoCompleteTextView.Tokenizer mAtTokenizer = new MultiAutoCompleteTextView.Tokenizer() {

		public int findTokenStart(CharSequence text, int cursor) {
			// Walks back from the character before the cursor to the nearest '@' and returns its
			// index, so the token includes the '@': in "hi @bo" with the cursor at 6 it returns 3.
			// Without an '@' it returns the cursor, meaning no token.
			int i = cursor - 1;
			while (i >= 0 && text.charAt(i) != '@') {
				i--;
			}
			return i >= 0 ? i : cursor;
		}

		public int findTokenEnd(CharSequence text, int cursor) {
			final int N = text.length();
			int i = cursor;
			while (i < N) {
				// A token ends at the next space, the next '@' or the end of the text.
				if (text.charAt(i) == ' ' || text.charAt(i) == '@') {
					return i;
				} else {
					i++;
				}
			}
			return N;
		}

		public CharSequence terminateToken(CharSequence text) {
			// Returns the completion unchanged, so no space or separator is added after it.
			return text;
		}
	};	

	public ComposingScreen(Activity activity, ScreenSwitcher screenSwitcher) {
		super(activity, screenSwitcher);
	}

	public Boolean isVisible() {
		// Reports false until the composing view has been assigned.
		if (mComposingView != null) {
			return (mComposingView.getVisibility() == View.VISIBLE) ? true : false;
		} else {
			return false;
		}

	}
	
	@Override
	public void initView(View v, LayoutInflater li) {
	}

	public void showViewAsReplyScreen(TweetFull tweetFull) {
		mLastLocation = null;
		mLocationTextView.setVisibility(View.GONE);
		bReplyScreen = true;
		if (mLastReplyMessage != null) {
			mUserMessage.setText(mLastReplyMessage);
		} else {
			// With no saved draft a reply starts as "@name " with a trailing space, so typing can
			// follow at once.
			mUserMessage.setText("@" + tweetFull.mTweetRealName + " ");
		}

		mUserMessage.setSelection(mUserMessage.getText().length());

		mInReplyToStatusId = tweetFull.mTweetID;

		// Clears any earlier attachment and recounts, so each opening starts without one.
		removeAttachment();

		mComposingView.setVisibility(View.VISIBLE);
		mComposingView.requestFocus();
	}

	public void showViewAsQuoteScreen(TweetFull tweetFull) {
		mLastLocation = null;
		mLocationTextView.setVisibility(View.GONE);

		bReplyScreen = false;
		if (mLastQuoteMessage != null) {
			mUserMessage.setText(mLastQuoteMessage);
		} else {
			mUserMessage.setText(tweetFull.mTweetText);
		}

		mUserMessage.setSelection(mUserMessage.getText().length());

		mInReplyToStatusId = tweetFull.mTweetID;

		removeAttachment();

		mComposingView.setVisibility(View.VISIBLE);
		mComposingView.requestFocus();
	}
	
	public void hideKeyboard() {
		// hide keyboard if it's shown
		InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mUserMessage.getWindowToken(), 0);		
	}	

	public void hideView() {
		if (bReplyScreen) {
			mLastReplyMessage = mUserMessage.getText().toString();
		} else {
			mLastQuoteMessage = mUserMessage.getText().toString();
		}

		// Stops updates launchLocation may have started, so no fix arrives while the panel is
		// hidden.
		locationManager.removeUpdates(this);
		hideKeyboard();
		mComposingView.setVisibility(View.GONE);
	}

	public void launchCamera() {
		hideKeyboard();
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File directory = new File(TwitterContext.SAVE_CAMERA_IMAGES_PATH);
		if (!directory.exists()) {
			boolean successful = directory.mkdirs();
			if (!successful) {
				Log.d(TAG, "Could not save photo...");
				Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_error_cannot_save_camera_shoot), Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The fixed file name means each capture overwrites the previous one.
		File photo = new File(directory, "camerashot" + ".jpg");
		// Kept in a field because onCameraResult reads the picture's path from this URI, not from
		// the result intent.
		mCameraUri = Uri.fromFile(photo);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);

		// This request code must match the camera case in onActivityResult. The gallery request
		// works the same way.
		getAppContext().startActivityForResult(cameraIntent, TwitterContext.ACTIVITY_RESULT_CAMERA);
	}

	public void launchGallery() {
		hideKeyboard();
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://media/external/images/media"));
		getAppContext().startActivityForResult(galleryIntent, TwitterContext.ACTIVITY_RESULT_GALLERY);
	}

	Location mLastLocation;
	/**
	 * A field initializer, so it runs after the IScreen constructor has returned.
	 */
	LocationManager locationManager = (LocationManager)getAppContext().getSystemService(Context.LOCATION_SERVICE);;

	public void launchLocation() {
		hideKeyboard();
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {		
			mLocationTextView.setVisibility(View.VISIBLE);
			mLocationTextView.setText(mLocationTextView.getContext().getResources().getString(R.string.tw_waiting_location));
			// Drops any earlier registration of this listener before asking again, so repeated
			// taps keep a single request; updates come at most every 1000 ms with no minimum
			// distance.
			locationManager.removeUpdates(this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		} else {
			mLocationTextView.setVisibility(View.GONE);
			Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_error_no_location_provider_available), Toast.LENGTH_LONG).show();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + (data != null ? data.toString() : ""));
		// Only the request codes used by launchCamera and launchGallery are handled; any other is
		// ignored.
		switch (requestCode) {
			case TwitterContext.ACTIVITY_RESULT_GALLERY:
				onGalleryResult(resultCode, data);
				break;
			case TwitterContext.ACTIVITY_RESULT_CAMERA:
				onCameraResult(resultCode, data);
				break;
			default:
				break;
		}
	}

	private void onGalleryResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			String[] projection = { MediaColumns.DATA };
			// Resolves the picked content URI to a file path through the MediaColumns.DATA column
			// of the first row, assuming the result intent carries a data URI on RESULT_OK.
			Cursor cursor = getAppContext().getContentResolver().query(selectedImageUri, projection, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(projection[0]);
			String selectedImagePath = cursor.getString(columnIndex);
			cursor.close();
			Log.e(TAG, "onGalleryResult: " + selectedImagePath);
		} else {
			Log.e(TAG, "onGalleryResult code " + resultCode);
		}
	}

	private void onCameraResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Relies on launchCamera having set mCameraUri before the camera started.
			String cameraImagePath = mCameraUri.getPath();
			Log.e(TAG, "onCameraResult: " + cameraImagePath);
		} else {
			Log.e(TAG, "onCameraResult code " + resultCode);
		}

	}

	private String mAttachmentFilePath = null;

	private void setAttachment(int iconResId, String filePath) {
		// Set before resizing and counting, so resizeImage works on this path and updateCharsCount
		// subtracts the 21 attachment characters.
		mAttachmentFilePath = filePath;

		Log.e(TAG, "setAttachment: " + mAttachmentFilePath);
		
		try {
			resizeImage(mAttachmentFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mAttachmentImage.setImageDrawable(Drawable.createFromPath(mAttachmentFilePath));
		mAttachmentIcon.setImageResource(iconResId);
		mAttachmentPanel.setVisibility(View.VISIBLE);

		updateCharsCount(mUserMessage.getText().toString());
	}

	private void resizeImage(String filePath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without loading pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bmOptions);

		int srcWidth = bmOptions.outWidth;
		int srcHeight = bmOptions.outHeight;

		if (TemplateLogic.isImageAllowed(srcWidth, srcHeight)) {
			Log.d(TAG, "resizeImage " + bmOptions.outWidth + "x" + bmOptions.outHeight + " -> already small");
		} else {
			int inSampleSize = 1;
			while (TemplateLogic.isImageAllowed(srcWidth, srcHeight)) {
				srcWidth /= 2;
				srcHeight /= 2;
				inSampleSize *= 2;
			}

			Log.d(TAG, "resizeImage " + bmOptions.outWidth + "x" + bmOptions.outHeight + " -> " + srcWidth + "x" + srcHeight);

			// A sample size of n decodes about 1/n of each dimension, and RGB_565 takes 2 bytes
			// per pixel instead of the 4 of ARGB_8888.
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inDither = false;
			bmOptions.inSampleSize = inSampleSize;
			bmOptions.inScaled = false;
			bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap resizedBitmap = BitmapFactory.decodeFile(filePath, bmOptions);

			try {
				// This overwrites the source file in place, so it has to come after the decode
				// above, which has already read the file into memory.
				FileOutputStream outputStream = new FileOutputStream(filePath);
				try {
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
				} finally {
					outputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Frees the bitmap's pixel memory as soon as the file is written.
			resizedBitmap.recycle();
		}

	}

	private void removeAttachment() {
		// Cleared before updateCharsCount so the 21 attachment characters return to the count.
		mAttachmentFilePath = null;
		mAttachmentImage.setImageDrawable(null);
		mAttachmentPanel.setVisibility(View.GONE);
		updateCharsCount(mUserMessage.getText().toString());
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Only the first fix is kept; updates stop as soon as one arrives.
			locationManager.removeUpdates(this);
			mLastLocation = location;
			Log.e(TAG, "onLocationChanged " + location.toString());
			final double latitude = mLastLocation.getLatitude();
			final double longitude = mLastLocation.getLongitude();
			// Three decimals, so a latitude of 12.3456 shows as 12.346; String.format uses the
			// default locale, so the separator may be a comma.
			final String latlonString = String.format("lat: %3.3f, lon: %3.3f", latitude, longitude);
			mLocationTextView.setText(latlonString);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	final OnTwitter4jCommandListener mTwitter4jCommandListener = new OnTwitter4jCommandListener() {

		@Override
		public void onOnTwitter4jCommandDone(int result, boolean cancelled, String message) {
			Log.d(TAG, "onOnTwitter4jCommandDone: " + result);
			Log.d(TAG, "onOnTwitter4jCommandDone: " + message);			

			mSpinnerView.setVisibility(View.GONE);

			// A result of 0 means the post succeeded; on any other result the panel stays open
			// with its text for another try.
			if (result == 0) {
				Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_success), Toast.LENGTH_LONG).show();
				hideView();
				// hideView has just saved the text into this mode's draft, so the draft is cleared
				// after it to make the next opening start fresh.
				if (bReplyScreen) {
					mLastReplyMessage = null;
				} else {
					mLastQuoteMessage = null;
				}
			} else {				
				Toast.makeText(getAppContext(), getAppContext().getString(R.string.tw_toast_error_generic), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onOnTwitter4jCommandPreExecute(String message) {
			// Shown before the command runs and hidden in onOnTwitter4jCommandDone whatever the
			// result.
			mSpinnerView.setVisibility(View.VISIBLE);
		}
	};

}
