/*
 * Picks a Twitter friend name and returns it to the caller under the TWITTER_FRIEND extra. The
 * search box starts with the text from that same extra; each edit runs the adapter query directly
 * and resizes the list container to the number of matches. The IME Done action returns the typed
 * text, tapping a row returns that friend's name minus its first character, and back returns an
 * empty string, all with RESULT_OK.
 */
package com.tellerix.android.shs.shout.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.twitter.adapter.MentionsCursorAdapter;

public class TwitterFriendsActivity extends ListActivity implements TextWatcher {

    /**
     * Pixel sizes used by afterTextChanged to size the container: a short list gets one ROW_HEIGHT
     * per match plus SEARCHBOX_HEIGHT, and anything else gets MAX_LIST_HEIGHT.
     */
    private static final int SEARCHBOX_HEIGHT = 66;
    private static final int ROW_HEIGHT = 118;
    private static final int MAX_ROWS_VISIBLE = 5;
    private static final int MAX_LIST_HEIGHT = 576;

    MentionsCursorAdapter mFriendsAdapter;
    EditText mSearchFilter;
    FrameLayout mLayout;

    @Override
    protected void onCreate(Bundle sIB) {
        super.onCreate(sIB);
        setContentView(R.layout.twitter_friends);

        String filterChar = getIntent().getStringExtra("com.tellerix.shout.extra.TWITTER_FRIEND");

        mSearchFilter = (EditText) findViewById(R.id.search_filter);
        mLayout = (FrameLayout) findViewById(R.id.tw_friends_selector);
        mSearchFilter.addTextChangedListener(this);
        mSearchFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done returns a result, but every editor action is consumed because the
                // listener always returns true.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Intent data = new Intent();
                    data.putExtra("com.tellerix.shout.extra.TWITTER_FRIEND", mSearchFilter.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
                return true;
            }
        });
        mFriendsAdapter = new MentionsCursorAdapter(this);

        // Setting the text fires afterTextChanged, so the list is filtered to the passed-in text
        // before it appears; the cursor is then placed at its end.
        mSearchFilter.setText(filterChar);
        mSearchFilter.setSelection(filterChar.length());
        mSearchFilter.requestFocus();

        setListAdapter(mFriendsAdapter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        selectFriend(position);
    }

    private void selectFriend(int position) {
        // Friend name with @ as prefix
        CharSequence friend = mFriendsAdapter.convertToString((Cursor) mFriendsAdapter.getItem(position));

        // Pass result to caller activity
        Intent data = new Intent();
        // Drops the first character of the converted row text, so "@name" is returned as "name".
        data.putExtra("com.tellerix.shout.extra.TWITTER_FRIEND", friend.toString().substring(1));
        setResult(RESULT_OK, data);

        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if active to avoid error happens
        if (mSearchFilter != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(mSearchFilter.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Back still reports RESULT_OK, with an empty string as the friend.
        data.putExtra("com.tellerix.shout.extra.TWITTER_FRIEND", "");
        setResult(RESULT_OK, data);

        hideKeyboard();

        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
        int friendsCount = 0;
        Cursor cursor = null;
        ListView lv = getListView();

        lv.setFilterText(s.toString());
        // Empty text runs no query, leaves the cursor null and so shows the no-content view.
        if (s.length() != 0) {
            // The query runs synchronously on the UI thread, so its count is known before the
            // layout is sized.
            cursor = mFriendsAdapter.runQueryOnBackgroundThread(s.toString());
        }
        if (cursor != null) {
            friendsCount = cursor.getCount();
        }

        if (friendsCount != 0) {
            int layoutHeight = MAX_LIST_HEIGHT;

            // changeCursor closes the adapter's previous cursor, so only the current result stays
            // open.
            mFriendsAdapter.changeCursor(cursor);

            // If friends count is less than screen size, adjust the height of list to the size
            if (friendsCount < MAX_ROWS_VISIBLE) {
                // For example 3 matches gives 118 * 3 + 66 = 420; with 5 or more the height stays
                // 576.
                layoutHeight = ROW_HEIGHT * friendsCount + SEARCHBOX_HEIGHT;
            }

            findViewById(R.id.no_content).setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            mLayout.getLayoutParams().height = layoutHeight;
            mLayout.invalidate();
        } else {
            if (cursor != null) {
                // A cursor with no rows is never passed to the adapter, so it is closed here.
                cursor.close();
            }
            lv.setVisibility(View.GONE);
            findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            // Keep the maximum list height when nothing matches
            mLayout.getLayoutParams().height = MAX_LIST_HEIGHT;
            mLayout.invalidate();
        }

    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
