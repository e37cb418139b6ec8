package com.zenravex.core;

/**
 * One pointer of a touch on the game surface, in window coordinates.
 */
class IVTouchEvent {
	final int pointerId;
	final float xPos;
	final float yPos;

	IVTouchEvent(int pointerId, float xPos, float yPos) {
		this.pointerId = pointerId;
		this.xPos = xPos;
		this.yPos = yPos;
	}
}
