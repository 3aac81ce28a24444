/*
 * Chooses an EGL configuration for a GLSurfaceView with OpenGL ES 2 rendering, 8-bit RGB, 16-bit
 * depth and 8-bit stencil, trying in turn two-sample multisampling, NV coverage antialiasing and
 * finally no multisampling. Each tier first calls eglChooseConfig with no output array to count
 * matches, and moves on when the count is zero or the call fails. The matching tier is queried
 * again to fetch its configurations, and the first with at least 8-bit red, alpha and stencil and
 * at least two samples is returned, else the first one. mValue is a one-slot scratch array shared
 * by chooseConfig and findConfigAttrib, and usesCoverageAa reports whether the coverage tier was
 * used.
 */
package com.evmero.agcampo;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private static final String TAG = MultisampleConfigChooser.class.getName();
    /**
     * Set only when the first tier found nothing and the coverage tier found matches.
     */
    private boolean mUsesCoverageAa;
    private int[] mValue;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int EGL_OPENGL_ES2_BIT = 0x0004;
        int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
        int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

        mValue = new int[1];

        // Try to find a normal multisample configuration first.
        int[] configSpec = {
                // Defaults
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_STENCIL_SIZE, 8,
                // Requirements
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                // Required by multi-sampling.
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 2,
                // End of attributes list
                EGL10.EGL_NONE};

        // Count-only call: a null configs array with size 0 makes EGL report the number of matches
        // in mValue[0].
        boolean didSelect = egl.eglChooseConfig(display, configSpec, null, 0,
                mValue);
        if (!didSelect) {
            Log.e(TAG, "1st eglChooseConfig failed");
            // A failed call counts as zero matches, so the next tier is tried.
            mValue[0] = 0;
        }

        int totalConfigurations = mValue[0];
        if (totalConfigurations <= 0) {
            // No normal multisampling config was found. Try to create a
            // coverage multisampling configuration, for devices that support it.
            configSpec = new int[]{
                    // Defaults
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    // Requirements
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    // Required by coverage sampling
                    EGL_COVERAGE_BUFFERS_NV, 1,
                    EGL_COVERAGE_SAMPLES_NV, 2,
                    // End of attributes list
                    EGL10.EGL_NONE};

            didSelect = egl.eglChooseConfig(display, configSpec, null, 0,
                    mValue);
            if (!didSelect) {
                Log.e(TAG, "2nd eglChooseConfig failed");
                mValue[0] = 0;
            }

            totalConfigurations = mValue[0];
            if (totalConfigurations <= 0) {
                // Give up, try without multisampling.
                configSpec = new int[]{
                        // Defaults
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_STENCIL_SIZE, 8,
                        // Requirements
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        // End of attributes list
                        EGL10.EGL_NONE};

                didSelect = egl.eglChooseConfig(display, configSpec, null, 0,
                        mValue);
                if (!didSelect) {
                    Log.e(TAG, "3rd eglChooseConfig failed");
                    mValue[0] = 0;
                }

                totalConfigurations = mValue[0];
                if (totalConfigurations <= 0) {
                    // Thrown when all three tiers matched nothing.
                    throw new IllegalArgumentException(
                            "No configs match configSpec");
                }
            } else {
                mUsesCoverageAa = true;
            }
        }

        // Get all matching configurations.
        EGLConfig[] configs = new EGLConfig[totalConfigurations];
        // configSpec now holds the tier that matched, so this fetches up to that many configs.
        didSelect = egl.eglChooseConfig(display, configSpec, configs,
                totalConfigurations, mValue);
        if (!didSelect) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }

        // Pick the first config with 8-bit red and alpha, 8-bit stencil and
        // at least 2 samples; otherwise fall back to the first one.
        int bestMatch = -1;
        // Configs from the no-multisample tier pass only if EGL still reports two or more samples;
        // otherwise index 0 is used.
        for (int i = 0; i < configs.length; ++i) {
            if (findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE,
                    0) >= 8 && findConfigAttrib(egl, display, configs[i],
                    EGL10.EGL_ALPHA_SIZE, 0) >= 8 &&
                    findConfigAttrib(egl, display, configs[i],
                            EGL10.EGL_STENCIL_SIZE, 0) >= 8 &&
                    findConfigAttrib(egl, display, configs[i],
                            EGL10.EGL_SAMPLES, 0) >= 2) {
                bestMatch = i;
                break;
            }
        }

        if (bestMatch == -1) {
            Log.w(TAG, "Did not find sane config, using first");
            bestMatch = 0;
        }
        EGLConfig config =
                configs.length > 0 ? configs[bestMatch]
                        : null;
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }

        return config;
    }

    /**
     * Lookup an EGL config attribute. If it's not available, return a
     * default value we provide.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                 EGLConfig config, int attribute, int defaultValue) {
        // Writes into mValue, the array that held the config counts; chooseConfig has already
        // copied the count into totalConfigurations.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    public boolean usesCoverageAa() {
        return mUsesCoverageAa;
    }

}
