package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * CustomTypeFaceEditText is the EditText with possibility to set
 * an typeface from assets by using {@link TypeFaceCache}
 * <br>
 * Use XMLs to provide necessary typefacePath attribute:
 * <br><br>
 * {@code <com.my.package.CustomTypeFaceEditText
   xmlns:mycustomnamespacename="http://schemas.android.com/apk/lib/com.my.package" 
          mycustomnamespace:typeFacePath="ClearSans-Thin.ttf"
          ...
     />
 * }
 * 
 */
public class CustomTypeFaceEditText extends EditText {

  /**
   * Only the XML constructors exist, and establishCustomTypeface reads attrs unconditionally, so
   * attrs must be non-null.
   */
  public CustomTypeFaceEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    establishCustomTypeface(attrs);    
  }

  public CustomTypeFaceEditText(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    establishCustomTypeface(attrs);
  }
  
  /**
   * If the attribute is absent, or the cache returns no typeface, the inherited default typeface
   * stays in place.
   */
  private void establishCustomTypeface(AttributeSet attrs){
    String typeFacePath = attrs.getAttributeValue(null, "typeFacePath");
    if(typeFacePath != null){
      Typeface typeFace = TypeFaceCache.getTypeFace(getContext(), typeFacePath);
      if(typeFace != null){
        setTypeface(typeFace);
      }
    }
  }
  
  /**
   * setTypeface acts as regular TextView.setTypeface. <br>
   * Usage of custom typeface fetched from Assets with {@link TypeFaceCache}.
   * @param typefacePath name of the font in assets
   */
  public void setTypeface(String typefacePath) {
    // A null result leaves the current typeface unchanged.
    Typeface tf = TypeFaceCache.getTypeFace(getContext(), typefacePath);
    if(tf != null){
      // tf is a Typeface, so this resolves to the framework overload and does not recurse into
      // this method.
      setTypeface(tf);
    }
  }

}
