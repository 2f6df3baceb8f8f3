/*
 * Passes touch input, per-frame GL setup and finished background work to native code. The touch
 * callbacks convert display pixels into coordinates inside a centred 3:2 area and queue them. Each
 * customview_doTask call then drains that queue into nativeAddTouchEvent and prepares the viewport
 * unless drawing is skipped. It forwards at most one connection result, one download and one
 * texture, then calls nativeMain. The screen size and offsets are static, so the most recently
 * constructed instance decides them for every caller.
 */
package com.sytetro.mtlib;

import android.graphics.Point;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.MotionEvent;

import com.sytetro.mtlib.debug.DLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GLRenderer {
	/**
	 * One last-action value shared by every pointer id. touchesMoved reads it to turn a move after
	 * an UP into a new DOWN, and clearTouchEvent resets it to CANCEL.
	 */
	private int _lastMotionEvent = MotionEvent.ACTION_CANCEL;
	
	private static int _screenWidth;
	private static int _screenHeight;
	private static int _screenOffsetX;
	private static int _screenOffsetY;
	
	private List<TouchEvent> _touchEventList = Collections.synchronizedList(new LinkedList<TouchEvent>());
	
	public GLRenderer(int displayWidth, int displayHeight) {
		int width = 0;
		int height = 0;
		// Grows the area in 3:2 steps until either side would pass the display, giving the largest
		// 3:2 area that fits. For 1280x720 the height reaches 720 after 360 steps, so the area is
		// 1080x720.
		while (width+3 <= displayWidth && height+2 <= displayHeight) {
			width += 3;
			height += 2;
		}
		
		_screenWidth = width;
		_screenHeight = height;
		// Halving the spare space centres the area: for 1280x720 this gives offsetX (1280-1080)>>1
		// = 100 and offsetY 0.
		_screenOffsetX = (displayWidth - _screenWidth) >> 1;
		_screenOffsetY = (displayHeight - _screenHeight) >> 1;
		
		DLog.d("display (width:%d height:%d)", displayWidth, displayHeight);
		DLog.d("screen (width:%d hight:%d)",_screenWidth, _screenHeight);
		DLog.d("screenOffsetX:%d screenOffsetY:%d", _screenOffsetX, _screenOffsetY);
	}
	
	public static int getScreenWidth() {
		return _screenWidth;
	}
	public static int getScreenHeight() {
		return _screenHeight;
	}
	public static int getScreenOffsetX() {
		return _screenOffsetX;
	}
	public static int getScreenOffsetY() {
		return _screenOffsetY;
	}
	
	public void customview_doTask(int isSkipDraw) {
		// The count is read once, so events queued while this loop runs are left for the next
		// frame.
		int eventListSize = _touchEventList.size();
		
		for (int i = 0; i < eventListSize; i++) {
			TouchEvent e = _touchEventList.remove(0);
			
			int action;
			// Maps Android actions to the native codes 0 for down, 1 for move and 2 for up; any
			// other action throws and stops the frame.
			switch (e.action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				action = 0;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_2_UP:
				action = 2;
				break;
				
			case MotionEvent.ACTION_MOVE:
				action = 1;
				break;
				
			default:
				throw new RuntimeException("undefined touch action:" + e.action);
			}
			
			nativeAddTouchEvent(action, e.x, e.y, e.id);
		}
		
		if (0 == isSkipDraw) {
			GLES11.glViewport(_screenOffsetX, _screenOffsetY, _screenWidth, _screenHeight);
			
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadIdentity();
	        GLES10.glOrthof(0, 960, 0, 640, 0.5f, -0.5f);
			
	        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
			GLES10.glLoadIdentity();
			
			GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		}
		
		// check received data buffer
		{
			// Only one finished connection is handed over per frame, and only while no connection
			// is running. The next queued request is started before the result is forwarded, so
			// the queue keeps moving.
			List<Task> list = AsyncTaskRunner.getDoneConnectTaskList();
			if (!list.isEmpty() && !AsyncTaskRunner.isConnecting()) {
				Task task = list.remove(0);
				
				if(AsyncTaskRunner.existsRequestConnectTask()) {
					DLog.w("<> キューに溜まっている次の通信タスクを処理します: data.length:%d task.sender:%d task.error:%d", 
							task.data.length, task.sender, task.errorCode);
					AsyncTaskRunner.nextConnectPost();
				}
				nativeSendTaskData(task.data, task.errorCode, task.sender);
			}
		}
		
		// check received TaskDownload buffer
		{
			List<TaskDownload> tdList = AsyncTaskRunner.getDoneDownloadTaskList();
			if(!tdList.isEmpty()) {
				TaskDownload t = tdList.remove(0);
				nativeSendDownload(t.result, t.sender);
			}
		}
		
		// Bitmaps load one at a time from the head of the queue. On the first frame the head is
		// marked running and its async decode starts. On later frames it is either dropped on a
		// decode error or, once a decoded bitmap is ready, uploaded as a texture and reported with
		// its ids and sizes before the head is removed.
		List<AsyncBitmapTask> bmList = AsyncTaskRunner.getBitmapTaskList();
		if (!bmList.isEmpty()) {
			if (bmList.get(0).running) {
				List<AsyncBitmapTask> doneBmList = AsyncTaskRunner.getDoneBitmapTaskList();
				if (bmList.get(0).isDecodeError) {
					bmList.remove(0);
				}
				else if (!doneBmList.isEmpty()) {
					AsyncBitmapTask bt = doneBmList.remove(0);
					
					Texture tex = TextureLoader.loadTexture(bt.bitmap, bt.scale);
					nativeSendTextureData(bt.imageId, tex.texId, tex.width, tex.height, tex.texWidth, tex.texHeight, bt.scale, bt.horo? 1 : 0, bt.sender);
					bmList.remove(0);
				}
			}
			else {
				bmList.get(0).running = true;
				AsyncTaskRunner.startLoadBitmapAsync(bmList.get(0));
			}
		}
		
		nativeMain(isSkipDraw>0? 1:0);
	}
	
	/**
	 * 座標更新(GLESの座標系に合わせる)
	 */
	private Point convertTouchCoordinate(int x, int y) {
		// Points inside the area, edges included, are scaled to the logical size and rounded half
		// up; a point outside gets -1 on that axis. With offset 100, width 1080 and a logical
		// width of 960, x = 640 gives 540*960/1080 + 0.5 = 480.5, which is truncated to 480.
		if(_screenOffsetX <= x && x <= (_screenOffsetX + _screenWidth)) {
			final double UNIT_X = (double) Settings.SCREEN_WIDTH / _screenWidth;
			x = (int)(((x - _screenOffsetX) * UNIT_X) + 0.5);
		} else {
			x = -1;
		}

		if(_screenOffsetY <= y && y <= (_screenOffsetY + _screenHeight)) {
			final double UNIT_Y = (double) Settings.SCREEN_HEIGHT / _screenHeight;
			y = (int)(((y - _screenOffsetY) * UNIT_Y) + 0.5);
		} else {
			y = -1;
		}

		return new Point(x, y);
	}

	/**
	 * タッチ開始イベント
	 * @param id ID
	 * @param x 座標x
	 * @param y 座標y
	 */
	public void touchesBegan(int id, int x, int y) {
		Point convPoint = convertTouchCoordinate(x, y);
		
		// A touch that starts outside the area is dropped and leaves the last action unchanged.
		if(!(convPoint.x == -1 || convPoint.y == -1)) {
			_touchEventList.add(new TouchEvent(MotionEvent.ACTION_DOWN, convPoint.x, convPoint.y, id));
			
			_lastMotionEvent = MotionEvent.ACTION_DOWN;
		}
	}
	
	/**
	 * タッチ移動イベント
	 * @param id ID
	 * @param x 座標x
	 * @param y 座標y
	 */
	public void touchesMoved(int id, int x, int y) {
		// A move that follows an UP, such as a touch ended below after leaving the area, restarts
		// as a new DOWN at this point.
		if (_lastMotionEvent == MotionEvent.ACTION_UP) {
			touchesBegan(id, x, y);
			
		} else {
			Point convPoint = convertTouchCoordinate(x, y);
			
			if (convPoint.x != -1 && convPoint.y != -1) {
				_touchEventList.add(new TouchEvent(MotionEvent.ACTION_MOVE, convPoint.x, convPoint.y, id));
				
				_lastMotionEvent = MotionEvent.ACTION_MOVE;
				
			} else {
				// Leaving the area clamps the point to the area's border and ends the touch there.
				// With offsetX 100 and width 1080, x = 1250 becomes min(1250, 1180) = 1180.
				int cx = TextureLoader.max(_screenOffsetX, TextureLoader.min(x, _screenOffsetX+_screenWidth));
				int cy = TextureLoader.max(_screenOffsetY, TextureLoader.min(y, _screenOffsetY+_screenHeight));
				
				touchesEnded(id, cx, cy);
			}
		}
	}
	
	/**
	 * タッチ終了イベント
	 * @param id ID
	 * @param x 座標x
	 * @param y 座標y
	 */
	public void touchesEnded(int id, int x, int y) {
		Point convPoint = convertTouchCoordinate(x, y);
		
		// Queued whatever the coordinates, so native code always receives the UP, even with -1
		// values.
		_touchEventList.add(new TouchEvent(MotionEvent.ACTION_UP, convPoint.x, convPoint.y, id));
		
		_lastMotionEvent = MotionEvent.ACTION_UP;
	}
	
    /***************************************************************************************************************
     * NativeCode ↓↓↓
     **************************************************************************************************************/
	
	public void clearTouchEvent() {
		_touchEventList.clear();
		_lastMotionEvent = MotionEvent.ACTION_CANCEL;
	}
	
    // カスタムビュー系
	public void gestureBegin() {
		nativeGestureBegin();
	}
	public void gestureScale(float ratio) {
		nativeGestureScale(ratio);
	}
	public void gestureEnd() {
		nativeGestureEnd();
	}
	
    // 終了処理
	public void cleanup() {
		nativeCleanup();
	}
	
    // メインハンドル
    native public void nativeInit(int version);
    native public void nativeMain(int isSkipDraw);
    
    // タッチイベント系
    native private void nativeAddTouchEvent(int action, int x, int y, int id);
    
    // 通信系
    native private void nativeSendTaskData(byte[] data, int result, int sender);
    native private void nativeSendTextureData(int imageId, int texId, int width, int height, int texWidth, int texHeight, float scale, int horo, int sender);
    native private void nativeSendDownload(int result, int sender);
    
    // カスタムビュー系
    native private void nativeGestureBegin();
    native private void nativeGestureScale(float ratio);
    native private void nativeGestureEnd();
    
    // 終了処理
    native private void nativeCleanup();
}
