/*
 * Tests how touches become native touch events. GLRenderer fits a 480x320 game area into the
 * display and converts screen points into it, queuing events that reach nativeAddTouchEvent when
 * the view's task runs; pinch callbacks on CustomView are passed on as begin, scale and end calls.
 * Action 0 begins a touch and 2 ends it.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(HostRunner.class)
public class GLRendererTest {

    @Test
    public void touchesReachNativeInGameCoordinatesAndPinchIsHandedOn() throws Exception {
        MainActivity activity = Launch.start().get();
        CustomView view = Launch.bringUpSurface(activity);
        int mark = Launch.engineLines().size();
        long t = SystemClock.uptimeMillis();
        // The 470x320 display holds a 468x312 game area at offset (1, 4).
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 235, 160, 0));
        // y 400 is past the area's bottom at 316, so the touch ends at the edge, 320.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 235, 400, 0));
        Launch.frames(2);

        // A detector that has seen no motion gives a scale factor of 1.
        ScaleGestureDetector detector = new ScaleGestureDetector(activity, view);
        view.onScaleBegin(detector);
        view.onScale(detector);
        view.onScaleEnd(detector);

        List<String> engine = Launch.engineSince(mark);
        assertTrue(engine.contains("[mtlib] nativeAddTouchEvent(0, 240, 160, 1)"));
        assertTrue(engine.contains("[mtlib] nativeAddTouchEvent(2, 240, 320, 1)")); // left the area: ended at its edge
        assertTrue(engine.contains("[mtlib] nativeGestureBegin()"));
        assertTrue(engine.contains("[mtlib] nativeGestureScale(1.000)"));
        assertTrue(engine.contains("[mtlib] nativeGestureEnd()"));
    }

    @Test
    public void touchConversionClipsDropsAndRestartsAfterAnEnd() throws Exception {
        // 1000x640 holds 480x320 scaled by 2 as 960x640, centred at x = (1000 - 960) / 2 = 20.
        GLRenderer renderer = new GLRenderer(1000, 640); // area 960x640 at (20, 0)
        assertEquals(960, GLRenderer.getScreenWidth());
        assertEquals(20, GLRenderer.getScreenOffsetX());
        assertEquals(0, GLRenderer.getScreenOffsetY());
        int mark = Launch.engineLines().size();

        // (500 - 20) / 2 = 240 and 320 / 2 = 160.
        renderer.touchesBegan(1, 500, 320);  // -> (240, 160)
        renderer.touchesBegan(2, 10, 320);   // outside: dropped
        // x 990 is past the right edge at 980, so the touch ends at 480.
        renderer.touchesMoved(1, 990, 320);  // outside: ends at the right edge
        // (22 - 20) / 2 = 1 and 2 / 2 = 1 begin a new touch.
        renderer.touchesMoved(1, 22, 2);     // after an end, a move begins again
        renderer.touchesEnded(1, 5, 320);    // an end outside is passed on as -1
        // Queued events reach native only here, so the list is checked afterwards.
        renderer.customview_doTask(1);

        assertEquals(List.of(
                "[mtlib] nativeAddTouchEvent(0, 240, 160, 1)",
                "[mtlib] nativeAddTouchEvent(2, 480, 160, 1)",
                "[mtlib] nativeAddTouchEvent(0, 1, 1, 1)",
                "[mtlib] nativeAddTouchEvent(2, -1, 160, 1)"),
                Launch.engineSince(mark).stream().filter(l -> l.contains("nativeAddTouchEvent")).collect(Collectors.toList()));
    }
}
