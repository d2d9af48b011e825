package com.renrezo.qeepo.utils.photoview.gestures;

import android.view.MotionEvent;

/**
 * Interface definition for a gesture detector.
 * 
 */
public interface GestureDetector {

	/**
	 * Sets the current on gesture listener
	 * 
	 * @param listener Listener to set
	 */
	void setOnGestureListener(OnGestureListener listener);
	/**
	 * Return the current drag status
	 * 
	 * drag 是拖拽的意思
	 * 
	 * @return true if the user is currently dragging somewhere false otherwise
	 */
	boolean isDragging();

	/**
	 * Return the current scale status
	 * 
	 * @return true if the user is currently scaling something false otherwise
	 */
	boolean isScaling();

	/**
	 * Allows a motion event to be passed to the gesture detector for analysis
	 * 
	 * @param ev MotionEvent received from the user
	 * @return true if the event was handled, false otherwise.
	 */
	boolean onTouchEvent(MotionEvent ev);

}
