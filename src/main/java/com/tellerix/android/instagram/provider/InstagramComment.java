package com.tellerix.android.instagram.provider;

import android.util.SparseArray;

/**
 * This class contains instagram Media Comment data.
 */
public class InstagramComment {

    /**
     * This enumeration contains all comment statuses. 
     */
    public enum Status {

        /**
         * Comment is retrieved from server.
         */
        FROM_SERVER (0),

        /**
         * Pending status of comment. 
         */
        PENDING (2),

        /**
         * Comment failed to send to server.
         */
        FAILED (3);

        /**
         * These ids are written to the is_pending column, so changing them changes how stored rows
         * are read back.
         */
        private final int id;

        private static final SparseArray<Status> statusesById;
        static {
            // The static block runs after the enum constants exist, so values() is complete here.
            statusesById = new SparseArray<Status>(Status.values().length);
            for (Status status: values()) {
                statusesById.put(status.getStateId(), status);
            }
        }

        private Status(int id) {
            this.id = id;
        }

        /**
         * id of the status.
         * 
         * @return id of status.
         */
        int getStateId() {
            return id;
        }

        /**
         * get Status which is assigned to specified id.
         * 
         * @param id specified id of Status.
         * @return Status which is assigned to id.
         */
        static Status getById(int id) {
            // Returns null for an unmapped id, e.g. 1.
            return statusesById.get(id);
        }
    }
    
    /**
     * Comment id.
     */
    public long id;

    /**
     * Id of the comment media.
     */
    public long mediaId;

    /**
     * Unix timestamp of comment in seconds.
     */
    public long createdTime;

    /**
     * Comment text.
     */
    public String text;

    /**
     * Comment status.
     */
    public Status status;

    /**
     * username of comment creator.
     */
    public String creatorName;

    /**
     * profile picture of user who posted comment.
     */
    public String creatorAvatarUrl;
    
    /**
     * Checks whether specified comment is pending.
     * 
     * @return true if comment is pending, otherwise false.
     */
    public boolean isPending() {
        // A null status counts as not pending.
        return status == Status.PENDING;
    }

    /**
     * Checks whether comment is temporary comment (item whose status is pending or failed).
     * 
     * @return true if comment is temporary, otherwise false.
     */
    public boolean isTemporary() {
        // FAILED counts as temporary too, so a failed comment is still treated as local-only.
        return (status == Status.PENDING) || (status == Status.FAILED);
    }

    /**
     * Checks whether comment failed to send to server.
     * 
     * @return true if comment failed to send to server, otherwise false.
     */
    public boolean isFailed() {
        return status == Status.FAILED;
    }

}
