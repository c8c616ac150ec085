/*
 * Holds the composing logic for one post and stores it in the static sShout, so every presenter
 * instance works on the same draft. The flow is in three steps. First, the launch methods start
 * camera or gallery activities with the ACTIVITY_RESULT_* request codes. Second, the matching
 * on*Result callbacks store the chosen URI in sShout and refresh the preview, character count and
 * post button through mIFragment. Third, the predicate methods over sShout decide whether
 * validateAndPost sends at once, warns first or refuses, and postShout hands the draft to
 * ShoutService, resets it and finishes the activity. The pending camera URIs survive activity
 * recreation through saveState and restoreState, and subclasses supply the network-specific views
 * and session check.
 */
package com.tellerix.android.shs.shout.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.ShoutAnalytics;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.publishers.ShoutService;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.android.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main Fragment's (@link ShoutFragment) logic is implemented here, to make subclassing Fragment class easier. This class acts as a middle layer (and single point) for data manipulations (View layer -> Server layer, Server layer -> View layer or any other), between Main Fragment (@link view.ShoutFragment) and
 * services ( e.g. {@link ShoutService}). Class handles all requests coming from the the UI (from {@link IFragmentView}) and based on that either makes calls to postShout() method or updates each view's state (via {@link IFragmentView} )...etc. All business logic (functionalities) is implemented
 * here.
 * 
 * Each social network (Facebook and Twitter) maintains it own {@link Presenter} class. Presenter is loaded from {@link PresenterFactory} class, based on which social network is selected.
 * 
 */
public abstract class Presenter implements PresenterListener {
    /**
     * The log tag is the fragment's simple class name, so log lines from this class appear under
     * the fragment's tag.
     */
    private static final String TAG = ShoutFragment.class.getSimpleName();

    /**
     * The constructor guarantees this is never null.
     */
    protected IFragmentView mIFragment;
    protected Context mContext;

    /**
     * Passed as the data of the ACTION_PICK intent for images, so the picker returns a content URI
     * that getFilePathUri later turns into a file path.
     */
    private static final String GALLERY_PATH = "content://media/external/images/media";
    private static final String VIDEO_TYPE = "video/*";

    /**
     * Request codes handed to mIFragment.startActivity so the results can be told apart; the six
     * values 1 to 6 are all distinct.
     */
    public static final int ACTIVITY_RESULT_CAMERA = 1;
    public static final int ACTIVITY_RESULT_FRIENDS = 2;
    public static final int ACTIVITY_RESULT_PLACES = 3;
    public static final int ACTIVITY_RESULT_GALLERY_IMAGE = 4;
    public static final int ACTIVITY_RESULT_GALLERY_VIDEO = 5;
    public static final int ACTIVITY_RESULT_VIDEO = 6;

    /**
     * This field is static and every constructor overwrites it, so all instances share the panel
     * width of the most recently built presenter; scaleImage treats it as the widest preview
     * allowed.
     */
    private static int mImageWidth;

    /**
     * Evaluated once when the class loads; both camera launchers write their captures into this
     * directory.
     */
    private static final String SAVE_CAMERA_IMAGES_PATH = Environment.getExternalStorageDirectory() + "/temp";

    /**
     * Set when the photo camera starts and carried through saveState and restoreState; nothing
     * else in this class reads it.
     */
    private long mImageShotTime;
    /**
     * These are the target files given to the camera. onCameraResult and onVideoCameraResult read
     * them back instead of reading the result Intent.
     */
    private Uri mImageUri;
    private Uri mVideoUri;

    /**
     * One draft is shared by the Facebook and Twitter presenters, so text and attachments stay
     * when the network changes, except for what clearNetworkSpeficData removes.
     */
    protected static Shout sShout = new Shout();
    private ShoutAnalytics mAnalytics;

    /**
     * Package-private, so it is built through PresenterFactory. The context must be an Activity,
     * because getPanelWidth casts it while the constructor runs.
     */
    Presenter(IFragmentView ifragment, Context context, ShoutAnalytics analytics) {
        if (ifragment == null) throw new NullPointerException("iFragment cannot be null");

        mIFragment = ifragment;
        mContext = context;
        mImageWidth = getPanelWidth();
        mAnalytics = analytics;
    }

    public void launchCamera() {
        launchPhotoCamera();
    }

    public void launchVideoCamera() {
        mAnalytics.trackAttachVideoFromCamera(sShout.getNetwork());
        // If mkdirs fails, the failure is only logged and the capture is still launched toward the
        // same path.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        File path = new File(SAVE_CAMERA_IMAGES_PATH);
        if (!path.exists()) {
            boolean pathCreated = path.mkdirs();
            if (!pathCreated) Log.d(TAG, "Could not save clicked photo...");
        }
        // The file is named after the current time in milliseconds; a launch at millisecond 1234
        // would target temp/1234.mp4.
        File photo = new File(path, String.valueOf(System.currentTimeMillis()) + ".mp4");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // Stored so that onVideoCameraResult can attach the recorded file.
        mVideoUri = Uri.fromFile(photo);

        mIFragment.startActivity(cameraIntent, ACTIVITY_RESULT_VIDEO);
    }

    public void launchPhotoCamera() {
        mAnalytics.trackAttachPhotoFromCamera(sShout.getNetwork());
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File path = new File(SAVE_CAMERA_IMAGES_PATH);
        if (!path.exists()) {
            boolean pathCreated = path.mkdirs();
            if (!pathCreated) Log.d(TAG, "Could not save clicked photo...");
        }
        File photo = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        mImageUri = Uri.fromFile(photo);
        // This is a separate clock read from the one that named the file, so the two values may
        // differ by a few milliseconds.
        mImageShotTime = System.currentTimeMillis();
        mIFragment.startActivity(cameraIntent, ACTIVITY_RESULT_CAMERA);
    }

    public void launchGallery() {
        launchPhotoGallery();
    }

    public void launchPhotoGallery() {
        mAnalytics.trackAttachPhotoFromGallery(sShout.getNetwork());
        // The picker returns a content URI, which onImageGalleryResult resolves to a local path.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, Uri.parse(GALLERY_PATH));
        mIFragment.startActivity(galleryIntent, ACTIVITY_RESULT_GALLERY_IMAGE);
    }

    public void launchVideoGallery() {
        mAnalytics.trackAttachVideoFromCamera(sShout.getNetwork());
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // The video type limits the picker to video items.
        galleryIntent.setType(VIDEO_TYPE);
        mIFragment.startActivity(galleryIntent, ACTIVITY_RESULT_GALLERY_VIDEO);
    }

    /**
     * The base version only records the analytics event.
     */
    public void launchFriendsChooser() {
        mAnalytics.trackAttachFriends(sShout.getNetwork());
    }

    /**
     * Records the same analytics event as the no-argument version and does not use token here.
     */
    public void launchFriendsChooser(String token) {
        mAnalytics.trackAttachFriends(sShout.getNetwork());
    }

    public void launchLocationChooser() {
        mAnalytics.trackAttachPlace(sShout.getNetwork());
    }

    /**
     * A video must be attached, because getVideoUri reads the video URL without checking it.
     */
    public void playVideo() {
        Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
        intentToPlayVideo.setDataAndType(getVideoUri(), VIDEO_TYPE);
        mIFragment.startActivity(intentToPlayVideo);
    }

    /***************************************
     ***** IFragmentView View callbacks ****
     ***************************************/
    public void onCameraResult() {
        // The URI is stored before the refresh calls, because each of them reads sShout; storing a
        // photo also drops any attached video.
        setSelectedPicture(mImageUri);
        updateCharsCount(sShout.getText());
        updateVideoImageView();
        updatePostButton();
    }

    public void onVideoCameraResult() {
        setSelectedVideo(mVideoUri);
        updateVideoImageView();
        updatePostButton();
    }

    /**
     * Returns silently when no result Intent came back, so the draft is left unchanged.
     */
    public void onImageGalleryResult(Intent data) {
        // TODO handle this error
        if (data == null) return;

        // Data gets null if we're unable to get the file path
        Uri contentUri = data.getData();
        // For example, a content URI for image 42 resolves to a plain path such as /storage/x.jpg,
        // which parses to a Uri with a null scheme and so reaches the accept branch.
        Uri selectedImageUri = getFilePathUri(contentUri);

        // Has to take local
        if (selectedImageUri == null) {
            uriErrorToast();
        } 
        // If URI scheme is != NULL, then it's on Cloud and we cannot retrieve bitmap from it
        else if (selectedImageUri.getScheme() != null) {
            unsupportedAlbumToast();
        } else {
            setSelectedPicture(selectedImageUri);
            updateCharsCount(sShout.getText());
            updateVideoImageView();
            updatePostButton();
        }
    }

    /**
     * Follows the same steps as the image result, but any non-null resolved URI is accepted and
     * attached as the video.
     */
    public void onVideoGalleryResult(Intent data) {
        // TODO handle this error
        if (data == null) return;

        // Data gets null if we're unable to get the file path
        Uri contentUri = data.getData();
        Uri selectedVideoUri = getFilePathUri(contentUri);

        // Has to take local
        if (selectedVideoUri == null) {
            uriErrorToast();
        } else {
            setSelectedVideo(selectedVideoUri);
            updateVideoImageView();
            updatePostButton();
        }
    }

    abstract public void onFriendsResult(Intent data);

    // FIXME REALLY NEED THIS METHOD ???
    public void onLocationResult(Intent data) {
    }
    
    /**
     * Builds the preview bitmap off the UI thread and then shows or hides the photo, menu and play
     * controls.
     */
    protected void updateVideoImageView() {
        // The parameter passed to execute is ignored; the background step reads the image from the
        // shared shout and the video from the URI captured below.
        new AsyncTask<Uri, Void, Bitmap>() {    
            // These initializers run on the calling thread when the task is created, so they
            // snapshot the draft before the background step starts. When both flags were true, the
            // photo branch would win.
            boolean isPhoto = photo();
            boolean isVideo = video();
            Uri videoUri = sShout.getVideoURL();
            
            @Override
            protected void onPreExecute() {       
                mIFragment.showPhotoLoadingProgress();
            }
            
            @Override
            protected Bitmap doInBackground(Uri... params) {
                return (isPhoto) ? scaleImage(sShout.getImageURL()) :
                        (isVideo && videoUri != null) ? ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), 1) : null;
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                mIFragment.hidePhotoLoadingProgress();
                // A null bitmap means nothing to preview or decoding failed, and all three
                // controls are hidden.
                if (image == null) {
                    mIFragment.setPhotoVisibility(false);
                    mIFragment.setPhotoMenuVisibility(false);
                    mIFragment.setVideoPlayVisibility(false);
                } else {
                    mIFragment.setPhotoVisibility(true);
                    mIFragment.setPhoto(image);
                    // This re-checks the live draft rather than the snapshot, so the play button
                    // follows whatever attachment is present when the task finishes.
                    if (video()) {
                        mIFragment.setVideoPlayVisibility(true);
                    } else if (photo()) {
                        mIFragment.setVideoPlayVisibility(false);
                    }
                }
            }

        }.execute(sShout.getImageURL());
    }

    public void updateFriendsView() {
        // Friends count as present only while friendCount is non-zero.
        if (friends()) mIFragment.setFriendsVisibility(true);
        else mIFragment.setFriendsVisibility(false);
    }
    
    /**
     * The button is enabled unless the whole draft is empty.
     */
    public void updatePostButton() {
        if (onlyStatusWithNoText()) mIFragment.enablePostButton(false);
        else mIFragment.enablePostButton(true);
        
        // grey out the button when the post would be refused or would drop friends/location
        if (onlyFriends() || onlyFriendsWithStatus() || friendsWithVideo() || locationWithVideo()) mIFragment.updatePostButtonColor(false);   
    }

    /**
     * The photo is checked first; setSelectedPicture and setSelectedVideo keep at most one
     * attachment set.
     */
    public void deleteVideoImage() {
        if (photo()) {
            deletePicture();
        } else if (video()) {
            clearVideo();
        }
    }

    public void deletePicture() {
        sShout.setImageURL(null);
        updateVideoImageView();
        updatePostButton();
        updateCharsCount(sShout.getText());
    }

    public void deleteLocation() {
        sShout.setSelectedPlace(null);
        updateLocationView();
        updatePostButton();
    }
    
    /**
     * First check: friends alone, with no text, attachment or location, are refused outright.
     * Second check: friends with text alone, or friends or location together with a video, show a
     * warning dialog unless the matching flag in the "drop_friends_warning" preferences is true.
     * Otherwise postShout runs at once. For example, two friends plus the text "hi" gives
     * onlyFriendsWithStatus, and with skip_message false the dialog is shown and nothing is posted
     * yet.
     */
    public void validateAndPost(LayoutInflater inflater) {
        if (onlyFriends()) {
            ShoutUtils.displayPostNotAllowedDialog(mContext);
        } else {
            if (onlyFriendsWithStatus()) {
                // retrieve user's shared preference setting
                SharedPreferences settings = mContext.getSharedPreferences("drop_friends_warning", Context.MODE_PRIVATE);
                if (settings == null) return;
                boolean skipDialog = settings.getBoolean("skip_message", false);
                if (!skipDialog) {
                    // The dialog receives this presenter as its PresenterListener, so posting now
                    // depends on that dialog.
                    ShoutUtils.displayDropFriendsDialog(inflater, this);
                    return; // wait for post instruction
                }
            }
            // onlyFriendsWithStatus requires no video, so at most one of the two dialogs can
            // apply.
            if (friendsWithVideo() || locationWithVideo()) {
                // retrieve user's shared preference setting
                SharedPreferences settings = mContext.getSharedPreferences("drop_friends_warning", Context.MODE_PRIVATE);
                if (settings == null) return;
                boolean skipDialog = settings.getBoolean("drop_location_friends", false);
                if (!skipDialog) {
                    ShoutUtils.displayDropLocationFriendsDialog(inflater, this);
                    return; // wait for post instruction
                }
            }
            postShout();
        } 
    }

    @Override
    public void postShout() {
        mIFragment.hideKeyboard(true);

        // With no network the draft is kept and only an error dialog is shown.
        if (!ShoutUtils.isNetworkConnected(mContext)) ShoutUtils.showNetworkErrorDialog(mContext);
        else if (validateSession()) {
            // The service is started with the shared draft before any part of it is reset below.
            Intent intent = new Intent(mContext, ShoutService.class);
            intent.putExtra("com.tellerix.shout.extra.SHOUT", sShout);
            intent.setAction("com.tellerix.shout.POST");
            mContext.startService(intent);

            mIFragment.trackUserPosts(sShout);

            // After sending, the text is cleared through the view and the attachments, place and
            // friends are cleared in sShout, then each view is refreshed from the emptied draft.
            mIFragment.setStatusText("");
            sShout.setImageURL(null);
            sShout.setVideoURL(null);
            sShout.setSelectedPlace(null);
            clearFriends();
            updateLocationView();
            updateFriendsView();
            updateVideoImageView();
            updatePostButton();

            ((Activity) mContext).finish();
        } else {
            ShoutUtils.showSignOutErrorDialog(mContext, sShout.getNetwork());
        }
    }

    public void setShoutNetworkStatus(Shout.ShoutNetworksEnum selectedNetwork) {
        sShout.setNetwork(selectedNetwork);
    }

    public void setSelectedPicture(Uri imageUri) {
        sShout.setImageURL(imageUri);
        // Passing null clears only the photo and leaves any video in place.
        if (imageUri != null) sShout.setVideoURL(null); //Only one attachment supported at time
    }

    public void setSelectedVideo(Uri videoUri) {
        sShout.setVideoURL(videoUri);
        // Passing null clears only the video and leaves any photo in place.
        if (videoUri != null) sShout.setImageURL(null); //Only one attachment supported at time
    }

    public void setText(String text) {
        sShout.setText(text);
    }

    /***************************
     ***** Abstract methods ****
     ***************************/
    abstract public int getNetworkTitleRes();
    
    abstract public int getNetworkThemeIcon();
    
    abstract public int getNetworkThemeColour();
    
    /**
     * Decides in postShout whether the draft is sent or the sign-out error dialog is shown.
     */
    abstract public boolean validateSession();

    abstract public void updateLocationView();

    abstract public void loadViews();
    /************************************
     ***** Optional overrides of methods ****
     ************************************/
    public void updateCharsCount(String s) {};
    
    public String getFilterToken(CharSequence text, int cursor) {return "";};
    
    /********************************
     ***** Policies and rules ****
     ********************************/
    public void clearFriends() {
        sShout.setFriendsIds(null);
        sShout.setFriendsAvatarUrls(null);
        sShout.setFriendName(null);
        sShout.setFriendCount(0);
    }
    
    public void clearLocation() {
        sShout.setSelectedPlace(null);
    }
    
    public void clearVideo() {
        sShout.setVideoURL(null);
        updateVideoImageView();
        updatePostButton();
    }
    
    public void setInReplyToStatusId(long inReplyToStatusId) {
        sShout.setInReplyToStatusId(inReplyToStatusId);
    }
    
    public void clearInReplyToStatusId() {
        // Zero is the value this class uses for "not a reply".
        sShout.setInReplyToStatusId(0);
    }
    
    /**
     * Each delete call refreshes the affected views itself. The text and the network are left
     * untouched.
     */
    public void clearShout() {
        deleteLocation();
        deletePicture();
        clearFriends();
        clearInReplyToStatusId();
        clearVideo();
    }
    
    public boolean statusEmpty() {
        // Whitespace-only text counts as empty, and getText must not return null.
        return sShout.getText().trim().isEmpty();
    }

    public boolean location() {
        return sShout.getSelectedPlace() != null;
    }

    public boolean friends() {
        return sShout.getFriendCount() != 0; 
    }

    public boolean photo() {
        return sShout.getImageURL() != null;
    }
    
    public boolean video() {
        return sShout.getVideoURL() != null;
    }

    public boolean onlyFriends() {
        // All of the predicates below are pure reads of sShout. For example, with friendCount 3,
        // blank text and nothing else set, onlyFriends is true and onlyFriendsWithStatus is false.
        return friends() && !photo() && !location() && statusEmpty() && !video();
    }

    public boolean onlyFriendsWithStatus() {
        return friends() && !photo() && !location() && !statusEmpty() && !video();
    }

    public boolean friendsWithVideo() {
        return friends() && video();
    }

    public boolean locationWithVideo() {
        return location() && video();
    }

    public boolean onlyStatusWithNoText() {
        // True exactly when the draft has nothing at all, which is the same condition as
        // isShoutEmpty.
        return !friends() && !location() && !photo() && statusEmpty() && !video();
    }

    public boolean onlyLocationWithNoText() {
        return !friends() && location() && !photo() && statusEmpty() && !video();
    }

    private boolean isBitmapWider(Bitmap image) {
        // Compares the bitmap's width against the shared panel width set in the constructor.
        return image.getWidth() > mImageWidth;
    }

    /********************************************
     ******** Configuration changes***************
     ********************************************/
    public void clearNetworkSpeficData() {
        clearFriends();
        clearLocation();
    }

    public void switchChannel() {
        // The draft is cleared first so that loadViews shows the reduced draft.
        clearNetworkSpeficData();
        loadViews();
    }
    
    /************************************
     ***** Bitmap and image manipulations **
     ************************************/
    private Bitmap scaleImage(Uri selectedImageUri) {

        // TODO use settings only for downloads not camera

        Bitmap originalImage = null;
        Bitmap selectedScaledImage = null;

        if (selectedImageUri != null && selectedImageUri.getPath() != null) {

            File bitmapFile = new File(selectedImageUri.getPath());
            AtomicBoolean shouldWeSaveImage = new AtomicBoolean();

            // Scale the attached image to the same width as the panel
            originalImage = BitmapUtils.loadBitmapFromCamera(bitmapFile, shouldWeSaveImage);

            if (originalImage != null) {
                if (shouldWeSaveImage.get()) {
                    try {
                        FileOutputStream fileOutput = new FileOutputStream(bitmapFile);
                        // The loader's flag makes this overwrite the original file with the
                        // decoded bitmap as a JPEG at quality 90.
                        originalImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutput);
                        fileOutput.close();
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to store image", e);
                    }
                }

                if (!isBitmapWider(originalImage)) {
                    return originalImage;
                }

                // Perform scaling
                float aspectRatio = (float) originalImage.getWidth() / (float) originalImage.getHeight();
                // For example, a panel of 1000 and an image of 4000x3000 give a ratio of about
                // 1.333 and a height of 750, so the result is 1000x750.
                float newHeight = (float) mImageWidth / aspectRatio;

                selectedScaledImage = Bitmap.createScaledBitmap(originalImage, Math.round(mImageWidth), Math.round(newHeight), true);
            }
        }
        return selectedScaledImage;
    }

    /******************************
     ***** Misc *****
     ******************************/
    public int getThumbnailWidth() {
        // The panel width loses two side paddings and seven gaps, then the rest is split into
        // eight thumbnail widths. For example, panel 1000, padding 20 and gap 8 give 1000 - 40 -
        // 56 = 904, and integer division then gives 113.
        Resources resources = mContext.getResources();

        int screenWidth = getPanelWidth();
        screenWidth = screenWidth - (resources.getDimensionPixelSize(R.dimen.with_friends_padding) * 2);
        screenWidth = screenWidth - (resources.getDimensionPixelSize(R.dimen.inter_thumbnail_gap) * 7);

        return screenWidth / 8;
    }

    public int getPanelWidth() {
        // The context is cast to Activity to read the display size.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a width of 1080 with padding 16 and margin 8 gives 1080 - 32 - 16 = 1032.
        int screenWidth = size.x;
        Resources resources = mContext.getResources();
        screenWidth = screenWidth - (resources.getDimensionPixelSize(R.dimen.shout_panel_padding) * 2);
        screenWidth = screenWidth - (resources.getDimensionPixelSize(R.dimen.shout_panel_margin) * 2);
        return screenWidth;
    }

    public Uri getFilePathUri(Uri contentUri) {
        // Only the DATA column is queried, and its first row gives the file path.
        String[] projection = { MediaStore.Images.Media.DATA };

        Uri fileUri = null;

        // Returns null when contentUri is null, when the query gives no cursor, when there is no
        // row, or when the stored path is null.
        if (contentUri != null) {
            Cursor cursor = mContext.getContentResolver().query(contentUri, projection, null, null, null);
            
            if (cursor != null) {
                String filePath = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                
                if (filePath == null) return null;
                else fileUri = Uri.parse(filePath);
            }
        }

        return fileUri;
    }

    public Uri getVideoUri() {
        Uri uriVideo = sShout.getVideoURL();
        if (!uriVideo.toString().startsWith("file://")) {
            String filePath = "file://" + uriVideo.toString();
            uriVideo = Uri.parse(filePath);
        }
        return uriVideo;
    }

    public boolean isShoutEmpty() {   
        return statusEmpty() && !location() && !friends() && !photo() && !video();
    }

    public void uriErrorToast() {
        Toast uriErrorToast = Toast.makeText(mContext.getApplicationContext(), mContext.getText(R.string.uri_error), TOAST_DURATION);
        uriErrorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        uriErrorToast.show();
    }

    private static final int TOAST_DURATION = Toast.LENGTH_SHORT;

    private void unsupportedAlbumToast() {
        Toast uriErrorToast = Toast.makeText(mContext.getApplicationContext(), R.string.unsupported_album_toast, TOAST_DURATION);
        uriErrorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        uriErrorToast.show();
    }

    /** Implementation of activity states */
    private static final String STATE_KEY_IMAGE_URL = "imageUri";
    private static final String STATE_KEY_VIDEO_URL = "videoUri";
    private static final String STATE_KEY_IMAGE_SHOT_TIME = "imageShotTime";

    public void restoreState(Bundle state) {
        // The state must be non-null; keys that are absent give null URIs and a shot time of 0.
        // The shared draft is not part of this state.
        mImageUri = state.getParcelable(STATE_KEY_IMAGE_URL);
        mVideoUri = state.getParcelable(STATE_KEY_VIDEO_URL);
        mImageShotTime = state.getLong(STATE_KEY_IMAGE_SHOT_TIME);
    }

    public void saveState(Bundle outState) {
        outState.putParcelable(STATE_KEY_IMAGE_URL, mImageUri);
        outState.putParcelable(STATE_KEY_VIDEO_URL, mVideoUri);
        outState.putLong(STATE_KEY_IMAGE_SHOT_TIME, mImageShotTime);
    }
}
