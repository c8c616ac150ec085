/*
 * Drives the compose screen for posting a shout to one social network, acting as the view half of
 * a presenter pair. The network choice lives in a static field shared by every instance;
 * PresenterFactory supplies the presenter for that network, and this fragment rebuilds its views,
 * action bar colour and title whenever the network changes. User input (typing, toolbar buttons,
 * panel taps, activity results and the draft dialog) is forwarded to the current Presenter. The
 * presenter calls back through the IFragmentView methods to update text, panels, avatars and the
 * post menu item. The calls in onCreateView must stay in order: choose the presenter, find the
 * views, load intent data, then attach listeners.
 */
package com.tellerix.android.shs.shout.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.ShoutAnalytics;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.utils.ShoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ShoutFragment extends Fragment implements IFragmentView, DialogInterface.OnClickListener {

    /**
     * Colour given to the character counter in setCharCount when the remaining count drops below
     * zero.
     */
    private static final int COLOR_RED = 0xFFE42E45;

    /**
     * Equals the eight avatar slots that initViews looks up, so updateAvatars never shows more
     * than this many friends.
     */
    public static final int MAX_WITH_PANEL_FRIEND_COUNT = 8;

    /**
     * Static, so every ShoutFragment instance shares it and it outlives one fragment's lifecycle
     * within the process; setCurrentNetwork ignores null, so nothing in this class clears it once
     * set.
     */
    private static Shout.ShoutNetworksEnum mCurrentNetwork;

    private Context mContext;
    private PresenterFactory mPresenterFactory;
    private Presenter mPresenter;

    private View mFragmentView;

    private ImageView mLocationButton;
    private ImageView mCameraButton;
    private ImageView mGalleryButton;
    private ImageView mFriendsButton;
    private ImageView mMentionsButton;
    private View mLocationPanel;

    private EditText mStatusText;

    private View mFriendsPanel;
    private View mPhotoPanel;
    private TextView mLocationText;

    private MenuItem mPostItem;
    private ImageButton mLocationDeleteButton;
    private ImageButton mPhotoDeleteButton;

    TextView mCharsCounter;

    private TextView mWithFriends;
    private TextView mWithOthers;
    private int mTextColour;

    private ImageView mImage;
    private ImageView mvideoPlay;
    private View mPhotoProgress;
    private View mFriendsRegion;

    private ShoutAnalytics mAnalytics = new ShoutAnalytics();

    private List<ImageView> mFriendsAvatars;

    private ListImagesPool mImagePool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by this point, so it serves as the Context for the presenter
        // factory, resources and ShoutUtils calls.
        mContext = this.getActivity();
        mPresenterFactory = new PresenterFactory(this, mContext, mAnalytics);
        // Counterpart of saveState in onSaveInstanceState; a fresh start (null bundle) leaves the
        // factory in its initial state.
        if(savedInstanceState != null) mPresenterFactory.restoreState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Downloader downloader = new Downloader(getResources().getString(R.string.image_downloader_authority));
        // Created in onAttach, which runs before onCreate and onCreateView, so the pool exists
        // before any avatar is requested; the listener routes finished downloads back to the
        // avatar views.
        mImagePool = new ListImagesPool(activity, downloader, mImageDownloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImagePool.onResume();
        // Redraws avatars for URLs that arrived earlier, now that the pool has been resumed.
        updateAvatars();
    }

    @Override
    public void onPause() {
        mImagePool.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mImagePool.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // photo_progress is looked up here rather than in initViews, but still before any
        // presenter call that could show or hide it.
        mFragmentView = inflater.inflate(R.layout.shout, container, false);
        mPhotoProgress = mFragmentView.findViewById(R.id.photo_progress);
        setHasOptionsMenu(true);
        // Must run before initViews and parseIntentToLoadViews, both of which rely on mPresenter;
        // parseIntentToLoadViews in turn needs the views, because loadViews makes the presenter
        // call back into the setters below.
        initPresenters();
        initViews();
        parseIntentToLoadViews(getShoutIntent());
        // Listeners are attached last, so text set while loading intent data does not fire the
        // TextWatcher.
        initListeners();
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pushes whatever text the EditText holds once its view exists (for example restored text)
        // to the presenter, so the post button reflects it.
        setText(mStatusText.getText().toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the item is missing keeps the menu free of a duplicate post item
        // when this callback runs more than once.
        if (menu.findItem(R.id.post) == null) {
            inflater.inflate(R.menu.activity_main, menu);
        }
        // Kept so the presenter's post-button callbacks can change it; until this runs those
        // setters do nothing because mPostItem is null.
        mPostItem = menu.findItem(R.id.post);
        mPresenter.updatePostButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.post) {
            mPresenter.validateAndPost(getActivity().getLayoutInflater());
            handled = true;
        }
        // Returning false for other items leaves them to other handlers.
        return handled;
    }

    private void initListeners(){
        mLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(true);
                mPresenter.launchLocationChooser();
            }
        });
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.launchCamera();
            }
        });
        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.launchGallery();
            }
        });
        mFriendsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.launchFriendsChooser();
            }
        });
        mMentionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Inserts "@" at the cursor; the insertion also goes through the TextWatcher like
                // typed text.
                mStatusText.getText().insert(mStatusText.getSelectionStart(), "@");
                setText(mStatusText.getText().toString());
                hideKeyboard(false);
            }
        });
        mFriendsPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.launchFriendsChooser();
            }
        });
        mPhotoPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHideDeletePanelMenu(v);
            }
        });
        mImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHideDeletePanelMenu(v);
            }
        });
        mvideoPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.playVideo();
            }
        });
        mPhotoDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.deleteVideoImage();
            }
        });
        mStatusText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                setText(s.toString());
                mPresenter.updateCharsCount(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The presenter derives a mention filter from the text and cursor position; before
                // == 0 means this edit removed no characters, so only insertions open the friends
                // chooser and deleting back through a name does not.
                String filterToken = mPresenter.getFilterToken(s.toString(), mStatusText.getSelectionStart());
                if(!"".equals(filterToken)  && before == 0) {
                    mPresenter.launchFriendsChooser(filterToken);
                }
            }
        });
        mLocationPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHideDeletePanelMenu(v);
            }
        });
        mLocationDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.deleteLocation();
            }
        });

        // Consume clicks and touches so they don't reach the views underneath
        View shoutView = mFragmentView.findViewById(R.id.shout);
        shoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ;
            }
        });
        shoutView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initViews(){
        // Read once here and reused by setCharCount to restore the normal counter colour after a
        // negative count.
        mTextColour = getResources().getColor(R.color.edit_text_color);

        mLocationButton = (ImageView) mFragmentView.findViewById(R.id.location_button);
        mCameraButton = (ImageView) mFragmentView.findViewById(R.id.camera_button);
        mGalleryButton = (ImageView) mFragmentView.findViewById(R.id.gallery_button);
        mFriendsButton = (ImageView) mFragmentView.findViewById(R.id.with_button);
        mMentionsButton = (ImageView) mFragmentView.findViewById(R.id.mentions_button);
        mStatusText = (EditText) mFragmentView.findViewById(R.id.status_text);

        mCharsCounter = (TextView) mFragmentView.findViewById(R.id.tw_chars_counter);
        mFriendsPanel = mFragmentView.findViewById(R.id.tag_friends_panel);
        mWithFriends = (TextView) mFragmentView.findViewById(R.id.with_friends);
        mWithOthers = (TextView) mFragmentView.findViewById(R.id.with_others);
        mFriendsRegion = mFragmentView.findViewById(R.id.friends_region);

        // The order of these ids sets the order in which updateAvatars fills slots: the first URL
        // goes into slot 1.
        int[] AVATAR_IDS = {R.id.ic_toolbar_with_normal1,
                            R.id.ic_toolbar_with_normal2,
                            R.id.ic_toolbar_with_normal3,
                            R.id.ic_toolbar_with_normal4,
                            R.id.ic_toolbar_with_normal5,
                            R.id.ic_toolbar_with_normal6,
                            R.id.ic_toolbar_with_normal7,
                            R.id.ic_toolbar_with_normal8};
        mFriendsAvatars = new ArrayList<ImageView>();
        for (int avatarId : AVATAR_IDS) {
            mFriendsAvatars.add((ImageView) mFragmentView.findViewById(avatarId));
        }

        mPhotoPanel = mFragmentView.findViewById(R.id.photo_panel);
        mImage = (ImageView) mFragmentView.findViewById(R.id.photoResultView);
        mvideoPlay = (ImageView) mFragmentView.findViewById(R.id.videoPlay);
        mPhotoDeleteButton = (ImageButton) mFragmentView.findViewById(R.id.photo_delete_button);

        mLocationPanel = mFragmentView.findViewById(R.id.location_panel);
        mLocationText = (TextView) mFragmentView.findViewById(R.id.location_text);
        mLocationDeleteButton = (ImageButton) mFragmentView.findViewById(R.id.location_delete_button);
    }

    /**
     * Null is ignored, so a caller that cannot pick a network keeps the previous choice.
     */
    public void setCurrentNetwork(Shout.ShoutNetworksEnum currentNetwork) {
        if(currentNetwork != null) ShoutFragment.mCurrentNetwork = currentNetwork;
    }

    public Shout.ShoutNetworksEnum getCurrentNetwork() {
        return ShoutFragment.mCurrentNetwork;
    }

    /**
     * Three cases: with no network yet, initNetwork picks one from the active sessions. If the
     * chosen network's session is no longer valid, the other network is used and its
     * network-specific data is cleared. Otherwise the current network stays. The presenter is then
     * taken for whatever network results.
     */
    public void initPresenters() {
        if(this.getCurrentNetwork() == null) {
            this.initNetwork();
        } else if (!mPresenterFactory.getPresenter(this.getCurrentNetwork()).validateSession()) {
            //Network switching solution
            setCurrentNetwork(switchNetwork(this.getCurrentNetwork()));
            mPresenterFactory.getPresenter(this.getCurrentNetwork()).clearNetworkSpeficData();
        }
        mPresenter = mPresenterFactory.getPresenter(this.getCurrentNetwork());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the factory write its state into the bundle that onCreate later passes to
        // restoreState.
        mPresenterFactory.saveState(outState);
    }

    public void initNetwork(){
        // Facebook is checked first, so with both sessions active Facebook is chosen; with
        // neither, only the sign-in dialog is shown and the network stays as it was.
        if(ShoutUtils.isCurrentFBSessionActive(mContext)) {
            this.setCurrentNetwork(Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
        } else if(ShoutUtils.isCurrentTwitterSessionActive(mContext)) {
            this.setCurrentNetwork(Shout.ShoutNetworksEnum.SHOUT_TWITTER);
        }else {
            ShoutUtils.showSignInDialog(mContext);
        }
    }

    public Intent getShoutIntent() {
        // Requires the fragment to have been created with an arguments bundle holding an Intent
        // under "intent".
        return (Intent) getArguments().getParcelable("intent");
    }

    public Shout.ShoutNetworksEnum switchNetwork(Shout.ShoutNetworksEnum origNetwork) {
        // Facebook and Twitter swap; any other value, including null, is returned unchanged.
        if(origNetwork == Shout.ShoutNetworksEnum.SHOUT_FACEBOOK) {
            origNetwork = Shout.ShoutNetworksEnum.SHOUT_TWITTER;
        } else if(origNetwork == Shout.ShoutNetworksEnum.SHOUT_TWITTER) {
            origNetwork = Shout.ShoutNetworksEnum.SHOUT_FACEBOOK;
        }
        return origNetwork;
    }

    /* interface implementation */
    @Override public void startActivity(Intent intent, int requestCode) {
        // Going through the fragment's startActivityForResult sends the result back to this
        // fragment's onActivityResult instead of only to the activity.
        this.startActivityForResult(intent, requestCode);
    }

    @Override public void enablePostButton(boolean enablePostButton) {
        if (mPostItem != null) {
            mPostItem.setEnabled(enablePostButton);
        }
    }

    @Override @Deprecated public void updatePostButtonColor(boolean red) { }

    @Override public void updatePostButtonText(String text) {
        if (mPostItem != null) {
            mPostItem.setTitle(text);
        }
    }

    @Override public void updatePostButtonText(int stringResId) {
        if (mPostItem != null) {
            mPostItem.setTitle(stringResId);
        }
    }

    @Override public void updatePostButtonIcon(int iconResourceId) {
        if (mPostItem != null) {
            mPostItem.setIcon(iconResourceId);
        }
    }

    @Override public void setStatusHint(String hint) {
        mStatusText.setHint(hint);
    }

    @Override
    public void setFriendsAvatarUrls(List<String> urls) {
        // Stored so onResume can redraw the avatars later, since the pool or views may not be
        // ready yet.
        mAvatarUrls = urls;
        updateAvatars();
    }

    private List<String> mAvatarUrls;

    private final AsyncImageDownloader.ImageDownloadListener mImageDownloadListener = new AsyncImageDownloader.ImageDownloadListener() {

        @Override
        public void downloadComplete(String url, AtomicReference<Drawable> result, boolean isSuccessfull) {
            // Failed downloads are ignored, leaving the view with whatever it already shows.
            if (isSuccessfull) {
                for (ImageView friendsAvatar : mFriendsAvatars) {
                    // The tag holds the URL the slot currently wants. A download that finishes
                    // after the slot was given another URL (or cleared by hideFriendThumbnails) no
                    // longer matches, so stale images are not shown.
                    if (url.equals(friendsAvatar.getTag())) {
                        friendsAvatar.setImageDrawable(result.get());
                    }
                }
            }
        }
    };

    private void updateAvatars() {
        // Any of these can still be null: the URLs before the presenter sends any, and the avatar
        // views before initViews runs.
        if (mImagePool == null || mAvatarUrls == null || mFriendsAvatars == null) {
            return;
        }
        hideFriendThumbnails();
        // Caps the shown count at the number of slots; for example 11 URLs show 8 avatars and 3
        // URLs show 3, with the remaining 5 slots left hidden by hideFriendThumbnails.
        int shownAvatarsCount = Math.min(mAvatarUrls.size(), mFriendsAvatars.size());
        for (int i = 0; i < shownAvatarsCount; i++) {
            ImageView friendsAvatar = mFriendsAvatars.get(i);
            String avatarUrl = mAvatarUrls.get(i);
            friendsAvatar.setTag(avatarUrl);
            // The view shows whatever the pool returns now; a later successful download replaces
            // it through mImageDownloadListener.
            friendsAvatar.setImageDrawable(mImagePool.getImage(avatarUrl, friendsAvatar));
            friendsAvatar.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setFriendsText(String firstName, int taggedFriendsCount) {
        if (!TextUtils.isEmpty(firstName)) {
            // Before layout the view's width is 0, so the dimension resource stands in for it; the
            // named friend's label then gets the panel width minus that, for example 600 - 120 =
            // 480 px.
            int extraMaxWidth = mWithOthers.getWidth() == 0 ? mContext.getResources().getDimensionPixelSize(R.dimen.others_width) : mWithOthers.getWidth();
            // The first friend is named separately, so "others" counts the rest: 3 tagged friends
            // give 2.
            mWithOthers.setText(mContext.getResources().getString(R.string.friends_text, taggedFriendsCount - 1));
            mWithFriends.setMaxWidth(mPresenter.getPanelWidth() - extraMaxWidth);
            mWithFriends.setText(mContext.getResources().getString(R.string.with_friends, firstName));
            mFriendsRegion.setVisibility(View.VISIBLE);
        } else {
            mFriendsRegion.setVisibility(View.GONE);
        }
    }

    @Override public void setFriendsVisibility(boolean toShow) {
        if (toShow) {
            mFriendsPanel.setVisibility(View.VISIBLE);
        } else {
            mFriendsPanel.setVisibility(View.GONE);
        }
    }

    @Override public void setFriendsButtonVisibility(boolean toShow) {
        if (toShow) {
            mFriendsButton.setVisibility(View.VISIBLE);
        } else {
            mFriendsButton.setVisibility(View.GONE);
        }
        // The button's word, in the row under the toolbar, comes and goes with it.
        mFragmentView.findViewById(R.id.with_label).setVisibility(mFriendsButton.getVisibility());
    }

    @Override public void setMentionsButtonVisibility(boolean toShow) {
        if (toShow) {
            mMentionsButton.setVisibility(View.VISIBLE);
        } else {
            mMentionsButton.setVisibility(View.GONE);
        }
        // The button's word, in the row under the toolbar, comes and goes with it.
        mFragmentView.findViewById(R.id.mentions_label).setVisibility(mMentionsButton.getVisibility());
    }

    @Override public void setStatusText(String text) {
        mStatusText.setText(text);
        // Places the cursor after the last character so typing continues at the end.
        mStatusText.setSelection(text.length());
    }

    @Override public void setLocationSpinnerVisibility(boolean locationInProgress) {
        if (locationInProgress) {
            mFragmentView.findViewById(R.id.location_progress).setVisibility(View.VISIBLE);
            mLocationButton.setVisibility(View.GONE);
        } else {
            mLocationButton.setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.location_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Focuses the text box and shows the keyboard even when nameFull is empty; only a non-empty
     * name changes the text.
     */
    @Override public void addFriendName(String nameFull) {
        mStatusText.requestFocus();
        hideKeyboard(false);
        if(nameFull.length() != 0) {
            String filterToken = mPresenter.getFilterToken(mStatusText.getText().toString(), mStatusText.getSelectionStart());
            // Replaces the partial mention just before the cursor with the full name and a
            // trailing space. If the presenter returns a token of length 2 with the cursor at 6 in
            // "hi @jo", characters 4 to 6 become "John Smith ", giving "hi @John Smith ".
            mStatusText.getText().replace(mStatusText.getSelectionStart() - filterToken.length(), mStatusText.getSelectionStart(), nameFull + " ");
        }
    }

    @Override public void setCharCount(String count) {
        // count must be an integer string, or Integer.parseInt throws NumberFormatException; for
        // example "-3" turns the counter red, and "0" restores the normal colour.
        if (Integer.parseInt(count) < 0) {
            mCharsCounter.setTextColor(COLOR_RED);
        } else {
            mCharsCounter.setTextColor(mTextColour);
        }
        mCharsCounter.setText(count);
    }

    @Override public void setCounterVisibility(boolean visible) {
        if (visible) {
            mCharsCounter.setVisibility(View.VISIBLE);
        } else {
            mCharsCounter.setVisibility(View.GONE);
        }
    }

    @Override public void setLocationText(String locationText) {
        // The text is shown whenever it is set; setLocationVisibility(true) shows only the panel,
        // not the text.
        mLocationText.setVisibility(View.VISIBLE);
        mLocationText.setText(locationText);
    }

    @Override public void setLocationVisibility(boolean visible) {
        if (visible) {
            mLocationPanel.setVisibility(View.VISIBLE);
        } else {
            mLocationPanel.setVisibility(View.GONE);
            // Hiding the panel also hides the text, so showing the panel again needs another
            // setLocationText to bring the text back.
            mLocationText.setVisibility(View.GONE);
        }
    }

    @Override public void setLocationMenuVisibility(boolean visible) {
        if (visible) {
            mLocationDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mLocationDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override public void showPhotoLoadingProgress() {
        mPhotoProgress.setVisibility(View.VISIBLE);
    }

    @Override public void hidePhotoLoadingProgress() {
        mPhotoProgress.setVisibility(View.GONE);
    }

    @Override public void setPhoto(Bitmap photo) {
        mImage.setImageBitmap(photo);
    }

    @Override public void setPhotoVisibility(boolean visible) {
        if (visible) {
            mPhotoPanel.setVisibility(View.VISIBLE);
        } else {
            mPhotoPanel.setVisibility(View.GONE);
        }
    }

    @Override public void setVideoPlayVisibility(boolean visible) {
        if (visible) {
            mvideoPlay.setVisibility(View.VISIBLE);
        } else {
            mvideoPlay.setVisibility(View.GONE);
        }
    }

    @Override public void setPhotoMenuVisibility(boolean visible) {
        if (visible) {
            mPhotoDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mPhotoDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override public void setNetworkViews() { }

    @Override
    public void hideKeyboard(boolean hide) {
        // The manager is used only for showing; hiding instead sets the window's soft-input mode
        // to always hidden.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hide) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            // Asks for the keyboard on the status text box in particular, whichever view has
            // focus.
            inputMgr.showSoftInput(mStatusText, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result, any open delete button on the photo or location panel closes first.
        clearOptionMenus();
        switch (requestCode) {
        case Presenter.ACTIVITY_RESULT_CAMERA:
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.onCameraResult();
            }
            break;
        case Presenter.ACTIVITY_RESULT_FRIENDS:
            // The friends chooser is checked only for returned data, not for RESULT_OK, unlike the
            // other request codes; results with unknown request codes are ignored.
            if (data != null) {
                mPresenter.onFriendsResult(data);
            }
            break;
        case Presenter.ACTIVITY_RESULT_PLACES:
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.onLocationResult(data);
            }
            break;
        case Presenter.ACTIVITY_RESULT_GALLERY_IMAGE:
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.onImageGalleryResult(data);
            }
            break;
        case Presenter.ACTIVITY_RESULT_GALLERY_VIDEO:
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.onVideoGalleryResult(data);
            }
            break;
        case Presenter.ACTIVITY_RESULT_VIDEO:
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.onVideoCameraResult();
            }
            break;
        default:
            break;
        }
    }

    public void onBackPressed() {
        hideKeyboard(true);
        // Refreshes the post item after the keyboard is hidden.
        mPresenter.updatePostButton();
    }

    /**
     * Single path for pushing text to the presenter, used by typing, the mention button,
     * onViewCreated and intent data; each call also refreshes the post button's state.
     */
    private void setText(String text){
        mPresenter.setText(text);
        mPresenter.updatePostButton();
    }

    private void showHideDeletePanelMenu(View v){
        // Tapping the photo or its panel toggles the photo delete button, and tapping the location
        // panel toggles the location delete button; a button that is INVISIBLE matches neither
        // branch and stays as it is.
        if (v == mImage || v == mPhotoPanel) {
            if (mPhotoDeleteButton.getVisibility() == View.GONE) {
                mPhotoDeleteButton.setVisibility(View.VISIBLE);
            } else if (mPhotoDeleteButton.getVisibility() == View.VISIBLE) {
                mPhotoDeleteButton.setVisibility(View.GONE);
            }
        } else if (v == mLocationPanel) {
            if (mLocationDeleteButton.getVisibility() == View.GONE) {
                mLocationDeleteButton.setVisibility(View.VISIBLE);
            } else if (mLocationDeleteButton.getVisibility() == View.VISIBLE) {
                mLocationDeleteButton.setVisibility(View.GONE);
                // When the delete button closes, the location text reappears only if there is text
                // to show.
                if (mLocationText.getText().length() > 0) {
                    mLocationText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void clearOptionMenus() {
        mPhotoDeleteButton.setVisibility(View.GONE);
        mLocationDeleteButton.setVisibility(View.GONE);
    }

    private void hideFriendThumbnails() {
        for (ImageView avatar : mFriendsAvatars) {
            // Clearing the tag makes later download completions for the old URL miss this view in
            // mImageDownloadListener.
            avatar.setTag(null);
            avatar.setVisibility(View.GONE);
            avatar.setImageDrawable(null);
        }
    }

    @Override
    public void trackUserPosts(Shout s) {
        if (s != null) {
            // Analytics are recorded under the shout's own network, not mCurrentNetwork; a null
            // shout records nothing.
            mAnalytics.trackUserPost(s.getNetwork(), s);
        }
    }

    public void parseNetworkFromIntent(Intent intent) {
        // The network is read from the intent's categories, with Twitter checked first; an intent
        // with neither category keeps the current network.
        if (intent.hasCategory(Shout.ShoutNetworksEnum.SHOUT_TWITTER.getName())) {
            this.setCurrentNetwork(Shout.ShoutNetworksEnum.SHOUT_TWITTER);
        } else if (intent.hasCategory(Shout.ShoutNetworksEnum.SHOUT_FACEBOOK.getName())) {
            this.setCurrentNetwork(Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
        }
    }

    //Initialises the views (using data from Intent)
    public void parseIntentToLoadViews(Intent intent){
        // The presenter is chosen again from the intent before loading, then the theme is applied
        // for that presenter.
        setNetworkFromIntent(intent);
        mPresenter.loadViews();
        this.setNetworkTheme();
        if (intent != null && "com.tellerix.shout.LAUNCH_WITH_DATA".equals(getShoutIntent().getAction())) {
            // A non-empty draft kept in the presenter's static shout is not overwritten silently:
            // the dialog reports the choice to this fragment's onClick, and only a positive answer
            // loads the intent data.
            if (Presenter.sShout != null && !mPresenter.isShoutEmpty()) {
                ShoutUtils.showUnsentDraftDialog(this, mContext);
            } else {
                loadDataFromIntent(getShoutIntent());
            }
        }
    }

    /**Applies the network theme of the current presenter to the ActionBar*/
    private void setNetworkTheme() {
        final ActionBar bar = this.getActivity().getActionBar();
        // The colour and title come from the current presenter, so this must run after mPresenter
        // has been set for the network.
        final int colour = mContext.getResources().getColor(this.mPresenter.getNetworkThemeColour());
        final ColorDrawable cd = new ColorDrawable(colour);

        //Set background of title bar
        bar.setBackgroundDrawable(cd);

        //Set actionbar title
        final TextView titleView = new TextView(mContext);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleView.setText(this.mPresenter.getNetworkTitleRes());
        titleView.setTextAppearance(mContext, R.style.FeedTitleText);
        titleView.setPadding(5, 0, 0, 0);
        // The custom title takes the place of the default title, and tapping it closes the whole
        // activity.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().finish();
            }
        });

        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(titleView);
        mPresenter.updatePostButton();
    }

    private void setNetworkFromIntent(Intent intent) {
        parseNetworkFromIntent(intent);
        // Needed after parsing because the network may have changed, so mPresenter must match it.
        mPresenter = mPresenterFactory.getPresenter(getCurrentNetwork());
    }

    public void loadDataFromIntent(Intent intent) {
        setNetworkFromIntent(intent);
        // The shout is cleared before the extras are applied, so no field of the previous draft
        // mixes with the new data; loadViews then shows the result.
        mPresenter.clearShout();
        setShoutDataFromIntent(intent);
        mPresenter.loadViews();
    }

    private void setShoutDataFromIntent(Intent intent) {
        if (intent.hasExtra("inReplyToStatusId")) {
            // The 0L default is never used because the extra is known to exist.
            mPresenter.setInReplyToStatusId(intent.getLongExtra("inReplyToStatusId", 0L));
        }
        if (intent.hasExtra("statusText")) {
            String inReplyToStatusText = intent.getStringExtra("statusText");
            // Goes through setText so the presenter holds the reply text and the post button
            // updates; the EditText itself is filled by the following loadViews.
            setText(inReplyToStatusText);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive keeps the saved shout; both branches dismiss the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) { //User has chosen to overwrite saved draft
            loadDataFromIntent(getShoutIntent());
            dialog.dismiss();
        } else { //User has cancelled draft overwrite, keep saved shout
            dialog.dismiss();
        }
    }
}
