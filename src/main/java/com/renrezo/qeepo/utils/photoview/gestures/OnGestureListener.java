package com.renrezo.qeepo.utils.photoview.gestures;

/**
 * Interface definition for a callback to be invoked when a gesture is detected.
 *
 * <p>
 * 回调接口
 * </p>
 *
 * @see com.renrezo.qeepo.utils.photoview.gestures.GestureDetector
 */
public interface OnGestureListener {

	/**
	 * Callback for when the gesture listener is being dragged.
	 *
	 * @param dx
	 *            The amount of pixels dragged on the X Axis
	 * @param dy
	 *            The amount of pixels dragged on the Y Axis
	 */
	void onDrag(float dx, float dy);

	/**
	 * Callback for when a fling gesture is taking place.
	 *
	 * 用户迅速（快速）的拖动并松开触笔（手指）时触发
	 *
	 * @param startX The X position where the fling started
	 * @param startY The Y position where the fling started
	 * @param velocityX The amount of pixels passed on the X Axis
	 * @param velocityY The amount of pixels passed on the Y Axis
	 */
	void onFling(float startX, float startY, float velocityX, float velocityY);

	/**
	 * Callback for when a scale gesture is taking place.
	 *
	 * @param scaleFactor The factor by which the current image size should be scaled
	 * @param focusX The X focus of the scale gesture
	 * @param focusY The Y focus of the scale gesture
	 */
	void onScale(float scaleFactor, float focusX, float focusY);

}
