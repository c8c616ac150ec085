/*
 * Renders one wall-post row: the actor name in a bold span (with an optional "> target") followed
 * by the message, the tagged names, the post time with an attribution suffix, the like and comment
 * counts, and the actor's avatar. onFinishInflate binds the child views from the inflated layout,
 * so populateView can only run after inflation has finished. populateView is the single entry
 * point and may be called repeatedly on a reused row. The avatar bitmap and the user id it belongs
 * to are kept in fields, and are dropped and recycled when the row is rebound to a different user.
 * One SpannableStringBuilder is shared by the message and tagged-name builders, and each of them
 * clears it before refilling.
 */
package com.tellerix.android.facebook.wall;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookPost;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.facebook.lib.R;

import java.io.IOException;
import java.util.Map;

/**
 * View showing a single wall post.
 */
public class PostView extends RelativeLayout {
	protected  static final String TAG = PostView.class.getSimpleName();

    public static final int MAX_ATTACHMENT_TEXT_LENGTH = 420;

    /**
     * Constants representing the different post types available on Facebook
     */
    public static final class PostTypes {
        public static final int STATUS_UPDATE = 1;
        public static final int WALL_POST = 2;
        public static final int PHOTO = 3;
        public static final int PHOTO_ALBUM = 4;
        public static final int LINK = 5;
        public static final int NOTE = 6;
        public static final int VIDEO = 7;
        public static final int LIKE = 8;
        public static final int EVENT = 9;
    }

    private TextView mMessage;
    private TimeTextView mFooter;
    private TextView mTagged;

    private TextView mLikesCount;
    private TextView mCommentsCount;
    private ViewGroup mBubble;

    private FacebookPost mPost;
    private FacebookUser mActorUser; // for avatar
    private Bitmap mActorUserAvatarBitmap;
    private ImageView mActorUserAvatar;

    private ViewGroup mOverallLayout;
    private SpannableStringBuilder mSpannableBuilder;
    /**
     * Template span for names; buildMessage applies it directly, and setTagged copies its
     * attributes into a new span per name.
     */
    private TextAppearanceSpan mNameSpan; // for user name with possibly target
                                          // name

    private long mActorUserId;

    /**
     * @param context The activity context used to inflate a new view.
     * @return A new inflated view.
     */
    public static PostView inflate(Context context) {
        // Uses the static View.inflate with no parent, so the layout's root element must be a
        // PostView for the cast to succeed.
        return (PostView) inflate(context, R.layout.post_row_without_image, null);
    }

    public PostView(Context context) {
        super(context);
        // Calls PostView's own private create, which a subclass cannot override, so the span setup
        // always happens here.
        create();
    }

    public PostView(Context context, AttributeSet attr) {
        super(context, attr);
        create();
    }

    private void create() {
        mSpannableBuilder = new SpannableStringBuilder();

        Resources res = getContext().getResources();
        // TextAppearanceSpan takes its size in pixels, so 14 is scaled by density: at density 2.0
        // the name text is 28 px.
        int size = (int) (14 * res.getDisplayMetrics().density);
        ColorStateList colors = ColorStateList.valueOf(res.getColor(R.color.span_color));
        mNameSpan = new TextAppearanceSpan(null, Typeface.BOLD, size, colors, null);

    }

    @Override
    protected void onFinishInflate() {
        mMessage = (TextView) findViewById(R.id.post_what_txt);
        mTagged = (TextView) findViewById(R.id.post_tagged_txt);
        mFooter = (TimeTextView) findViewById(R.id.post_when_txt);
        mBubble = (ViewGroup) findViewById(R.id.post_numbers_row);
        mCommentsCount = (TextView) findViewById(R.id.post_row_comments_count_txt);
        mLikesCount = (TextView) findViewById(R.id.post_likes_count_txt);
        mOverallLayout = (ViewGroup) findViewById(R.id.post_overall_layout);
        mActorUserAvatar = (ImageView) findViewById(R.id.user_avatar);
        // The avatar and the overall layout are optional in a layout, so listeners are attached
        // only when the view exists.
        if (mActorUserAvatar != null) {
            mActorUserAvatar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the post at click time rather than at bind time, so a reused row opens
                    // the profile of the post it currently shows.
                    LauncherFactory.getLauncher().showFacebookUserProfile(getContext(),getPost().getActorId());
                }

            });
        }
        if (mOverallLayout != null) {
            mOverallLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FacebookPost data = getPost();
                    LauncherFactory.getLauncher().showFacebookCommentsPage(getContext(),data);
                }
            });
        }
        super.onFinishInflate();
    }

    protected FacebookPost getPost() {
        return mPost;
    }

    /**
     * Updates the view with the supplied data object.
     * 
     * @param sourceUser
     *            The user whose wall the post is on.
     * @param post
     *            The post to display.
     * @param position
     *            The row position of the post.
     */
    public void populateView(FacebookUser sourceUser, FacebookPost post, int position, Map<String, Bitmap> bitmapCache,
            boolean IOpermitted) {
        mPost = post;

        // The cached avatar is kept only while this view still shows a post by
        // the same user; otherwise it is dropped.
        if (mActorUserAvatar != null && mActorUserAvatar.getVisibility() == View.VISIBLE) {
            // When the post has no actor name, the avatar belongs to the wall owner (sourceUser);
            // otherwise it belongs to the post's actor. The cache is kept only if the stored id
            // matches that user.
            if (sourceUser != null && mActorUser != null) {
                if (TextUtils.isEmpty(post.getActorName())) {
                    if (mActorUserId != sourceUser.getUid()) {
                        clearCache();
                    }
                } else {
                    if (mActorUserId != mPost.getActorId()) {
                        clearCache();
                    }
                }
            } else {
                clearCache();
            }
            // Example: if the row last showed user 7 and now shows an actor-named post by user 9,
            // clearCache ran above, so the bitmap is null, a placeholder is shown, and loadUser
            // fetches user 9.
            if (TextUtils.isEmpty(post.getActorName())) {
                mActorUserId = sourceUser.getUid();
                mActorUser = sourceUser;
                setUserAvatar(mActorUser);
            } else {
                mActorUserId = mPost.getActorId();
                if (mActorUserAvatarBitmap == null) {
                    mActorUserAvatar.setImageResource(R.drawable.ic_fb_placeholder_profile_small);
                    loadUser();
                } else {
                    mActorUserAvatar.setImageBitmap(mActorUserAvatarBitmap);
                }

            }
        }
        // Every field is rewritten on each call, so no value from a previously bound post stays
        // visible.
        setPadding(position);
        setMessage(mPost);
        setTagged(mPost);
        setTime(mPost);
        setAttribution(mPost);
        int likesCount = setLikes(mPost);
        int comments = setComments(mPost);
        // Uses the counts returned by the two setters, so the whole numbers row is hidden only
        // when both are zero or negative.
        setLikesAndCommentsVisibility(likesCount, comments);
        setBottomPadding();
    }

    /**
     * Setting the id to -1 makes the next id comparison in populateView fail, so the next bind
     * always reloads the avatar.
     */
    private void clearCache() {
        if (mActorUserAvatarBitmap != null) {
            mActorUserAvatarBitmap.recycle();
        }
        mActorUserAvatarBitmap = null;
        mActorUser = null;
        mActorUserId = -1;
    }

    private void loadUser() {

        // Fetches the actor on a background thread and applies the avatar on the UI thread; a
        // failed fetch leaves the placeholder in place.
        AsyncTask<Void, Void, FacebookUser> loadUser = new AsyncTask<Void, Void, FacebookUser>() {
            private long userId;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Captures the actor id on the UI thread when the task starts, so the result can
                // be checked against the post the row shows later.
                userId = mPost.getActorId();
            }

            @Override
            protected FacebookUser doInBackground(Void... params) {
                try {
                    return FacebookLib.getAuthenticatedLib(getContext()).getUser(userId);
                } catch (IOException e) {
                    // IO and authentication failures are only logged; returning null tells
                    // onPostExecute not to set an avatar.
                    Log.d(TAG, e.getMessage());
                } catch (AuthenticationFailure e) {
                    Log.d(TAG, e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(FacebookUser result) {
                mActorUser = result;
                // The row may have been rebound while the request ran, so the avatar is applied
                // only if the current post still has the same actor.
                if (result != null && userId == mPost.getActorId()) {
                    setUserAvatar(result);
                }
                super.onPostExecute(result);
            }

        };
        loadUser.execute();

    }

    private void setUserAvatar(final FacebookUser user) {
        // getPicSquare returns a bitmap when one is available; otherwise the observer is notified
        // later and applies the picture then.
        if (user != null && mActorUserAvatarBitmap == null) {
            mActorUserAvatarBitmap = user.getPicSquare(getContext(), new ContentObserver(null) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    final ContentObserver o = this;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Repeats populateView's choice of avatar owner, so a late
                            // notification updates only a row that still shows this user.
                            if (!TextUtils.isEmpty(mPost.getActorName())) {
                                if (mPost.getActorId() == user.getUid()) {
                                    setImage(user);
                                }
                            } else {
                                if (mPost.getSourceId() == user.getUid()) {
                                    setImage(user);
                                }
                            }
                            // Each observer handles a single notification and then unregisters
                            // itself.
                            getContext().getContentResolver().unregisterContentObserver(o);
                        }

                        private void setImage(FacebookUser user) {
                            // Fetches again with no observer, because this notification already
                            // indicates that the picture is available.
                            mActorUserAvatarBitmap = user.getPicSquare(getContext(), null);
                            if (mActorUserAvatarBitmap != null) {

                                mActorUserAvatar.setImageBitmap(mActorUserAvatarBitmap);
                            }
                        }
                    });

                }

            });

        }
        if (mActorUserAvatarBitmap == null) {
            // While no bitmap is available, a placeholder chosen from the user's sex is shown.
            mActorUserAvatar.setImageResource(getPlaceholderForBigProfilePic(user.getSex()));
        } else {
            mActorUserAvatar.setImageBitmap(mActorUserAvatarBitmap);
        }

    }

    private int getPlaceholderForBigProfilePic(String sex) {

        // Only "female" selects a different placeholder; "male", null and any other value all get
        // the default small one.
        return "male".equals(sex) ? R.drawable.ic_fb_placeholder_profile_small
                : "female".equals(sex) ? R.drawable.ic_fb_placeholder_profile_fm_small
                        : R.drawable.ic_fb_placeholder_profile_small;

    }

    private void setBottomPadding() {
        int lpad = getPaddingLeft();
        int tpad = getPaddingTop();
        int rpad = getPaddingRight();
        // Keeps the left, top and right padding and sets the bottom to 1 px.
        int bpad = 1;
        setPadding(lpad, tpad, rpad, bpad);
    }

    private void setLikesAndCommentsVisibility(int likesCount, int comments) {
        mBubble.setVisibility(likesCount <= 0 && comments <= 0 ? View.GONE : View.VISIBLE);
    }

    private int setComments(FacebookPost post) {

        int comments = post.getCommentsCount();
        // Counts of 0 or 1 use the singular label with no argument; for 3 the plural label is
        // formatted with "3". A count of 0 still sets text, but the view is then hidden.
        if (comments <= 1) {
            mCommentsCount.setText(String.format(getContext().getString(R.string.post_row_comments_singular_label)));
        } else {
            mCommentsCount.setText(String.format(getContext().getString(R.string.post_row_comments_label),
                    String.valueOf(comments)));
        }
        mCommentsCount.setVisibility(comments <= 0 ? View.GONE : View.VISIBLE);
        return comments;
    }

    private int setLikes(FacebookPost post) {

        int likesCount = post.getLikesCount();
        // Same rule as setComments: the singular label for counts up to 1 and the formatted plural
        // label above that, hidden when the count is zero or less.
        if (likesCount <= 1) {
            mLikesCount.setText(String.format(getContext().getString(R.string.post_row_likes_singular_label)));
        } else {
            mLikesCount.setText(String.format(getContext().getString(R.string.post_row_likes_label),
                    String.valueOf(likesCount)));
        }
        mLikesCount.setVisibility(likesCount <= 0 ? View.GONE : View.VISIBLE);
        return likesCount;
    }

    private void setTime(FacebookPost post) {
        // Converts seconds to milliseconds; the long literal keeps the multiplication in long
        // arithmetic.
        mFooter.setTime(post.getCreatedTime() * 1000L);
    }

    private void setTagged(FacebookPost post) {
        if (mTagged != null) {
            // Android's TextUtils.split returns an empty array for an empty string, so a post with
            // no tagged names hides the view.
            String[] taggedNames = TextUtils.split(post.getTaggedNames(), ",");
            if (taggedNames.length > 0) {
                mTagged.setVisibility(View.VISIBLE);
                mSpannableBuilder.clear();
                mSpannableBuilder.append(getResources().getString(R.string.tagged));
                mSpannableBuilder.append(": ");
                for (int i = 0; i != taggedNames.length; i++) {
                    String name = taggedNames[i];

                    int start = mSpannableBuilder.length();
                    mSpannableBuilder.append(name);
                    int end = mSpannableBuilder.length();

                    // Each name needs its own span object, because setting a span object that is
                    // already attached moves it instead of adding a second range. Example:
                    // "Ann,Bob" becomes "<tagged label>: Ann, Bob", with Ann and Bob in bold.
                    mSpannableBuilder.setSpan(new TextAppearanceSpan(mNameSpan.getFamily(), mNameSpan.getTextStyle(),
                            mNameSpan.getTextSize(), mNameSpan.getTextColor(), mNameSpan.getLinkTextColor()), start,
                            end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (i < taggedNames.length - 1) {
                        mSpannableBuilder.append(", ");
                    }
                }
                mTagged.setText(mSpannableBuilder);
            } else {
                mTagged.setVisibility(View.GONE);
            }
        }
    }

    private void setAttribution(FacebookPost post) {
        if (!TextUtils.isEmpty(post.getAttribution())) {
            // An empty or null attribution clears any suffix left over from a previously bound
            // post.
            mFooter.setSuffix(" via " + post.getAttribution());
        } else {
            mFooter.setSuffix(null);
        }
    }

    private void setPadding(int position) {
        if (mOverallLayout == null) {
            return;
        }
        // Padding is in raw pixels; the first row (position 0) has no top padding, and every other
        // row has 5 px on all sides.
        if (position == 0) {
            mOverallLayout.setPadding(5, 0, 5, 5);
        } else {
            mOverallLayout.setPadding(5, 5, 5, 5);
        }
    }

    private void setMessage(FacebookPost post) {
        String actorName = post.getActorName();
        String targetName = post.getTargetName();
        String message = post.getMessage();
        mMessage.setText(buildMessage(actorName, targetName, message));
    }

    private Spannable buildMessage(String actorName, String targetName, String message) {
        mSpannableBuilder.clear();
        mSpannableBuilder.append(actorName == null ? "" : actorName);
        if (!TextUtils.isEmpty(targetName)) {
            mSpannableBuilder.append(" > ").append(targetName);
        }

        // The length is taken before the message is appended, so the bold span covers only the
        // names. Example: "Ann", "Bob", "hi" gives "Ann > Bob hi" with the span over 0..9.
        final int length = mSpannableBuilder.length();
        // A null message appends nothing, not even the separating space.
        if (message != null) {
            mSpannableBuilder.append(' ').append(message);
        }
        mSpannableBuilder.setSpan(mNameSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return mSpannableBuilder;
    }

}
