package com.welletec.fatappframework.gl;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLConfigHelper {

	/**
	 * Runs the chooser on the default display and gives the surface format that matches the
	 * config it picks, so the surface can be given that format before GL starts. Without EGL, a
	 * display or a config it gives RGB_565, GLSurfaceView's own default.
	 */
	public static int predictMatchingSurfaceFormat(GLSurfaceView.EGLConfigChooser chooser) {
		int format = PixelFormat.RGB_565;
		EGL10 egl;
		try {
			egl = (EGL10) EGLContext.getEGL();
		} catch (LinkageError e) {
			// No EGL library in this process
			return format;
		}
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (display != EGL10.EGL_NO_DISPLAY && egl.eglInitialize(display, new int[2])) {
			try {
				EGLConfig config = chooser.chooseConfig(egl, display);
				format = surfaceFormatFor(new EGLConfigSummary(egl, display, config));
			} catch (RuntimeException e) {
				// No config fits: keep the default
			}
			egl.eglTerminate(display);
		}
		return format;
	}

	static int surfaceFormatFor(EGLConfigSummary summary) {
		if (summary.alphaBits > 0) {
			return PixelFormat.RGBA_8888;
		}
		if (summary.redBits <= 5 && summary.greenBits <= 6 && summary.blueBits <= 5) {
			return PixelFormat.RGB_565;
		}
		return PixelFormat.RGBX_8888;
	}
}
