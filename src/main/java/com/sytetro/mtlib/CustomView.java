/*
 * Hosts the game's OpenGL ES output on a SurfaceView. It builds an EGL display, context and window
 * surface by hand, then runs a Handler-driven loop that calls the renderer once per frame and
 * swaps buffers. Surface callbacks set the order: surfaceCreated stores the holder, and
 * surfaceChanged initializes GL the first time (or binds a new surface later) and starts the loop.
 * surfaceDestroyed stops the loop and drops the surface but keeps the context. Touch and pinch
 * input goes to GLRenderer under the same lock on the holder that each frame takes. The EGL state
 * and the fps settings are static, so every instance shares them.
 */
package com.sytetro.mtlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES11;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sytetro.mtlib.debug.DLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/*
 * SurfaceView that owns the EGL context and drives the main loop.
 */
@SuppressLint("ViewConstructor")
public class CustomView extends SurfaceView implements SurfaceHolder.Callback,
        ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Frame-rate cap: the loop aims for one frame every 1000 / _fps ms, so 30 gives 33 ms and 60
     * gives 16 ms after truncation.
     */
    private static float _fps = 30f; // max fps
    /**
     * Frames counted in the last window of just over one second; taskTask updates it and getFps
     * returns it.
     */
    private static int _measuredFps = 0; // measured fps
    private GLRenderer _glRenderer = null;
    /**
     * Holder of the current surface; it is the window for eglCreateWindowSurface and the lock
     * object that touch handling and each frame synchronize on.
     */
    private static SurfaceHolder _holder;
    private static EGL10 _egl;
    private static EGLContext _eglContext = null;
    private static EGLDisplay _eglDisplay = null;
    /**
     * Null whenever no window surface is bound, after pauseGL or finalizeGL; swapBuffers and
     * pauseGL check it before calling EGL.
     */
    private static EGLSurface _eglSurface = null;
    private static EGLConfig _eglConfig = null;
    private static GL10 _gl10 = null;
    private ScaleGestureDetector _gestureDetector;
    private boolean _isMultitouchEnabled = false;

    /**
     * Start of the current fps counting window; starting at 0 makes the first frame close a window
     * at once, so the first measured value is 1.
     */
    private long _startTime = 0;
    private int _taskCount = 0;

    /**
     * Set by sleep(); only surfaceChanged reads it, and there it keeps the loop from starting.
     */
    private boolean _isSleep = false;
    /**
     * True while the loop should keep running; the frame runnable reposts itself only while this
     * holds, and clearing it stops the loop after the current frame.
     */
    private boolean _active = false;
    /**
     * Set by keyDownPower until resetKeyDownPowerFlg; while it is set, frames do no work but the
     * loop keeps reposting.
     */
    private boolean _downPower = false;
    /**
     * Bound to the looper of the thread that constructs the view, so every frame runs on that
     * thread.
     */
    private Handler _handler = new Handler();
    /**
     * Passed to every frame as the skip count; a frame with a nonzero value skips the buffer swap.
     */
    private int _skipDrawCount = 0;

    public CustomView(Context c, int width, int height) {
        super(c);

        //パラメータ設定
        _glRenderer = new GLRenderer(width, height);
        // The view itself receives the pinch callbacks; the width and height given to the
        // constructor go to the renderer, not to the view's layout.
        _gestureDetector = new ScaleGestureDetector(c, this);
        setFocusable(true);
        // Without this registration none of the surface callbacks would run, so there would be no
        // GL setup and no main loop.
        getHolder().addCallback(this);
    }

    /**
     * Returns the integer frame count measured by taskTask, not the cap set by setMaxFPS.
     */
    public static float getFps() {
        return _measuredFps;
    }

    public static GL10 getGl10() {
        return _gl10;
    }

    /**
     * Presents the frame drawn into the back buffer; does nothing while the surface is released,
     * for example between surfaceDestroyed and the next surfaceChanged.
     */
    public void swapBuffers() {
        if (_eglSurface != null) {
            _egl.eglSwapBuffers(_eglDisplay, _eglSurface);
        }
    }

    public void initializeGL() {
        // Expects _holder to be set already, as surfaceChanged does before calling. If
        // eglInitialize or eglMakeCurrent fails it only logs and returns, while failing to choose
        // a config or to create the context or surface throws.
        DLog.d("CustomView initializeGL BEGIN");

        _egl = (EGL10) EGLContext.getEGL();
        _eglDisplay = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int version[] = new int[] { -1, -1 };
        if (!_egl.eglInitialize(_eglDisplay, version)) {
            DLog.e("!eglInitialize");
            return;
        }

        EGLConfig config[] = new EGLConfig[1];
        boolean status;
        int[] configNum = new int[1];
        // An attribute list holding only the terminator sets no requirements, so the first config
        // EGL reports is taken whatever its color and depth sizes; the logged sizes show what was
        // chosen.
        int[] configSpec = new int[] { EGL10.EGL_NONE };

        status = _egl.eglChooseConfig(_eglDisplay, configSpec, config, 1, configNum);
        if (!status) {
            DLog.e("!eglChooseConfig");
            throw new RuntimeException();
        }
        _eglConfig = config[0];

        if (_eglConfig != null) {
            int[] buff = new int[1];
            _egl.eglGetConfigAttrib(_eglDisplay, _eglConfig, EGL10.EGL_RED_SIZE, buff);
            DLog.d("EGL_RED_SIZE : " + buff[0]);

            _egl.eglGetConfigAttrib(_eglDisplay, _eglConfig, EGL10.EGL_GREEN_SIZE, buff);
            DLog.d("EGL_GREEN_SIZE : " + buff[0]);

            _egl.eglGetConfigAttrib(_eglDisplay, _eglConfig, EGL10.EGL_BLUE_SIZE, buff);
            DLog.d("EGL_BLUE_SIZE : " + buff[0]);

            _egl.eglGetConfigAttrib(_eglDisplay, _eglConfig, EGL10.EGL_ALPHA_SIZE, buff);
            DLog.d("EGL_ALPHA_SIZE : " + buff[0]);

            _egl.eglGetConfigAttrib(_eglDisplay, _eglConfig, EGL10.EGL_DEPTH_SIZE, buff);
            DLog.d("EGL_DEPTH_SIZE : " + buff[0]);
        }

        // No shared context and no attribute list, so EGL creates an OpenGL ES 1.x context, which
        // matches the GL10 and GLES11 calls used here.
        _eglContext = _egl.eglCreateContext(_eglDisplay, _eglConfig, EGL10.EGL_NO_CONTEXT, null);
        if (_eglContext == EGL10.EGL_NO_CONTEXT) {
            DLog.e("glContext == EGL10.EGL_NO_CONTEXT");
            throw new RuntimeException();
        }

        _eglSurface = _egl.eglCreateWindowSurface(_eglDisplay, _eglConfig, _holder, null);
        if (_eglSurface == EGL10.EGL_NO_SURFACE) {
            DLog.e("glSurface == EGL10.EGL_NO_SURFACE");
            throw new RuntimeException();
        }

        // _gl10 is set before eglMakeCurrent, and surfaceChanged treats any non-null _gl10 as
        // "already initialized". Initialization runs again only after finalizeGL clears it.
        _gl10 = (GL10) _eglContext.getGL();
        status = _egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext);
        if (!status) {
            DLog.e("!eglMakeCurrent");
            return;
        }

        // These queries work only because the context was just made current.
        int[] maxClipPlanes = new int[1];
        GLES11.glGetIntegerv(GLES11.GL_MAX_CLIP_PLANES, maxClipPlanes, 0);
        DLog.d("GL_MAX_CLIP_PLANES=%d", maxClipPlanes[0]);
        DLog.d("GL_VERSION: " + GLES11.glGetString(GLES11.GL_VERSION));

        DLog.d("CustomView initializeGL END");
    }

    public void pauseGL() {
        DLog.d("pauseGL()");
        // Only the surface is released; the context stays bound with no surface, so resumeGL can
        // attach a new window surface to the same context.
        if (_eglSurface != null) {
            _egl.eglMakeCurrent(_eglDisplay,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    _eglContext);
            _egl.eglDestroySurface(_eglDisplay, _eglSurface);
            _eglSurface = null;
        }
    }

    public void resumeGL() {
        DLog.d("resumeGL()");
        // This runs only while the loop is stopped. A surface still held (the loop was only
        // deactivated) is destroyed before the new one is made.
        if (!_active) {
            pauseGL();
            // The new surface comes from the holder that surfaceChanged just stored.
            _eglSurface = _egl.eglCreateWindowSurface(_eglDisplay, _eglConfig, _holder, null);
            _egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext);
        }
    }

    public void finalizeGL() {
        // Tears down in dependency order: unbind and destroy the surface, then destroy the
        // context, then terminate the display.
        DLog.d("CustomView finalizeGL");
        _active = false;
        if (_eglSurface != null) {
            _egl.eglMakeCurrent(_eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            _egl.eglDestroySurface(_eglDisplay, _eglSurface);
            _eglSurface = null;
        }
        if (_eglContext != null) {
            _egl.eglDestroyContext(_eglDisplay, _eglContext);
            _eglContext = null;
        }
        if (_eglDisplay != null) {
            _egl.eglTerminate(_eglDisplay);
            _eglDisplay = null;
        }
        _gl10 = null;
    }

    /*
     * finish
     */
    public void finish() {
        DLog.d("CustomView finish BEGIN");

        // The renderer is cleaned up first, while the EGL context it drew with still exists;
        // finalizeGL then destroys that context.
        _glRenderer.cleanup();
        pauseGL();
        finalizeGL();
        DLog.d("CustomView finish END");
    }

    /*
     * Forwards touch events to the gesture detector and the renderer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each frame holds the same lock, so a touch is never handled in the middle of a frame.
        synchronized (_holder) {
            // A failure in the pinch detector is dropped so the touch is still forwarded below.
            try {
                // GestureDetector(Pinchment)
                _gestureDetector.onTouchEvent(event);
            } catch (Exception e) {
            }

            try {
                if (event.getAction() == MotionEvent.ACTION_MOVE) { //ON MOVE

                    // A move carries every pointer that is down, and each is forwarded.
                    for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                        int fingerMoveId = event.getPointerId(pointerIndex);
                        fingerMoveId += 1; // id:1origin
                        _glRenderer.touchesMoved(fingerMoveId, (int) event.getX(pointerIndex),
                                (int) event.getY(pointerIndex));
                    }
                } else {
                    // Index of the pointer this action is about, read from the action's index
                    // bits; a plain ACTION_DOWN has 0 there. Example: a second finger going down
                    // at index 1 gives action 0x0105, and (0x0105 & 0xff00) >> 8 is 1.
                    int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    int fingerMoveId = event.getPointerId(pointerIndex);
                    fingerMoveId += 1; // id:1origin

                    // The match is on the action without its index bits, so any finger's down
                    // begins a touch. Every action not listed, including up and cancel, ends it.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: // fall through
                        case MotionEvent.ACTION_POINTER_DOWN: // fall through
                        case MotionEvent.ACTION_POINTER_2_DOWN: // fall through
                            _glRenderer.touchesBegan(fingerMoveId, (int) event.getX(pointerIndex),
                                    (int) event.getY(pointerIndex));
                            break;
                        default:
                            _glRenderer.touchesEnded(fingerMoveId, (int) event.getX(pointerIndex),
                                    (int) event.getY(pointerIndex));
                            break;
                    }
                }
                // Every event is reported as consumed, even if forwarding threw, so the view keeps
                // receiving the rest of each gesture.
                return true; //NG Do not call "onTouchEvent" of the base class.
            } catch (Exception e) {
            }
        }
        return true;
    }

    /*
     * Surface changed: initializes or resumes GL, then starts the main loop.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DLog.d("CustomView surfaceChanged");

        // First surface since construction or finalizeGL: full EGL setup, then the texture flag
        // from the renderer string, then native init; otherwise only a new window surface is bound
        // to the existing context.
        if (_gl10 == null) {
            _holder = holder;
            initializeGL();

            // Read after initializeGL made the context current; DeviceInfo uses the string to
            // decide whether textures must be resized.
            String renderer = GLES11.glGetString(GLES11.GL_RENDERER);
            DeviceInfo.setVariousSwitchFromRenderer(renderer);

            //C++ initialization
            int androidErrorCode = 0;
            // A fixed 0 is passed as the error code.
            _glRenderer.nativeInit(androidErrorCode);
        } else {
            _holder = holder;
            resumeGL();
        }

        // Main loop
        if (_isSleep == true) { //Are you sleeping?
            DLog.d("スリープ中なのでメインループ回しません");
        } else {
            DLog.d("スリープ中ではありません。");
            // Does nothing if the loop is already running, so repeated size changes don't start a
            // second loop.
            runMainLoop();
        }
    }

    /*
    SurfaceView created.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        DLog.d("CustomView surfaceCreated www");
        _holder = holder;
    }

    /*
    SurfaceView destroyed.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        DLog.d("CustomView surfaceDestoryed");

        _active = false; // stops the main loop

        // The context stays alive; the next surfaceChanged binds a new surface through resumeGL.
        pauseGL();
    }

    // Starts the main loop unless it is already running
    public void runMainLoop() {
        DLog.d("start main loop www.");

        // This guard, and dropping a frame still posted by a stopped loop, keep a second
        // self-reposting runnable from starting, which would run frames twice as often.
        if (_active) {
            DLog.d("既にメインループは回っています。CustomView#runMainLoop()");
        } else {
            _active = true;

            // Starting the loop also dismisses any dialog MainActivity is showing.
            if (MainActivity.isShowingDialog()) {
                DLog.d("ダイアログ表示中です。ダイアログ消します");
                MainActivity.dismissDialog();
            }

            _handler.removeCallbacksAndMessages(null);
            // The first frame runs 30 ms from now; each frame then schedules the next itself.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (_holder) {
                        try {
                            long t = System.currentTimeMillis();

                            boolean skip = false;
                            if (skip) {
                                _glRenderer.clearTouchEvent();
                            } else { //Task execution
                                taskTask(_skipDrawCount);
                            }

                            // Checked after the task, so a loop stopped by deactivate,
                            // surfaceDestroyed or finalizeGL posts no further frame.
                            if (_active == false) { // Abandon the process here.
                                return;
                            }
                            // Remaining frame budget: at 30 fps the budget is 33 ms, so a 20 ms
                            // frame leaves 13 and a 40 ms frame gives -7; this value and 3 go
                            // through TextureLoader.max to set the delay.
                            int intervalTime = (int) ((long) (1000.0 / _fps) - (System.currentTimeMillis() - t));
                            _handler.postDelayed(this, TextureLoader.max(3, intervalTime));
                        } catch (Exception e) {
                            // A failed frame does not end the loop; the next one follows.
                            if (_active) {
                                // After a failure the full budget is used, with no elapsed time
                                // subtracted.
                                _handler.postDelayed(this, (long) (1000.0 / _fps));
                            }
                        }
                    }
                }
            }, 30);
        }
    }

    /*
     * One frame of the game loop.
     */
    public void taskTask(int skipDrawCount) {
        //WebView < Main Loop >
        if (MainActivity.isWebViewOpen()) {
            // These early returns skip only the work; the runnable still reposts while _active is
            // true, so the loop idles until the WebView closes or the power flag is reset.
            return;
        }

        // power key pressed
        if (_downPower == true) {
            return;
        }

        // Guards a frame that was already posted when the loop was stopped.
        if (_active == false) {
            return;
        }

        _glRenderer.customview_doTask(skipDrawCount);

        // measured fps
        _taskCount++;
        if (1000 < (System.currentTimeMillis() - _startTime)) {
            _measuredFps = _taskCount;
            _taskCount = 0;
            _startTime = System.currentTimeMillis();
        }
        // A nonzero skip count runs the game task without presenting the back buffer.
        if (skipDrawCount == 0) {
            swapBuffers();
        }
    }

    /*
     * pinch
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true accepts the gesture; false would make the detector ignore the rest of
        // this pinch.
        _glRenderer.gestureBegin();
        return true;  // continue pinching
    }

    /*
     * pinch
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each factor is relative to the previous onScale call, because returning true marks that
        // step as consumed; a spreading pinch might give 1.1 and then 1.05.
        _glRenderer.gestureScale(detector.getScaleFactor());
        return true;  // continue pinching
    }

    /*
     * pinch end
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        _glRenderer.gestureEnd();
    }

    /* Resumes sound and the main loop. */
    public void activate() {
        DLog.d("CustomView#activate");
        // The loop starts through runMainLoop, so nothing changes if it is already active, and the
        // sleep flag is not checked here.
        SoundManager.resume();
        runMainLoop();
    }

    /*
     * Background
     */
    public void deactivate() {
        // The EGL surface is kept; because _active is now false, the next surfaceChanged replaces
        // it through resumeGL.
        DLog.d("CustomView#deactivate");
        _active = false; // stop the main loop
        SoundManager.pause();
    }

    public void sleep() {
        // Affects only surfaceChanged; a loop already running keeps running, and activate still
        // starts it.
        _isSleep = true;
    }

    public void unsleep() {
        _isSleep = false;
    }

    public static void setMaxFPS(float max) {
        // Read on every frame, so a new cap applies from the next scheduled frame.
        _fps = max;
    }


    public void setMultitapEnabled(boolean enabled) {
        _isMultitouchEnabled = enabled;
    }

    public boolean getMultitapEnabled() {
        return _isMultitouchEnabled;
    }

    public void keyDownPower() {
        // Stops frame work until resetKeyDownPowerFlg; the loop itself keeps running.
        _downPower = true;
    }

    public void resetKeyDownPowerFlg() {
        _downPower = false;
    }

}
