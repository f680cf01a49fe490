/*
 * Holds the red, green, blue, alpha, depth and stencil bit sizes of an EGL framebuffer config,
 * plus a client version of 1 or 2. A summary can be parsed from an EGL attribute list, read from
 * an existing EGLConfig through eglGetConfigAttrib, or turned back into an attribute list. On the
 * way in, the renderable-type bit mask is reduced to clientInt. On the way out, clientInt becomes
 * a single ES bit.
 */
package com.welletec.fatappframework.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLConfigSummary {

	public final int redBits;
	public final int greenBits;
	public final int blueBits;
	public final int alphaBits;
	public final int depthBits;
	public final int stencilBits;
	public final int clientInt;
	
	private static final int EGL_OPENGL_ES_BIT = 1;
    private static final int EGL_OPENGL_ES2_BIT = 4;

	public EGLConfigSummary( int r, int g, int b, int a, int d, int s, int c) {
		redBits = r;
		greenBits = g;
		blueBits = b;
		alphaBits = a;
		depthBits = d;
		stencilBits = s;
		clientInt = c;
	}
	
	public static EGLConfigSummary fromAttributes( int[] attribs ) {
		int red = 0;
		int green = 0;
		int blue = 0;
		int alpha = 0;
		int depth = 0;
		int stencil = 0;
		// Client defaults to 1, so a list without EGL_RENDERABLE_TYPE yields an ES 1 summary.
		int client = 1;
		

        // Attributes come as key/value pairs, so i steps by two and attribs[i+1] is the value;
        // keys not listed below are ignored.
        for (int i = 0; i < attribs.length; i += 2) {
            switch (attribs[i]) {
            case EGL10.EGL_NONE:
                // EGL_NONE ends the list; setting i to the length stops the loop, so any pairs
                // after it are ignored.
                i = attribs.length;
                break;
            case EGL10.EGL_RED_SIZE:
            	red = attribs[i+1];
                break;
            case EGL10.EGL_GREEN_SIZE:
            	green = attribs[i+1];
                break;
            case EGL10.EGL_BLUE_SIZE:
            	blue = attribs[i+1];
                break;
            case EGL10.EGL_ALPHA_SIZE:
            	alpha = attribs[i+1];
                break;
            case EGL10.EGL_DEPTH_SIZE:
            	depth = attribs[i+1];
                break;
            case EGL10.EGL_STENCIL_SIZE:
            	stencil = attribs[i+1];
                break;
            case EGL10.EGL_RENDERABLE_TYPE:
            	int value = attribs[i+1];
            	// Only the ES2 bit is tested: a mask of 1 leaves client at 1, while a mask of 5 or
            	// 4 sets it to 2.
            	if ((value & EGL_OPENGL_ES2_BIT) != 0) {
            		client = 2;
            	}
                break;
            }
        }
        
        return new EGLConfigSummary( red, green, blue, alpha, depth, stencil, client );
	}
	
	public int[] toAttributes() {
		// A clientInt above 1 maps to the ES2 bit (4), and anything else maps to the ES1 bit (1);
		// the list ends with EGL_NONE.
		int[] result =
			{ EGL10.EGL_RED_SIZE, redBits,
			  EGL10.EGL_GREEN_SIZE, greenBits,
			  EGL10.EGL_BLUE_SIZE, blueBits,
			  EGL10.EGL_ALPHA_SIZE, alphaBits,
			  EGL10.EGL_DEPTH_SIZE, depthBits,
			  EGL10.EGL_STENCIL_SIZE, stencilBits,
			  EGL10.EGL_RENDERABLE_TYPE, (clientInt > 1) ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT,
			  EGL10.EGL_NONE
			};
		
		return result;
	}

	public String toString() {
		String s = "{ R " + redBits +
					" G " + greenBits +
					" B " + blueBits +
					" A " + alphaBits +
					" D " + depthBits +
					" S " + stencilBits +
					" CLIENT " + clientInt +
					"}";
		return s;
	}

	public EGLConfigSummary( EGL10 egl, EGLDisplay display, EGLConfig conf )
	{
		// Single-element arrays serve as out parameters for eglGetConfigAttrib and start at 0.
		int[] red = {0};
		int[] green = {0};
		int[] blue = {0};
		int[] alpha = {0};
		int[] depth = {0};
		int[] stencil = {0};
		int[] client = {0};
		
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_RED_SIZE, red );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_GREEN_SIZE, green );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_BLUE_SIZE, blue );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_ALPHA_SIZE, alpha );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_DEPTH_SIZE, depth );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_STENCIL_SIZE, stencil );
		egl.eglGetConfigAttrib( display, conf, EGL10.EGL_RENDERABLE_TYPE, client );

		redBits = red[0];
		greenBits = green[0];
		blueBits = blue[0];
		alphaBits = alpha[0];
		depthBits = depth[0];
		stencilBits = stencil[0];
		
		// Same reduction as fromAttributes, except that a mask without the ES2 bit, even 0, gives
		// 1 here.
		if( ( client[0] & EGL_OPENGL_ES2_BIT) != 0 ) {
			clientInt = 2;
		} else {
			clientInt = 1;
		}
	}
}
