package com.sytetro.mtlib.stubs;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GL strings: Robolectric makes android.opengl natives no-ops, so
 * glGetString would give null. This names the stand-in renderer.
 */
@Implements(GLES10.class)
public class ShadowGLES10 {

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES10.GL_RENDERER:
                return "Stand-in Renderer";
            case GLES10.GL_VENDOR:
                return "Stand-in";
            case GLES10.GL_VERSION:
                return "OpenGL ES-CM 1.1 Stand-in";
            default:
                return "";
        }
    }
}
