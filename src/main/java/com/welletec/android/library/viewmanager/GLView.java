/*
 * Sets up the surface the framework renders on. It installs an EGL config chooser that tries the
 * deepest depth buffer first, a surface format predicted from that same chooser, an OpenGL ES 2
 * context factory and FrameworkGLRenderer. The chooser and context factory are installed before
 * setRenderer, which GLSurfaceView requires. Touch events go to the process-wide input queue. The
 * view starts paused, so rendering begins only when a caller resumes it.
 */
package com.welletec.android.library.viewmanager;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatappframework.InputQueue;
import com.welletec.fatappframework.gl.EGLConfigHelper;
import com.welletec.fatappframework.gl.EGLConfigSummary;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GL surface view that chooses its own EGL configuration, sets the matching
 * surface format and creates an OpenGL ES 2 context.
 */

public class GLView extends GLSurfaceView {
    private final InputQueue mInputQueue = FatAppProcess.getInstance().mInputQueue;

    public GLView(Context context) {
        super(context);
        // Until FrameworkGLRenderer.onSurfaceChanged installs a size-based filter, this one
        // rejects every down coordinate.
        FatAppProcess.getInstance().mInputQueue.downCoordinateFilter = new InputQueue.DownCoordinateFilter() {
            @Override
            public boolean inside(float x, float y) {
                return false;
            }
        };

        FrameworkEGLConfigChooser configChooser;
        configChooser = new FrameworkEGLConfigChooser();

        // The holder's pixel format is taken from the same chooser that is registered next, so the
        // surface format and the chosen config agree.
        int format = EGLConfigHelper.predictMatchingSurfaceFormat(configChooser);
        getHolder().setFormat(format);

        setEGLConfigChooser(configChooser);
        setEGLContextFactory(new FrameworkEGLContextFactory());

        // Keeping the EGL context across pauses is requested only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setPreserveEGLContextOnPause(true);

        setRenderer(new FrameworkGLRenderer());

        // Make sure the gl view starts paused.

        onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The queue's return value decides whether the touch event counts as consumed.
        return mInputQueue.onTouchEvent(event);
    }

    private class FrameworkEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * When the requested attributes ask for zero alpha, the first candidate with zero alpha
         * bits wins. Otherwise, or if none has zero alpha, the first candidate is returned. It
         * returns null only when there are no candidates.
         */
        private EGLConfig choose(EGL10 egl, EGLDisplay display, int[] attribs, EGLConfig configs[],
                                 int numConfigs) {
            // numConfigs comes from EGL and is clamped to the array length so the loop stays
            // inside configs.
            int candidateCount = Math.min(numConfigs, configs.length);
            final EGLConfigSummary attribSummary = EGLConfigSummary.fromAttributes(attribs);
            if (0 == attribSummary.alphaBits) {
                // No alpha requested: prefer a config without alpha bits
                for (int i = 0; i < candidateCount; i++) {
                    if (0 == (new EGLConfigSummary(egl, display, configs[i]).alphaBits)) {
                        return configs[i];
                    }
                }
            }
            if (candidateCount > 0) {
                return configs[0];
            } else {
                return null;
            }
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            /*
             * Try depth buffer sizes from largest to smallest and take
             * the first config that matches.
             */

            int[] defaultConfigAttribs = {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            // Tried in order 24, 16, 8, then 0 bits; the first size for which choose returns a
            // config ends the search.
            int[] prioritizedDepthSize = {24, 16, 8, 0};

            int[] defaultConfig = defaultConfigAttribs;

            // Attempt to prioritise depth sizes
            for (int depthSize : prioritizedDepthSize) {
                EGLConfig[] configs = new EGLConfig[64];
                int[] num_config = new int[1];

                // index 9 holds the EGL_DEPTH_SIZE value
                defaultConfig[9] = depthSize;
                if (egl.eglChooseConfig(display, defaultConfig, configs, configs.length, num_config)) {
                    EGLConfig config = choose(egl, display, defaultConfig, configs, num_config[0]);
                    if (null != config) return config;
                }
            }

            // Empty attribute list: ask for any config to report in the error
            defaultConfig = defaultConfigAttribs;
            // An EGL_NONE first entry ends the attribute list at once, so EGL matches any config.
            // This query only supplies a config to describe in the error message.
            defaultConfig[0] = EGL10.EGL_NONE;

            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, defaultConfig, configs, 1, num_config);

            // try to generate proper error message
            String errorString = "No appropriate EGL configuration.";
            // If even the open query returns nothing, the message carries no config description.
            if (0 < num_config[0]) {
                EGLConfig config = configs[0];
                errorString += " 1st offered EGL configuration: " + (new EGLConfigSummary(egl, display, config)).toString();
            }
            // When no depth size yields a config, the chooser throws instead of returning null.
            throw new RuntimeException(errorString);
        }
    }

    private class FrameworkEGLContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // Create an OpenGL ES 2 context.

            int[] contextAttributes = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE};
            // EGL_NO_CONTEXT as the share context means the new context shares objects with no
            // other context.
            EGLContext context = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, contextAttributes);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext eglContext) {
            egl.eglDestroyContext(display, eglContext);
        }
    }


}
