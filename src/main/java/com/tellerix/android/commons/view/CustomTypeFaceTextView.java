package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CustomTypeFaceTextView is the TextView with possibility to set
 * an typeface from assets by using {@link TypeFaceCache}
 * <br>
 * Use XMLs to provide necessary typefacePath attribute:
 * <br><br>
 * {@code <com.my.package.CustomTypeFaceTextView
   xmlns:mycustomnamespacename="http://schemas.android.com/apk/lib/com.my.package" 
          mycustomnamespace:typeFacePath="ClearSans-Thin.ttf"
          ...
     />
 * }
 * 
 */
public class CustomTypeFaceTextView extends TextView {
  
  /**
   * attrs is read unconditionally, so it must be non-null. Only the XML constructors are provided.
   */
  public CustomTypeFaceTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    establishCustomTypeface(attrs);
  }

  public CustomTypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    establishCustomTypeface(attrs);
  }
  
  /**
   * Delegates to setTypeface(String), so a missing attribute or unavailable font keeps the default
   * typeface.
   */
  private void establishCustomTypeface(AttributeSet attrs){
    String typeFacePath = attrs.getAttributeValue(null, "typeFacePath");
    if(typeFacePath != null){
      setTypeface(typeFacePath);
    }
  }

  /**
   * setTypeface acts as regular TextView.setTypeface. <br>
   * Usage of custom typeface fetched from Assets with {@link TypeFaceCache}.
   * @param typefacePath name of the font in assets
   */
  public void setTypeface(String typefacePath) {
    Typeface tf = TypeFaceCache.getTypeFace(getContext(), typefacePath);
    if(tf != null){
      // tf is a Typeface, so this resolves to the TextView overload rather than recursing.
      setTypeface(tf);
    }
  }
  
}
