package com.tellerix.android.twitterfeed.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.tellerix.android.commons.view.TypeFaceCache;

/**
 * The first two display lines go to single-line views and the remainder to a view of up to five
 * lines. Every line is broken with the first view's paint.
 */
public class HeadlineTextView extends LinearLayout {

    private static final String TAG = HeadlineTextView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Spannable mText;

    private TextView mText1_1 = null;
    private TextView mText1_2 = null;
    private TextView mText2 = null;

	public HeadlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Setup layout & ajust view attributes
		setOrientation(LinearLayout.VERTICAL);

		mText1_1 = new TextView(context);
        setTypeFace(mText1_1, "Roboto-Regular");
        mText1_1.setEllipsize(null);
        mText1_1.setHorizontallyScrolling(false);
        mText1_1.setGravity(Gravity.CENTER_VERTICAL);
        mText1_1.setSingleLine(true);
        mText1_1.setPadding(0, 0, 0, 0);
        mText1_1.setIncludeFontPadding(false);        
		addView(mText1_1);

		mText1_2 = new TextView(context);
        setTypeFace(mText1_2, "Roboto-Regular");
        mText1_2.setEllipsize(null);
        mText1_2.setHorizontallyScrolling(false);
        mText1_2.setGravity(Gravity.CENTER_VERTICAL);
        mText1_2.setSingleLine(true);
        mText1_2.setPadding(0, 0, 0, 0);
        mText1_2.setIncludeFontPadding(false);
		addView(mText1_2);
		
		mText2 = new TextView(context);
        setTypeFace(mText2, "Roboto-Light");
        mText2.setEllipsize(null);
        mText2.setMaxLines(5);
        mText2.setHorizontallyScrolling(false);
        mText2.setGravity(Gravity.TOP);
        mText2.setPadding(0, 0, 0, 0);
        mText2.setIncludeFontPadding(false);
		addView(mText2);
		
		// A missing "text" attribute becomes an empty string, so mText is never null after
		// construction.
		String textStr = attrs.getAttributeValue(null, "text");
		if(null == textStr) {
			textStr = "";
		}
        Spannable text = new SpannableString(textStr);
        
		setText(text);
		setLinksClickable(false);

	}

	// Use same interfaces as TextView:
	// - getText()
	// - setText()
	// - setLinksClickable()
	// - setShadowLayer()
	// Note: this implementation only support 1 Spannable
    public CharSequence getText() {
    	return mText;
    }

    public void setText(android.text.Spannable text) {
    	
    	// mText and the breaker set up below must hold the same text. The breaker cuts lines from
    	// mText but looks for '\n' in its own string copy. A null text leaves the breaker finished
    	// at once.
    	mText = text;
    	
    	// Prepare linebreaker
    	lbc.setup(mText);

    	// Reset scroll positions
    	mText1_1.scrollTo(0, 0);
    	mText1_2.scrollTo(0, 0);
		mText2.scrollTo(0, 0);

		// Force recalculate the measurement
    	requestLayout();
    	invalidate();
	}

    private void setTypeFace(TextView textView, String postScriptName){
    	Typeface typeFace = TypeFaceCache.getTypeFace(getContext(), postScriptName);

    	if(typeFace != null){
    		textView.setTypeface(typeFace);
    	}
    }

    public void setLinksClickable(final boolean whether) {
    	mText1_1.setLinksClickable(whether);
    	mText1_2.setLinksClickable(whether);
    	mText2.setLinksClickable(whether);
    }
    
    public void setShadowlayer(final float radius, final float dx, final float dy, final int color) {
    	mText1_1.setShadowLayer(radius, dx, dy, color);
    	mText1_2.setShadowLayer(radius, dx, dy, color);
    	mText2.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * Field initializers run before the constructor body, so the setText call there already finds
     * this.
     */
    LineBreakerContext lbc = new LineBreakerContext();
    
    /**
     * nextLineOffset is where the next line starts. skip counts the characters dropped after a
     * line: 1 for a '\n' or at the end of text, 0 when the line keeps its break character.
     */
    class LineBreakerContext {
    	int textOffsetLimit;
    	int nextLineOffset;
    	int skip;
    	int linesCount;
		CharSequence text;
		String temp;
		int lastCharOffset;

		LineBreakerContext() {
			setup(null);
		}
		
		void setup(CharSequence t) {
			if(null == t) {
		        textOffsetLimit = -1;
		        text = null;
		        temp = null;
			} else {
				textOffsetLimit = t.length();
		        text = t;
		        temp = text.toString();
			}
			reset();
		}
		void reset() {
	        linesCount = 0;
	        nextLineOffset = 0;
		}
		
		boolean finished() {
			return nextLineOffset >= textOffsetLimit;
		}

	    /**
	     * For "ab\ncd" from offset 0 this returns 1, one below the '\n' index. With no '\n' left
	     * it returns the text length.
	     */
	    int getEndOfLineOffset() {
	        int endofline = temp.indexOf('\n', nextLineOffset);
	        if (endofline == -1) {
	            endofline = textOffsetLimit;
	        } else {
	            // The line end does not include the line terminator.
	            endofline--;
	        }
	        return endofline;
	    }

	    int measureText(Paint paint, int maxCanvasWidth, int endofline) {
	        // When a '\n' sits right at nextLineOffset, endofline is nextLineOffset - 1, so -1
	        // marks an empty line.
	        if(endofline < nextLineOffset) {
	            // Handle empty lines
	            return -1;
	        } else {
	        	// A line ending at a '\n' is measured up to and including the character before it.
	        	return paint.breakText(mText, nextLineOffset, endofline == textOffsetLimit ? endofline : endofline + 1, true, maxCanvasWidth, null);
	        }
	    }

	    /**
	     * Determines whether a line may be wrapped at this char.
	     * Breakable chars are treated like a space; every other char is considered part of a word.
	     */
	    final boolean isBreakableChar(char c) {
	        return c == ' ' || c == '\\' || c == '.' || c == ':' || c == '/' || c == '-';
	    }

	    /**
	     * Turns the count of characters that fit into the line length. Example: in "hello world",
	     * "hello wo" (8) fits but 'r' is not breakable, so the scan backs up to the space at 5 and
	     * the line is "hello " (6) with skip 0. A word wider than the line is cut at the fitting
	     * count.
	     */
	    int applyWordWrapRules(int endOfLineOffset, int endofline) {
	        int lastCharOffset = endOfLineOffset;
	        skip = 1;
	        if(lastCharOffset >= 0 && nextLineOffset + lastCharOffset < (endofline == textOffsetLimit ? endofline : endofline + 1)) {
	            int where = nextLineOffset + lastCharOffset;
	            if(isBreakableChar(temp.charAt(where))) {
	                skip = 0;
	                if(temp.charAt(where) == ' ') {
	                    lastCharOffset++;
	                    // A space right before the '\n' ends the line, so the '\n' is skipped too.
	                    if(where == endofline) {
	                        skip = 1;
	                    }
	                }
	            } else {
	                int prev = lastCharOffset;
	                while(lastCharOffset > 0 && !isBreakableChar(temp.charAt(nextLineOffset + lastCharOffset))) {
	                	lastCharOffset--;
	                }
	                if(lastCharOffset == 0) {
	                    // Bunch of non-breakable chars without any breakable one
	                    lastCharOffset = prev;
	                    skip = 0;
	                } else if(prev != lastCharOffset) {
	                    lastCharOffset++;
	                    skip = 0;
	                }
	            }
	        } else if(lastCharOffset < 0) {
	            // An empty line gets length 0 here and skip 1 steps over its terminator.
	            lastCharOffset++;
	        }
	        return lastCharOffset;
	    }

	    void gotoNextLine(int lastCharOffset) {
	        linesCount++;
	        nextLineOffset += skip + lastCharOffset;
	    }

	    CharSequence getTextLine(int lastCharOffset) {
	        CharSequence t = null;
	        if(lastCharOffset >= 0) {
	            t = mText.subSequence(nextLineOffset, nextLineOffset + lastCharOffset);
	        }
	        return t;
	    }

	    /**
	     * Find and extract one line of text from the current text.
	     * The line contains as many chars as possible from the text without breaking any
	     * word; the \n terminating the line is not included.
	     * @param paint the style drawing details of this line
	     * @param maxCanvasWidth this drawing limit of this line
	     * @return the line or null if no any can be found
	     */
	    CharSequence extractOneTextLine(Paint paint, int maxCanvasWidth) {
	    	
	    	int endofline = lbc.getEndOfLineOffset();

	    	lastCharOffset = lbc.measureText(paint, maxCanvasWidth, endofline);
	    	
	        lastCharOffset = lbc.applyWordWrapRules(lastCharOffset, endofline);
	        
	        return lbc.getTextLine(lastCharOffset);
	    }

	    int getLastCharOffset() {
	    	return lastCharOffset;
	    }
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Paint mPaint1 = mText1_1.getPaint();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        Rect viewPadding = new Rect(0, 0, 0, 0);
        
        // get padding from background
        Drawable background = getBackground();
        if(background != null) {
        	background.getPadding(viewPadding);
        }

        viewPadding.left += getPaddingLeft();
        viewPadding.right += getPaddingRight();
        viewPadding.top += getPaddingTop();
        viewPadding.bottom += getPaddingBottom();

        // Without a width limit the view takes the width of the whole text on one line and is
        // then measured as for that exact width.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
        	// UNSPECIFIED = Parent has not imposed any constraint on the child. It can be whatever size it wants.
        	if(null != mText && mText.length() > 0) {
        		width = (int) Math.ceil(mPaint1.measureText(mText, 0, mText.length())) + viewPadding.left + viewPadding.right;
        	}
            onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);

        } else {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
                // Parent has told us how big to be. So be it.
                width = widthSize;
            }

            // Width available for the text, without the padding
            int internalWidth = width - (viewPadding.left + viewPadding.right);
            // The children get the padding-free width as an exact spec. With empty text the
            // children are cleared.
            int newWidthMeasure = MeasureSpec.makeMeasureSpec(internalWidth, MeasureSpec.EXACTLY);
            int newHeightMeasure = heightMode == MeasureSpec.EXACTLY
                    ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST)
                    : heightMeasureSpec;

        	// Parse through lines of text: the first two lines go to single-line views,
        	// the remainder goes to the multi-line view.

            if(null != mText && mText.length() > 0) {
            	
            	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            	
            	// The breaker keeps its position between passes, so it must rewind before each
            	// split.
            	lbc.reset();
            	
            	while(!lbc.finished()) {
            		
            		CharSequence extractedLine = lbc.extractOneTextLine(mPaint1, internalWidth);

            		if(null != extractedLine) {
                		if(lbc.linesCount == 0) {
                			addLinkMovementMethod(mText1_1);
                			mText1_1.setText(extractedLine, BufferType.SPANNABLE);
                		}
                		if(lbc.linesCount == 1) {
                			addLinkMovementMethod(mText1_2);
                			mText1_2.setText(extractedLine, BufferType.SPANNABLE);
                		}
            		} else {
                		if(lbc.linesCount == 0) {
                			mText1_1.setText(null);
                	     }
                		if(lbc.linesCount == 1) {
                			mText1_2.setText(null);
                		}
            		}

					if(lbc.linesCount == 0) {
                    	mText1_1.measure(newWidthMeasure, newHeightMeasure);
                    	height = mText1_1.getMeasuredHeight();
                     }
                	if(lbc.linesCount == 1) {
                    	mText1_2.measure(newWidthMeasure, newHeightMeasure);
                    	height += mText1_2.getMeasuredHeight();
                	}

                	lbc.gotoNextLine(lbc.getLastCharOffset());

                	// After two lines, nextLineOffset marks where the multi-line view's text
                	// begins.
                	if(lbc.linesCount > 1) {
                		break;
                	}
            	}

                // A single line means the text ran out; hiding the second view keeps the layout
                // from leaving a gap for it.
                if(lbc.linesCount == 1) {
                	mText1_2.setText(null);
                	mText1_2.setVisibility(View.GONE);
                } else {
                	mText1_2.setVisibility(View.VISIBLE);
                }

        		int endOfFirstTextView = lbc.nextLineOffset - 1;
        		if(endOfFirstTextView < lbc.textOffsetLimit) {
        			if(lbc.temp.charAt(endOfFirstTextView) == '\n') {
        				endOfFirstTextView--;
        			}
        		} else {
    				endOfFirstTextView = lbc.textOffsetLimit - 1;
        		}

                if(lbc.nextLineOffset < lbc.textOffsetLimit) {
            		addLinkMovementMethod(mText2);
                    mText2.setText(mText.subSequence(lbc.nextLineOffset, lbc.textOffsetLimit), BufferType.SPANNABLE);
                    mText2.setVisibility(View.VISIBLE);
                } else {
                    mText2.setText(null);
                	mText2.setVisibility(View.GONE);
                }

                mText2.measure(newWidthMeasure, newHeightMeasure);

				if(lbc.nextLineOffset < lbc.textOffsetLimit) {
					height += mText2.getMeasuredHeight();
				}

                height += viewPadding.top + viewPadding.bottom;
            	
                if (heightMode == MeasureSpec.AT_MOST) {
                	height = height > heightSize ? heightSize : height;
                }

            } else {
                mText1_1.setText(null);
                mText1_2.setText(null);
                mText2.setText(null);
            }

            if (heightMode == MeasureSpec.EXACTLY) {
                // Parent has told us how big to be. So be it.
                height = MeasureSpec.getSize(heightMeasureSpec);
            }

            width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            setMeasuredDimension(width, height);
        }
        
    }

	/**
	 * Installs LinkMovementMethod only when the view's links are clickable and it has none yet.
	 * isMethodLinkMovement is true for any other current method, including none.
	 */
	public static final void addLinkMovementMethod(TextView widget) {
		final MovementMethod m = widget.getMovementMethod();
        final boolean isMethodLinkMovement = 
        			   ((m == null) || !(m instanceof LinkMovementMethod));
		
		if(isMethodLinkMovement && widget.getLinksClickable()) {
			widget.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

    /**
     * resid1 styles both single-line views and resid2 the multi-line one. Because lines are broken
     * with the first view's paint, resid1 also decides where they break.
     */
    public void setTextAppearance(Context context,
            int resid1, int resid2) {
    	mText1_1.setTextAppearance(context, resid1);
    	mText1_2.setTextAppearance(context, resid1);
    	mText2.setTextAppearance(context, resid2);
    }

}
