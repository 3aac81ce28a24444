/*
 * Asks EGL for all configs that are ES 2 renderable with at least 4 bits per colour channel, then
 * walks them in the order the display returned. Configs below the requested depth or stencil size
 * are skipped. The first that passes is kept as a fallback, and the first that also matches red,
 * green, blue and alpha exactly is returned at once.
 */
package com.evmero.agcampo;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config with at least the given depth and stencil sizes, preferring one
 * with exactly the given colour sizes. Throws when the display has none.
 */
public class MyEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * The EGL bit for ES 2 renderable configs, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize;

    public MyEGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // The minimum spec; the exact match is chosen from what comes back.
        int[] spec = {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        int[] count = new int[1];
        // With a null array this call only writes the number of matching configs into count.
        egl.eglChooseConfig(display, spec, null, 0, count);
        if (count[0] <= 0) throw new IllegalArgumentException("No configs match configSpec");
        EGLConfig[] configs = new EGLConfig[count[0]];
        // The second call fills the array sized from the first.
        egl.eglChooseConfig(display, spec, configs, count[0], count);
        EGLConfig fallback = null;
        for (EGLConfig config : configs) {
            // Depth and stencil are minimums, not exact matches.
            if (attribute(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepthSize
                    || attribute(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencilSize)
                continue;
            // Example: asking for (8,8,8,8,16,0), a 5-6-5 config with depth 24 seen first becomes
            // the fallback, and a later 8-8-8-8 config with depth 16 is returned instead.
            if (fallback == null) fallback = config;
            if (attribute(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
                    && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize)
                return config;
        }
        if (fallback == null) throw new IllegalArgumentException("No config with the requested depth");
        return fallback;
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // An attribute that cannot be read counts as 0, so any requested depth or stencil above 0
        // rejects that config.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
