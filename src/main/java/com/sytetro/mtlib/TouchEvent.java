package com.sytetro.mtlib;

/**
 * One touch, already in game coordinates, waiting for the next frame.
 */
public class TouchEvent {
	public int action;
	public int x;
	public int y;
	public int id;

	public TouchEvent(int action, int x, int y, int id) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.id = id;
	}
}
