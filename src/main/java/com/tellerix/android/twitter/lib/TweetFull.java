/*
 * Builds the in-app model of a tweet, either from stored column values or from a twitter4j Status.
 * It keeps a list of TweetExtendedInfo entries for the tweet's images and links. From a Status,
 * media entities become ready MEDIA entries with their large-size bounds, and URL entities become
 * ARTICLE entries whose short URLs are also swapped for expanded ones in the text. Callers then
 * run resolveTinyUrls to classify and measure each link, and pass preview JSON back through
 * updateExtendedInfo, which prunes entries that have nothing to show.
 */
package com.tellerix.android.twitter.lib;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;

public class TweetFull implements Serializable {
  private static final long serialVersionUID = 5179018329221785909L;
    private static final String TAG = TweetFull.class.getSimpleName();
    
    private static final boolean LOG = false;
  
  public long mTweetID;
  public Date mTweetTimestamp;
  public String mTweetText = "";
  public String mTweetRealName = "";
  public String mTweetName = "";
  public String mTweetAvatarUrl = "";

  public boolean mTweetRetweetedStatus;
  public String mTweetRetweetedBy;
  public String mTweetRetweetedByName;
  public long mTweetRetweetCount;
  public boolean mTweetFavoritedStatus;
  
  public ArrayList<TweetExtendedInfo> mExtendedInfo = new ArrayList<TweetExtendedInfo>();
  public TweetExtendedInfo mBestToDisplay = null;

  /**
   * Flags arrive as ints, and any nonzero value such as 1 or -1 maps to true; the timestamp is in
   * epoch milliseconds.
   */
  public TweetFull(long tweetID, String tweetText, String tweetRealName, String tweetName, long tweetTimestamp,
      int tweetRetweetedStatus, String tweetAvatarUrl, String tweetRetweetedBy, String tweetRetweetedByName, long tweetRetweetCount,
      int tweetFavoritedStatus) {
    super();
    mTweetID = tweetID;
    mTweetText = tweetText;
    mTweetRealName = tweetRealName;
    mTweetName = tweetName;
    mTweetTimestamp = new Date(tweetTimestamp);
    mTweetRetweetedStatus = (tweetRetweetedStatus!=0);
    mTweetAvatarUrl = tweetAvatarUrl;
    if (tweetRetweetedBy!=null) {
      mTweetRetweetedBy = tweetRetweetedBy;
    }
    if (tweetRetweetedByName!=null) {
      mTweetRetweetedByName = tweetRetweetedByName;
    }
    mTweetRetweetCount = tweetRetweetCount;
    mTweetFavoritedStatus = (tweetFavoritedStatus!=0);
  }

  /**
   * For a retweet, the displayed names, avatar and text come from the original status, and the
   * retweeting user goes into the RetweetedBy fields. Any exception is logged, leaving the object
   * filled only up to the failing step and the list possibly part built.
   */
  public TweetFull(Status tweet) {
      try {
       mTweetID = tweet.getId();
       mTweetTimestamp = tweet.getCreatedAt();
       mTweetRetweetedStatus = tweet.isRetweetedByMe();
       if (tweet.getRetweetedStatus()!=null) {
          mTweetRetweetedBy = tweet.getUser().getName();
          mTweetRetweetedByName = tweet.getUser().getScreenName();
          mTweetRealName = tweet.getRetweetedStatus().getUser().getScreenName();
          mTweetName = tweet.getRetweetedStatus().getUser().getName();
          mTweetAvatarUrl = tweet.getRetweetedStatus().getUser().getProfileImageURL().toString();
          mTweetText = tweet.getRetweetedStatus().getText();
       } else {
          mTweetRealName = tweet.getUser().getScreenName();
          mTweetName = tweet.getUser().getName();
          mTweetAvatarUrl = tweet.getUser().getProfileImageURL().toString();
          mTweetText = tweet.getText();
       }
       mTweetRetweetCount = tweet.getRetweetCount();
       mTweetFavoritedStatus = tweet.isFavorited();

       // extended information
       // photo information
       MediaEntity[] twitterMedias = tweet.getMediaEntities();
       if ((twitterMedias!=null)&&(twitterMedias.length>0)) {
          for (int i=0;i<twitterMedias.length;i++) {
            MediaEntity media = twitterMedias[i];
            String tweetMediaUrl = media.getMediaURL().toString();
            // Width and height come from the LARGE size variant, so these entries count as media
            // without any HTTP probe.
            MediaEntity.Size mediaSize = media.getSizes().get(MediaEntity.Size.LARGE);
            TweetExtendedInfo tei = new TweetExtendedInfo(TweetExtendedInfo.infoType.MEDIA, tweetMediaUrl);
            tei.mImageUrl = tweetMediaUrl;
            tei.mImageWidth = mediaSize.getWidth();
            tei.mImageHeight = mediaSize.getHeight();
            tei.mLoaded = true;          
            mExtendedInfo.add(tei);
          }
       }

       // article information
       // links may be shortened, so the text gets the expanded URLs
       URLEntity[] urls = tweet.getURLEntities();
       if ((urls!=null)&&(urls.length>0)) {
          for (int index=0;index<urls.length;index++) {
            URLEntity current = urls[index];
            String url = current.getExpandedURL();
            TweetExtendedInfo tei = new TweetExtendedInfo(TweetExtendedInfo.infoType.ARTICLE, url);
            // Replaces every occurrence of the short URL in the text with its expanded form, so
            // the text matches the entry's URL.
            mTweetText = mTweetText.replace(current.getURL().toString(),current.getExpandedURL().toString());
            mExtendedInfo.add(tei);
          }
       }
            
      } catch (Exception e) {
       Log.e(TAG,"Error creating a tweetfull item:"+e.getMessage());
      }
    }  
  
  /**
   * True only when the list exists and holds at least one entry.
   */
  public  Boolean hasExtendedInfo() {
    return ((mExtendedInfo!=null)&&(mExtendedInfo.size()>0));
  }
  
  /**
   * Works on the entry passed in, matched by identity because TweetExtendedInfo does not override
   * equals. A null JSON drops the entry. Otherwise the entry is updated, then dropped if it ends
   * with neither text nor media content. Callers that walk mExtendedInfo by index must allow for
   * the removal.
   */
  public void updateExtendedInfo(JSONObject result_json,TweetExtendedInfo info){
    if (info == null) {
      return;
    }
    
    // let's update it...
    if (result_json==null) {
      // this is a problem => fallback to the regular model
      Log.e(TAG,"Invalid json for tweet: "+mTweetID);
      // remove the extended information
      if (mExtendedInfo!=null) {
        mExtendedInfo.remove(info);
      }
    } else {
      int index = mExtendedInfo.indexOf(info);
      if ((index>=0)&&(index<mExtendedInfo.size())) {
        TweetExtendedInfo internal = mExtendedInfo.get(index);
        internal.updateExtendedInfo(result_json);
        
        // should we drop it?        
        if ((!info.hasText())&&(!info.hasMediaContent())) {
          Log.e(TAG,"No data to show!");
          // remove the extended information
          mExtendedInfo.remove(info);
        }
      } else {        
        Log.e(TAG,"Index out of bounds!");
        // remove the extended information
        mExtendedInfo.remove(info);
      }
    }
  }

  public void resolveTinyUrls() {
    if (mExtendedInfo != null) {
      // Walks the list from the end. The list itself is not changed here, only each entry's URL,
      // type and image fields.
      for (int index = mExtendedInfo.size() - 1; index >= 0; index--) {
        TweetExtendedInfo info = mExtendedInfo.get(index);
        info.resolveTinyUrls();
      }
    }
  }
  
}
