/*
 * Video post that also carries an app name, used as an alternative source label.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.android.newsfeed.templates.FacebookAppNameHelper;
import com.tellerix.facebook.model.BasicFacebookPost;

public class SwfVideoPost extends VideoPost {

    private static final long serialVersionUID = 5049551793576489051L;

    private String mAppName;

    public SwfVideoPost(Builder builder) {
        super(builder);
        mAppName = builder.appName;
    }

    @Override
    public void copyFrom(BasicFacebookPost fromPost) {
        super.copyFrom(fromPost);
        // fromPost must be a SwfVideoPost; any other type throws ClassCastException after the
        // VideoPost copy has already run.
        SwfVideoPost swfPost = (SwfVideoPost) fromPost;
        mAppName = swfPost.mAppName;
    }

    @Override
    public String getSource() {
        // The helper picks between the host-based source from VideoPost and the builder's app
        // name.
        return FacebookAppNameHelper.chooseString(super.getSource(), mAppName);
    }

}
