/*
 * Connects GLSurfaceView's render-thread callbacks to Gateway. Each frame first drains the shared
 * input queue and the render-thread work queue, then lets Gateway draw. The first frame Gateway
 * reports as drawn sets the shared frame-drawn flag and posts a state update. Every frame then
 * posts a frame update to the main-thread handler. A surface size change installs a
 * down-coordinate filter on the input queue before Gateway learns the new size.
 */
package com.welletec.android.library.viewmanager;

import android.opengl.GLSurfaceView;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.Gateway;
import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatappframework.InputQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FrameworkGLRenderer implements GLSurfaceView.Renderer {
    @Override
    public void onDrawFrame(GL10 gl) {

        // Process queued input events, then work queued for the render thread.

        FatAppProcess.getInstance().mInputQueue.flush();
        FatApp.FlushRenderThreadQueue();
        // A state update is posted only when mFrameDrawn goes from false to true, so later drawn
        // frames do not repeat it; GameViewController clears the flag when rendering pauses.
        if (Gateway.onRenderDrawFrame()) {
            if (!FatApp.gAppState.mFrameDrawn) {
                FatApp.gAppState.mFrameDrawn = true;
                FatApp.gMainThreadHandler.postStateUpdate();
            }
        }
        FatApp.gMainThreadHandler.postFrameUpdate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        final float pass_maxY;
        // With height 1080, pass_maxY is 1078, so the filter accepts y from 2 up to but excluding
        // 1077. It is a final local so the anonymous filter captures this surface's height.
        pass_maxY = height - 2.0f;

        FatAppProcess.getInstance().mInputQueue.downCoordinateFilter = new InputQueue.DownCoordinateFilter() {
            @Override
            public boolean inside(float x, float y) {
                if ((2.0f <= y) && (y + 1 < pass_maxY)) return true;
                return false;
            }
        };
        Gateway.onRenderSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Gateway.onRenderSurfaceCreated();
    }
}
