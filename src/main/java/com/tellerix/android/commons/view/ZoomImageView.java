/*
 * Fits the drawable inside the view, centred, then lets the user drag with one finger, pinch-zoom
 * with two and double-tap to toggle zoom, all by editing a single image matrix. initializeImage
 * runs whenever both a drawable and a non-zero view size exist. It computes the fitting scale and
 * centring offset and keeps that result as the reset matrix. The touch listener snapshots the
 * matrix when a gesture starts and rebuilds it from that snapshot on every move, so each move is
 * measured from the gesture start instead of being added up. On release the image is pulled back
 * inside the view or reset to the fitted state.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	
	private static final String TAG = ZoomImageView.class.getSimpleName();
	
	private static final boolean DEBUG = false;
	
	/**
	 * Set only by initializeImage and never cleared; until the first fit the matrices are null and
	 * touches are ignored.
	 */
	private boolean mIsImageInit = false;
	private int mParentViewWidth;
	private int mParentViewHeight;
	private int mOriginalImageWidth;
	private int mOriginalImageHeight;
	/**
	 * The smaller of the two view-to-image ratios from the last fit: the floor below which a pinch
	 * is undone, and the base for double-tap zoom.
	 */
	private float mInitialFittingScale;
	
	private float mInitialX;
	private float mInitialY;
	
	/**
	 * mMatrix is the live matrix given to setImageMatrix, mSavedMatrix is the snapshot taken when
	 * a gesture starts, and mInitalMatrix is the fitted, centred state used for resets; each fit
	 * replaces all three.
	 */
	private Matrix mMatrix;
	private Matrix mSavedMatrix;
	private Matrix mInitalMatrix;
	
	private static final int STATE_NONE = 0;
	private static final int STATE_DRAG = 1;
	private static final int STATE_ZOOM = 2;
	
	/**
	 * DRAG after the first finger goes down, ZOOM after a second finger lands more than 10 px
	 * away, NONE after the last finger lifts.
	 */
	private int mode = STATE_NONE;
	
	/**
	 * mStart anchors the drag, mMid is the fixed pinch centre, and mOldDist is the finger spacing
	 * at pinch start, the divisor of the zoom ratio.
	 */
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private float mOldDist = 1f;

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	private void init(Context context) {
		super.setClickable(true);
		// MATRIX scale type is what makes setImageMatrix take effect; other scale types would
		// override the matrix.
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new PinchZoomListener());
	}

	
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		// Fitting needs the view size, so it waits until onSizeChanged has reported a non-zero
		// size. Each new image is fitted afresh here.
		if (mParentViewWidth != 0 && mParentViewHeight != 0 && getDrawable() != null) {
			initializeImage();
		}
	}
	

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		if (mParentViewWidth != 0 && mParentViewHeight != 0 && getDrawable() != null) {
			initializeImage();
		}
	}
	

	public void setImageResource(int resId) {
		super.setImageResource(resId);
		
		if (mParentViewWidth != 0 && mParentViewHeight != 0 && getDrawable() != null) {
			initializeImage();
		}
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mParentViewWidth = w;
		mParentViewHeight = h;
		
		// Every resize to a non-zero size re-fits the image and discards the user's zoom and
		// pan.
		if (w != 0 && h != 0 && getDrawable() != null) {
			initializeImage();
		}
	}
	
	
	private void initializeImage() {
		mIsImageInit = true;
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		mInitalMatrix = new Matrix();
		
		if (DEBUG) {
			Log.d(TAG, "mParentViewWidth: " + mParentViewWidth);
			Log.d(TAG, "mParentViewHeight: " + mParentViewHeight);
		}
		
		Drawable originalImg = getDrawable();
		mOriginalImageHeight = originalImg.getIntrinsicHeight();
		mOriginalImageWidth = originalImg.getIntrinsicWidth();
		
		if (DEBUG) {
			Log.d(TAG, "mOriginalImageHeight: " + mOriginalImageHeight);
			Log.d(TAG, "mOriginalImageWidth: " + mOriginalImageWidth);
		}
		
		float scaleX = (float) mParentViewWidth / (float) mOriginalImageWidth;
		float scaleY = (float) mParentViewHeight / (float) mOriginalImageHeight;
		
		if (DEBUG) {
			Log.d(TAG, "scaleX: " + scaleX);
			Log.d(TAG, "scaleY: " + scaleY);
		}
		
		// Example: a 1080x1920 view and a 2000x1000 image give scaleX 0.54 and scaleY 1.92; taking
		// 0.54 makes the image 1080x540, so it fits on both axes.
		mInitialFittingScale = Math.min(scaleX, scaleY);
		mMatrix.postScale(mInitialFittingScale, mInitialFittingScale);
		
		if (DEBUG) {
			Log.d(TAG, "initial scale: " + mInitialFittingScale);
		}
		
		mInitialX = mParentViewWidth - (mInitialFittingScale * mOriginalImageWidth);
		mInitialY = mParentViewHeight - (mInitialFittingScale * mOriginalImageHeight);
		
		// Half the leftover space on each axis centres the image; with the numbers above, x is 0
		// and y is (1920 - 540) / 2 = 690.
		mInitialX /= 2.0;
		mInitialY /= 2.0;
		
		mMatrix.postTranslate(mInitialX, mInitialY);
		
		if (DEBUG) {
			Log.d(TAG, "mInitialX: " + mInitialX);
			Log.d(TAG, "mInitialY: " + mInitialY);
		}
		
		// Kept apart so double-tap and under-scaled pinches can restore exactly this fitted,
		// centred state.
		mInitalMatrix.set(mMatrix);
		
		setImageMatrix(mMatrix);
	}
	
	
	private class PinchZoomListener implements OnTouchListener {
		
		/**
		 * Scratch buffer shared by onTouch, repositionImage, doubleClick and
		 * dragMatrixTranslation; the helpers read it as is, so it must be filled with getValues
		 * first.
		 */
		float[] matrixValues = new float[9];
		
		/**
		 * Time and position of the previous tap, compared by doubleClick with the current one.
		 */
		private long previousTouchMs;
		private long previousTouchX;
		private long previousTouchY;

		public boolean onTouch(View view, MotionEvent event) {
			// Returning false leaves the event unconsumed while there is no fitted matrix to edit.
			if (!mIsImageInit || mMatrix == null) {
				return false;
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    // Scrolling
				case MotionEvent.ACTION_DOWN:
					mSavedMatrix.set(mMatrix);
					
					mStart.set(event.getX(), event.getY());
					
					if (DEBUG) {
						Log.d(TAG, "mode=DRAG" );
					}
					
					mode = STATE_DRAG;
					break;
				case MotionEvent.ACTION_MOVE:					
					if (mode == STATE_DRAG) {
						// Starting again from the snapshot and applying the whole offset since
						// ACTION_DOWN stops the drag from compounding across move events.
						mMatrix.set(mSavedMatrix);
						
						float dx = event.getX() - mStart.x; // change in x
						float dy = event.getY() - mStart.y; // change in y						
						
						if (DEBUG) {
							Log.d(TAG, "dx="  + dx + " dy=" + dy );
						}
						
						mMatrix.getValues(matrixValues);
						
						// The clamp is checked against the snapshot's values. Example: translate x
						// -100 and dx 150 would move the left edge to 50, so only 100 is applied
						// and the edge stops at 0.
						PointF pointF = dragMatrixTranslation(dx, dy);

						if (DEBUG) {
							Log.d(TAG, "set x translate: " + pointF.x);
							Log.d(TAG, "set y translate: " + pointF.y);
						}
						
						mMatrix.postTranslate(pointF.x, pointF.y);
					}
					else if (mode == STATE_ZOOM) {
						float newDist = spacing(event);
						
						if (DEBUG) {
							Log.d(TAG, "newDist=" + newDist );
						}
						
						// Spacing of 10 px or less is skipped, so the ratio below never uses a
						// tiny, unstable distance.
						if (newDist > 10f) {
							mMatrix.set(mSavedMatrix);
							// Example: fingers 200 px apart at pinch start and 300 px now give
							// scale 1.5, applied to the snapshot around the midpoint from pinch
							// start.
							float scale = (newDist / mOldDist);
							mMatrix.postScale(scale, scale, mMid.x, mMid.y);
						}
					}
					break;
				case MotionEvent.ACTION_UP:					
					mode = STATE_NONE;
					
					// Movement since ACTION_DOWN, truncated to whole pixels; under 10 px on both
					// axes counts as a tap.
					int xDiff = (int) Math.abs(event.getX() - mStart.x);
					int yDiff = (int) Math.abs(event.getY() - mStart.y);

					if (DEBUG) {
						Log.d(TAG, "xdiff: " + xDiff + ", ydiff: " + yDiff);
					}					
					
					
					if (xDiff < 10 && yDiff < 10) {
						doubleClick(event);
					}					
					
					// Keep a zoomed image inside the view bounds
					mMatrix.getValues(matrixValues);
					// Only an image zoomed past the fitting scale is pulled back inside the view
					// here.
					if (matrixValues[Matrix.MSCALE_X] > mInitialFittingScale || matrixValues[Matrix.MSCALE_Y] > mInitialFittingScale) {
						PointF translate = repositionImage();
						if (translate.x != 0 || translate.y != 0) {
							mMatrix.postTranslate(translate.x, translate.y);
						}
					}
					
				case MotionEvent.ACTION_POINTER_UP:
					// Runs when one of exactly two pointers lifts, handing control back to a
					// one-finger drag.
					if (event.getPointerCount() == 2) {
						mMatrix.getValues(matrixValues);

						float x = matrixValues[Matrix.MTRANS_X];
						float y = matrixValues[Matrix.MTRANS_Y];
						
						float scaleX = matrixValues[Matrix.MSCALE_X];
						float scaleY = matrixValues[Matrix.MSCALE_Y];
						
						if (DEBUG) {
							Log.d(TAG, "x translate: " + x);
							Log.d(TAG, "y translate: " + y);
							Log.d(TAG, "scaleX: " + scaleX);
							Log.d(TAG, "scaleY: " + scaleY);
						}
			            
						// A pinch that ends below the fitting scale snaps back to the fitted,
						// centred matrix.
						if (scaleX < mInitialFittingScale || scaleY < mInitialFittingScale) {
			            	if (DEBUG) {
			            		Log.d(TAG, "Matrix scale is under the fitting scale. Setting matrix to initial");
			            	}
			            	
			            	mMatrix.set(mInitalMatrix);
			            }
						
						// A new snapshot lets the remaining finger drag on from the current zoom,
						// not from the pinch start.
						mSavedMatrix.set(mMatrix);
						
						// getActionIndex is the pointer that lifted, so the drag anchor moves to
						// the other one.
						if (event.getActionIndex() == 0) {
							mStart.set(event.getX(1), event.getY(1));
						}
						else {
							mStart.set(event.getX(0), event.getY(0));
						}
						mode = STATE_DRAG;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// If the fingers are 10 px apart or less, mode and snapshot stay as they were.
					mOldDist = spacing(event);
					if (DEBUG) {
						Log.d(TAG,"oldDist=" + mOldDist);
					}
					if (mOldDist > 10f) {
						mSavedMatrix.set(mMatrix);
						midPoint(mMid, event);
						mode = STATE_ZOOM;
						if (DEBUG) {
							Log.d(TAG,"mode=ZOOM" );
						}
					}
					break;
			}

			// The matrix is applied after every event, and returning true keeps the following move
			// and up events coming to this listener.
			setImageMatrix(mMatrix);
			return true;
		}		
		
		/**
		 * Returns the translation that corrects the image on each axis. An image larger than the
		 * view has its gap closed at the leading edge (translate above 0) or the trailing edge
		 * (end before the view size). A smaller image is centred. Example: view width 1080 and
		 * scaled width 800 give a target of 140, so x is 140 minus the current translate.
		 */
		private PointF repositionImage() {
			float x = 0;
			float y = 0;
			
			 if (mOriginalImageWidth * matrixValues[Matrix.MSCALE_X] > mParentViewWidth) {
	            	float currentEndX = matrixValues[Matrix.MTRANS_X] + (mOriginalImageWidth * matrixValues[Matrix.MSCALE_X]);
	            	
	        		if (matrixValues[Matrix.MTRANS_X] > 0) {
	            		x =  -matrixValues[Matrix.MTRANS_X];
	            	}
	            	else if (currentEndX < mParentViewWidth) {
	            		x = (currentEndX - mParentViewWidth);
	            		x = -x;
	            	}
	            }
	            else {
	            	float Xdiff = (mParentViewWidth - (matrixValues[Matrix.MSCALE_X] * mOriginalImageWidth)) / 2;	            	
	            	x = Xdiff - matrixValues[Matrix.MTRANS_X];	            		
	            }
	            
			 	if (mOriginalImageHeight * matrixValues[Matrix.MSCALE_Y] > mParentViewHeight) {
			 		float currentEndY = matrixValues[Matrix.MTRANS_Y] + (mOriginalImageHeight * matrixValues[Matrix.MSCALE_Y]);
	            	
	        		if (matrixValues[Matrix.MTRANS_Y] > 0) {
	            		y =  -matrixValues[Matrix.MTRANS_Y];
	            	}
	            	else if (currentEndY < mParentViewHeight) {
	            		y = (currentEndY - mParentViewHeight);
	            		y = -y;
	            	}
	            }
	            else {
	            	float Ydiff = (mParentViewHeight - (matrixValues[Matrix.MSCALE_Y] * mOriginalImageHeight)) / 2;
	            	y = Ydiff - matrixValues[Matrix.MTRANS_Y];	            	
	            }
			
			return new PointF(x, y);
		}
		
		/**
		 * A tap within the system double-tap timeout and within 80 px of the previous tap toggles
		 * zoom. Example: fitting scale 0.54 gives a threshold of 0.864. At scale 0.54 the factor
		 * is 1.08 / 0.54 = 2, doubling around the tap point; above 0.864 the fitted matrix is
		 * restored.
		 */
		private boolean doubleClick(MotionEvent event) {
			boolean result = false;

			long touchMs = System.currentTimeMillis();
			long touchTimeoutMs = touchMs - previousTouchMs;
			
			if (touchTimeoutMs < ViewConfiguration.getDoubleTapTimeout()) {
				
				if (Math.abs(mStart.x - previousTouchX) < 80 && Math.abs(mStart.y - previousTouchY) < 80) {
					
					mMatrix.getValues(matrixValues);

					// Index 0 of the matrix values is Matrix.MSCALE_X.
					float currentScale = matrixValues[0];
					double precentage = 1.6;
					double scaleFittingDelta = mInitialFittingScale * precentage;
					
					if (currentScale > scaleFittingDelta) {
						mMatrix.set(mInitalMatrix);
					}
					else {
						float scale = (mInitialFittingScale * 2) / currentScale;
						mMatrix.postScale(scale, scale, event.getX(), event.getY());
					}
					
					result = true;
				}
			}
			
			// Recorded whether or not this tap zoomed, so each tap is compared with the one just
			// before it.
			previousTouchX = (int) mStart.x;
			previousTouchY = (int) mStart.y;
			previousTouchMs = touchMs;
			
			return result;
		}
		
		
		/**
		 * Clamps a drag offset so the image's edges never move inward past the view's edges.
		 * Dragging right is allowed only while the left edge is at or left of 0, and dragging left
		 * only while the right edge reaches the view width; the same holds vertically. An axis
		 * whose edge is already inside the view does not move.
		 */
		private PointF dragMatrixTranslation(float dx, float dy) {
			float x = 0;
			float y = 0;
			
			if (dx > 0) {
            	if (matrixValues[Matrix.MTRANS_X] > 0) {
            		//do nothing
            	}
            	else {//matrixValues[Matrix.MTRANS_X] <= 0
            		if (matrixValues[Matrix.MTRANS_X] + dx > 0) {//stop our of bound drag
            			x = -matrixValues[Matrix.MTRANS_X];
            		}
            		else {
            			x = dx;
            		}
            	}
            }
            else {//dx <= 0
            	float currentEndX = matrixValues[Matrix.MTRANS_X] + (mOriginalImageWidth * matrixValues[Matrix.MSCALE_X]);
            	if (currentEndX < mParentViewWidth) {
            		//Nothing currently
            	}
            	else {//currentEndX >= mParentViewWidth
            		// Example: right edge at 1200 in a 1080-wide view with dx -200 would end at
            		// 1000, so x is capped at -120.
            		if (currentEndX + dx < mParentViewWidth) {//stop ou of bound drag
            			x = -(currentEndX - mParentViewWidth);
            		}
            		else {
            			x = dx;
            		}
            	}
            }
            if (dy < 0) {
            	float currentEndY = matrixValues[Matrix.MTRANS_Y] + (mOriginalImageHeight * matrixValues[Matrix.MSCALE_Y]);
            	
            	if (currentEndY < mParentViewHeight) {
            		//do nothing
            	}
            	else {//currentEndY >= mParentViewHeight
            		//negative translation will still happen
            		if (currentEndY + dy < mParentViewHeight) {//stop out of bound drag
            			y = -(currentEndY - mParentViewHeight);
            		}
            		else {
            			y = dy;
            		}
            	}
            }
            else {//dy >= 0
            	if (matrixValues[Matrix.MTRANS_Y] > 0) {
            		//do nothing
            	}
            	else {//matrixValues[Matrix.MTRANS_Y] <= 0
            		if (matrixValues[Matrix.MTRANS_Y] + dy > 0) {//stop out of bound drag
            			y = -matrixValues[Matrix.MTRANS_Y];
            		}
            		else {
            			y = dy;
            		}
            	}
            }
			
			return new PointF(x, y);
		}
		
		//====================================================================================================
		// Utilities
		//====================================================================================================
		
		// Determine the space between the first two fingers
		private float spacing(MotionEvent event) {
			// Distance in pixels between pointers 0 and 1 in view coordinates; it is the numerator
			// and denominator of the pinch ratio.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		// Calculate the mid point of the first two fingers
		private void midPoint(PointF point, MotionEvent event) {
			// The midpoint is read once at pinch start and stays fixed even if the fingers slide.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

	}
	
}
