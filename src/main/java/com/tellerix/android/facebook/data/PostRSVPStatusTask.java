/*
 * Runs postRsvpStatus off the UI thread. On success it writes the new status to the local provider
 * and calls OnSuccess; otherwise it hands the captured error to OnFailure. Values passed to
 * execute() are ignored, because the event id and status come from the constructor.
 */
package com.tellerix.android.facebook.data;

import android.content.Context;
import android.os.AsyncTask;

import com.tellerix.android.facebook.lib.FBEventRSVPStatus;

public class PostRSVPStatusTask extends AsyncTask<Long, Integer, Boolean> {

	private Context context;
	private Long eventId;
	private FBEventRSVPStatus newStatus;
	private OnRefreshListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second only after
	 * the first has finished.
	 */
	private Throwable error;


	public PostRSVPStatusTask(Context context, Long eventId, FBEventRSVPStatus newStatus, OnRefreshListener listener) {
		super();
		this.context = context;
		this.eventId = eventId;
		this.newStatus = newStatus;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Long... params) {

		error = PostFacebookData.postRsvpStatus(eventId, newStatus);
		  
		  // TODO: return error message as well
		  return (error == null);
		

	}

	 @Override
	protected void onPostExecute(Boolean result) {
	
	    if (result) {
	    	 // The database is updated before the listener is told, so a listener that reloads
	    	 // event data sees the new status.
	    	 PostFacebookData.updateRsvpInDatabase(context, eventId, newStatus);
	    	 listener.OnSuccess();
	    } else {
	    	listener.OnFailure(error);
	    }
	  }

}
