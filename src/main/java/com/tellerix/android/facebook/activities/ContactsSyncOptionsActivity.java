/*
 * Lets the user choose between syncing contacts and not syncing, starting from the saved choice.
 * On Continue it saves the choice and resumes sync, and it schedules periodic friends sync unless
 * "don't sync" was chosen. Both list rows and both buttons send their clicks to one onClick.
 * checkRadioButton keeps the radio buttons and mCheckedId in step, so mCheckedId holds the option
 * that Continue will save.
 */
package com.tellerix.android.facebook.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.tellerix.android.facebook.R;
import com.tellerix.android.facebook.syncadapter.SyncService;
import com.tellerix.android.social.merge.ContactSynchronizerOptions;

public class ContactsSyncOptionsActivity extends Activity implements View.OnClickListener{
    public static final String ACTIVITY_EXTRA = "sync_type";
    public static final String EXTRA_SYNC_CONTACTS = "sync_contacts";
    
    private static final String TAG = ContactsSyncOptionsActivity.class.getSimpleName();
    private static final boolean DEBUG_LEVEL = Log.isLoggable("INQContactsSync", Log.DEBUG);
    /**
     * Option code: 2 means sync all and 0 means don't sync. It stays 2 until onCreate reads the
     * saved preference.
     */
    public int mCheckedId = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCheckedId = ContactSynchronizerOptions.getSavedPrefs(this);
        
        setContentView(R.layout.sync_contacts_setup_view);
        // The saved code is shown by checking its radio button. A code other than 0 or 2 leaves
        // both unchecked but is still kept in mCheckedId.
        checkRadioButton(mCheckedId);
        if(DEBUG_LEVEL) Log.d(TAG, "mode = "+mCheckedId);
        
        Button btnNext = (Button) findViewById(R.id.continue_button);
        btnNext.setOnClickListener(this);
        
        Button btnCancel = (Button) findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(this);
        
        findViewById(R.id.sync_contacts_choice_sync_all_item).setOnClickListener(this);
        findViewById(R.id.sync_contacts_choice_dont_sync_item).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (R.id.sync_contacts_choice_sync_all_item == v.getId()) {
            // Select the "Sync my Facebook contacts when..."
            checkRadioButton(2);
        
        } else if (R.id.sync_contacts_choice_dont_sync_item == v.getId()) {
            // Select the "Do not sync my Facebook contacts" 
            checkRadioButton(0);
            
        } else if (R.id.continue_button == v.getId()) {
            // The Continue Button was selected - the selected option is contained mCheckedId
            if(DEBUG_LEVEL) Log.d(TAG, "Confirming the sync type");
            // The choice is saved before sync is resumed. Periodic friends sync is then scheduled
            // for any nonzero code, not only for 2.
            ContactSynchronizerOptions.savePrefs(this,mCheckedId);  
            ContactSynchronizerOptions.resumeSync(this);
            
            if (mCheckedId != 0) {
                if(DEBUG_LEVEL) Log.d(TAG, "Setting up Periodic Friends Sync");
                SyncService.setUpPeriodicFriendsSync(getApplicationContext());
                
            } else {
                if(DEBUG_LEVEL) Log.d(TAG, "Not setting up Periodic Friends Sync");
            }
            
            finish();
        
        } else if (R.id.cancel_button == v.getId()) {
            // Cancel reports RESULT_CANCELED and saves nothing, so the stored option stays as it
            // was.
            setResult(RESULT_CANCELED);
            finish();
        } 
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Checks at most one radio button, for code 2 or 0, and records the code so the view and
     * mCheckedId agree.
     */
    private void checkRadioButton(int checkedId) {
        ((RadioButton) findViewById(R.id.sync_contacts_choice_sync_all))
                .setChecked(checkedId == 2);
        ((RadioButton) findViewById(R.id.sync_contacts_choice_dont_sync))
                .setChecked(checkedId == 0);
        mCheckedId = checkedId;
    }
}
