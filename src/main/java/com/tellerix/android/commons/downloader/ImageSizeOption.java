/*
 * Describes how an image should be sized and encodes that choice into a resizer URL of the form
 * PREFIX, then Name(args), then ", url=" and the URL-encoded source, which parseUrl and
 * extractInitialUrl take apart again. Concrete options decide from the source dimensions whether
 * to resize and report a target width and height. Two builder classes let callers write
 * ifWider(w).thenUse(w, h) and ifLandscape().thenUse(w, h).otherwiseUse(w, h). MatchWidth and
 * OrientationOption pick their target inside shouldResize, so getWidth and getHeight give the
 * intended size only after it has been called.
 */
package com.tellerix.android.commons.downloader;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class ImageSizeOption {
    
    static final public String PREFIX = "resizer://ImageSizeOption.";

    public abstract boolean shouldResize(int sourceWidth, int sourceHeight);
    
    public abstract int getWidth();
    
    public abstract int getHeight();
    
    public abstract String decorateUrl(String url);
    
    
    
    static public class LandscapeOrientationCondition  {

        /**
         * Hold the landscape size between thenUse and otherwiseUse; otherwiseUse without a prior
         * thenUse builds an option with a 0x0 landscape size.
         */
        private int mLandWidth;
        private int mLandHeight;

        public LandscapeOrientationCondition thenUse(int width, int height) {
            this.mLandWidth = width;
            this.mLandHeight = height;
            return this;
        }
        
        public ImageSizeOption otherwiseUse(int width, int height) {
            return new OrientationOption(mLandWidth, mLandHeight, width, height);
        }
    }
    
    static public class WidthCondition {
        private int mWidthCondition;

        public WidthCondition(int width) {
            mWidthCondition = width; 
        }

        public ImageSizeOption thenUse(int width, int height) {
            return new IfWider(mWidthCondition, width, height);
        }
    }

    
    static public ImageSizeOption exactly(int width, int height) {
        return new Exactly(width, height);
    }
    
    static public ImageSizeOption matchWidth(int width) {
        return new MatchWidth(width);
    }
    
    static public WidthCondition ifWider(int width) {
        return new WidthCondition(width);
    }
    
    static public LandscapeOrientationCondition ifLandscape() {
        return new LandscapeOrientationCondition();
    }
    
    /**
     * Never resizes and reports 0x0; decorateUrl returns the URL without the prefix, so parseUrl
     * maps it back to NONE.
     */
    public static final ImageSizeOption NONE = new ImageSizeOption() {
        public boolean shouldResize(int sourceWidth, int sourceHeight) {
            return false;
        };
        
        public int getWidth() {
            return 0;
        };
        
        public int getHeight() {
            return 0;
        };
        
        public String decorateUrl(String url) {
            return url;
        }
    };
    
    
    static class Exactly extends ImageSizeOption {
        private int mWidth;
        private int mHeight;

        public Exactly(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        /**
         * True only when both sizes are positive and differ: a 400x300 source with a 200x100
         * target gives true, a 200x100 source gives false, and an undecodable source with -1
         * dimensions gives false.
         */
        public boolean shouldResize(int sourceWidth, int sourceHeight) {
            return sourceWidth > 0 && sourceHeight > 0 && 
                    mHeight > 0 && mWidth > 0 && 
                    (sourceWidth != mWidth || sourceHeight != mHeight);
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String toString() {
            return "ResizingOption.Exactly, width=" + mWidth + ", height=" + mHeight;
        }
        public String decorateUrl(String url) {
            String encoded = URLEncoder.encode(url);
            return PREFIX + "Exactly(" + mWidth + "," + mHeight + ")" + ", url=" + encoded;
        }
    }

    static class MatchWidth extends ImageSizeOption {
        private int mWidth;
        private int mHeight;

        public MatchWidth(int width) {
            mWidth = width;
        }

        public boolean shouldResize(int sourceWidth, int sourceHeight) {
            // The target height keeps the aspect ratio and is stored for getHeight: width 300 on a
            // 600x400 source gives 300 * 400 / 600 = 200 and true, while a source already 300 wide
            // keeps its height and returns false. A zero source width with a non-zero target
            // throws ArithmeticException.
            if (sourceWidth == mWidth) {
                mHeight = sourceHeight;
                return false;
            } else {
                mHeight = mWidth * sourceHeight / sourceWidth;
                return true;
            }
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String toString() {
            return "ResizingOption.Exactly, width=" + mWidth;
        }

        public String decorateUrl(String url) {
            String encoded = URLEncoder.encode(url);
            return PREFIX + "MatchWidth(" + mWidth + ")" + ", url=" + encoded;
        }
    }
    
    static class IfWider extends ImageSizeOption {
        private int ifWidthGreater;
        private int thenWidth;
        private int thenHeight;


        public IfWider(int widthCondition, int width, int height) {
            this.ifWidthGreater = widthCondition;
            this.thenWidth = width;
            this.thenHeight = height;
        }

        public String decorateUrl(String url) {
          String encoded = URLEncoder.encode(url);
          return PREFIX + "IfWidthGreater(" + ifWidthGreater + "," + thenWidth + "," + thenHeight + ")" + ", url=" + encoded;
        }
        
        @Override
        public boolean shouldResize(int sourceWidth, int sourceHeight) {
            // Only the width is compared, and the fixed size is used whatever the source aspect
            // ratio; an equal width does not count as wider.
            return sourceWidth > ifWidthGreater;
        }
        
        @Override
        public int getHeight() {
            return thenHeight;
        }
        
        @Override
        public int getWidth() {
            return thenWidth;
        }
    }

    static class OrientationOption extends ImageSizeOption {
        /**
         * Starts as landscape and is changed only by shouldResize calls with positive dimensions.
         */
        private boolean mUseLandscape = true;

        private int mLandWidth;
        private int mLandHeight;
        private int mPortWidth;
        private int mPortHeight;
        
        public OrientationOption(int landWith, int landHeight, int portWidth, int portHeight) {
            this.mLandWidth = landWith;
            this.mLandHeight = landHeight;
            this.mPortWidth = portWidth;
            this.mPortHeight = portHeight;
        }
        @Override
        public boolean shouldResize(int sourceWidth, int sourceHeight) {

            boolean shouldResize = false;
            
            if (sourceWidth > 0 && sourceHeight > 0 ) {

                    // Square sources count as landscape. With 800x480 landscape and 480x800
                    // portrait targets, a 1000x600 source picks landscape and returns true, so
                    // getWidth then gives 800, while a 480x800 source picks portrait and returns
                    // false.
                    mUseLandscape = sourceWidth >= sourceHeight;
                    if (mUseLandscape) {
                        if (sourceWidth != mLandWidth || sourceHeight != mLandHeight) {
                            return true;
                        }
                    } else {
                        if (sourceWidth != mPortWidth || sourceHeight != mPortHeight) {
                            return true;
                        }
                    }

            }
            // Reached only when the source already matches the chosen size or its dimensions are
            // not positive, so the result here is false.
            return shouldResize;
        }

        @Override
        public int getWidth() {
            return mUseLandscape ? mLandWidth : mPortWidth;
        }

        @Override
        public int getHeight() {
            return mUseLandscape ? mLandHeight : mPortHeight;
        }

        @Override
        public String decorateUrl(String url) {
            String encoded = URLEncoder.encode(url);
            return PREFIX + "OrientationOption(" + mLandWidth + "," + mLandHeight + "," + mPortWidth + "," + mPortHeight + ")" + ", url=" + encoded;
        }
    }
    
    static public ImageSizeOption parseUrl(String resizerUrl) throws Exception {
        
        ImageSizeOption res = NONE;
        if (resizerUrl == null) {
            return res;
        }
        
        if (resizerUrl.startsWith(PREFIX)) {
            int optionTypeTill = resizerUrl.indexOf('(', PREFIX.length()); 
            if (optionTypeTill < 0)
                throw new IllegalArgumentException("Bad option Url: " + resizerUrl);
            String optionName = resizerUrl.substring(PREFIX.length(), optionTypeTill);
            String args = resizerUrl.substring(optionTypeTill + 1, resizerUrl.indexOf(')', optionTypeTill + 1));
            // Arguments are split on commas only, so they must be plain integers without spaces or
            // parseInt throws NumberFormatException.
            String[] argsList = args.split(",");
            
            res = instantiate(optionName, argsList);
        } 
        
        return res;
    }

    static public String extractInitialUrl(String resizerUrl) {
        if (resizerUrl == null) {
            return null;
        }
        
        String res = resizerUrl;
        if (resizerUrl.startsWith(PREFIX)) {
            String urlArg = "url=";
            // The first url= in the string is taken and everything after it is decoded, turning
            // url=a%2Fb.jpg back into a/b.jpg.
            int urlArgStart = resizerUrl.indexOf(urlArg);
            if (urlArgStart < 0) 
                throw new IllegalArgumentException("Bad option url: " + resizerUrl);

            res = URLDecoder.decode(resizerUrl.substring(urlArgStart + urlArg.length())); 
        }
        return res;
    }
    
    /**
     * Built-in names need as many arguments as they read: Exactly 2, IfWidthGreater 3,
     * OrientationOption 4, MatchWidth 1. Fewer throw ArrayIndexOutOfBoundsException, and extra
     * ones are ignored.
     */
    static private ImageSizeOption instantiate(String optionName, String[] argsList) throws Exception {

        ImageSizeOption res;
        if ("Exactly".equals(optionName)) {
            res = new Exactly(Integer.parseInt(argsList[0]), Integer.parseInt(argsList[1]));
        } else if ("IfWidthGreater".equals(optionName)) {
            res = new IfWider(Integer.parseInt(argsList[0]), Integer.parseInt(argsList[1]), Integer.parseInt(argsList[2]));
        } else if ("OrientationOption".equals(optionName)) {
            res = new OrientationOption(Integer.parseInt(argsList[0]), Integer.parseInt(argsList[1]), Integer.parseInt(argsList[2]), Integer.parseInt(argsList[3]));
        } else if ("MatchWidth".equals(optionName)) {
            res = new MatchWidth(Integer.parseInt(argsList[0]));
        } else { 
            // unknown names are treated as fully qualified names of ImageSizeOption subclasses with an int[] constructor
            int[] ints = new int[argsList.length];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = Integer.parseInt(argsList[i]);
            }
            // The class is looked up without being initialized and must extend ImageSizeOption; a
            // name that is not a class throws ClassNotFoundException.
            Class<?> clazz = Class.forName(optionName, false, ImageSizeOption.class.getClassLoader());
            if (!ImageSizeOption.class.isAssignableFrom(clazz))
                throw new IllegalArgumentException("Not an ImageSizeOption: " + optionName);
            // getConstructor matches public constructors only, so a class lacking a public int[]
            // one throws NoSuchMethodException; every parsed argument goes into that single array.
            Constructor<?> constructor = clazz.getConstructor(new Class<?>[] {(new int[] {}).getClass()});
            res = (ImageSizeOption) constructor.newInstance(new Object[] {ints});
        }
        
        return res;
    }
    
        
}
