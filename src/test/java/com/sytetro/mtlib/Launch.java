package com.sytetro.mtlib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: does the host's part (storage, the activity's life, the compositor's surface, the
 * main looper) and lets the program run about a second of frames. Run it with
 * mvn -q test -Dtest=Launch; the window is saved as target/launch.png.
 */
@RunWith(HostRunner.class)
public class Launch {

    /** Where the engine stand-in writes its lines (surefire sets MTLIB_LOG). */
    static final Path ENGINE_LOG = Paths.get(System.getenv().getOrDefault("MTLIB_LOG", "target/mtlib.log"));

    /** The compositor's part: a surface that EGL accepts. */
    static SurfaceHolder surfaceHolder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
    }

    /** Storage mounted, MainActivity created, started, resumed and visible. */
    static ActivityController<MainActivity> start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Hands CustomView its surface, as the compositor does once the window shows. */
    static CustomView bringUpSurface(MainActivity activity) {
        CustomView view = find(activity.getWindow().getDecorView(), CustomView.class);
        SurfaceHolder holder = surfaceHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        return view;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> engineLines() throws Exception {
        return Files.exists(ENGINE_LOG) ? Files.readAllLines(ENGINE_LOG) : List.of();
    }

    /** What reached the engine since a count of lines taken before. */
    static List<String> engineSince(int before) throws Exception {
        List<String> lines = engineLines();
        return lines.subList(before, lines.size());
    }

    /** Polls the condition every 20 ms, five seconds at most; whether it came true. */
    static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Whether about 40 frames of the main loop reach the engine. */
    static boolean framesReachEngine() throws Exception {
        int before = engineLines().size();
        frames(40);
        return engineSince(before).stream().anyMatch(l -> l.startsWith("[mtlib] nativeMain("));
    }

    /** Runs the main looper for about n frames. */
    static void frames(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * n));
    }

    @Test
    public void launch() throws Exception {
        int before = engineLines().size();
        MainActivity activity = start().get();
        bringUpSurface(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> lines = engineLines();
        System.out.println("What reached the engine:");
        lines.subList(before, lines.size()).forEach(System.out::println);
        System.out.println("Window " + decor.getWidth() + "x" + decor.getHeight() + " saved as target/launch.png");
    }
}
