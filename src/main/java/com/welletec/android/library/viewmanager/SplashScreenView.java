/*
 * Shows a drawable across the whole ViewManager, scaled around its centre and turned to suit the
 * view's orientation. The constructor decodes the bitmap at its resource pixel size and paints its
 * top-left pixel as the background. It also registers a runnable in the manager's
 * orientation-change tasks. Size changes and orientation changes both rebuild the image matrix.
 * show and hide add the view to the manager and remove it. release unregisters the runnable, hides
 * the view if it is showing and recycles the bitmap, after which matrix updates return early.
 */
package com.welletec.android.library.viewmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SplashScreenView extends AppCompatImageView {

    final ViewManager mManager;

    boolean m_bShowing;

    public SplashScreenView(Activity activity, ViewManager manager, int resourceId) {
        super(activity);

        mManager = manager;
        setScaleType(ImageView.ScaleType.MATRIX);

        // mCoreDimensions starts from the no-argument Dimensions and is then narrowed per axis to
        // the bitmap's size below.
        mCoreDimensions = new Dimensions();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Sample size 1, scaling off and equal densities keep the decoded bitmap at the resource's
        // pixel size whatever the screen density.
        opts.inSampleSize = 1;
        opts.inScaled = false;
        opts.inDither = false;
        opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
        opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                resourceId, opts);

        // DENSITY_NONE prevents density scaling when the bitmap is drawn.
        bitmap.setDensity(Bitmap.DENSITY_NONE);

        setImageBitmap(bitmap);
        // The top-left pixel colour fills whatever part of the view the image does not cover.
        setBackgroundColor(bitmap.getPixel(0, 0));

        mBitmapDimensions = new Dimensions(opts.outWidth, opts.outHeight);
        mCoreDimensions.major = Math.min(mCoreDimensions.major,
                mBitmapDimensions.major);
        mCoreDimensions.minor = Math.min(mCoreDimensions.minor,
                mBitmapDimensions.minor);
        mCoreDimensions.rotationFromPortrait = mBitmapDimensions.rotationFromPortrait;

        mBitmap = bitmap;

        mOrientationChangeRunnable = new Runnable() {
            @Override
            public void run() {
                // Skipped until onSizeChanged has recorded a nonzero size.
                if (mWidth > 0 && mHeight > 0) {
                    updateImageMatrix();
                }
            }
        };
        mManager.mOrientationChangeTasks.add(mOrientationChangeRunnable);
    }

    private void add() {
        mManager.addView(
                this,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    private void remove() {
        mManager.removeView(this);
    }

    private void updateImageMatrix() {

        // After release mBitmap is null, so a late size or orientation callback ends here.
        if (null == mBitmap) {
            // Should have been released. stop now
            return;
        }

        Dimensions viewDimensions = new Dimensions(mWidth, mHeight);

        // Rotate and centre splash screen image on origin
        Matrix anchor = new Matrix();
        // The parity of the bitmap's rotationFromPortrait decides whether minor or major is used
        // as the x extent when centring. It also decides whether the image is turned by -90
        // degrees.
        if ((mBitmapDimensions.rotationFromPortrait & 1) == 0) {
            anchor.setTranslate(-mBitmapDimensions.minor / 2, -mBitmapDimensions.major / 2);
            anchor.postRotate(-90);
        } else {
            anchor.setTranslate(-mBitmapDimensions.major / 2, -mBitmapDimensions.minor / 2);
        }

        // Compute scaling factor for maximum zoom to fill
        float scale = (viewDimensions.major * mCoreDimensions.minor
                < viewDimensions.minor * mCoreDimensions.major)
                ? (float) viewDimensions.major / mCoreDimensions.major
                : (float) viewDimensions.minor / mCoreDimensions.minor;
        // The test picks the smaller of the two ratios. For a 1920 by 1080 view and core 2000 by
        // 900, 1920*900 < 1080*2000, so scale is 1920/2000 = 0.96 and the core area fits inside
        // the view.
        Matrix scaling = new Matrix();
        scaling.setScale(scale, scale);
        anchor.postConcat(scaling);

        // When view port is landscape, we rotate the now anchored image to
        // accommodate this.
        Matrix translation = new Matrix();
        // The view's parity similarly decides whether the scaled image is turned 90 degrees and
        // which extent is x when moving the centre to the view's centre.
        if ((viewDimensions.rotationFromPortrait & 1) == 0) {
            anchor.postRotate(90);
            translation.setTranslate(viewDimensions.minor / 2,
                    viewDimensions.major / 2);
        } else {
            translation.setTranslate(viewDimensions.major / 2,
                    viewDimensions.minor / 2);
        }
        anchor.postConcat(translation);

        // Update image matrix with our constructed value
        setImageMatrix(anchor);
    }

    public void hide() {
        m_bShowing = false;
        remove();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Calls reporting an unchanged size are ignored.
        boolean valid = (w != oldw) || (h != oldh);
        if (valid) {
            mWidth = w;
            mHeight = h;
            updateImageMatrix();
        }
    }

    public void release() {
        // Removing the runnable first means orientation changes no longer reach this view.
        if (null != mOrientationChangeRunnable) {
            mManager.mOrientationChangeTasks.remove(mOrientationChangeRunnable);
        }

        if (m_bShowing) {
            hide();
        }

        if (null != mBitmap) {
            // Recycling happens after hide has taken the view out of the manager. Nulling the
            // field afterwards makes updateImageMatrix return early.
            mBitmap.recycle();
        }

        mBitmap = null;
        mOrientationChangeRunnable = null;
    }

    public void show() {
        add();
        m_bShowing = true;
    }

    Dimensions mBitmapDimensions;
    Dimensions mCoreDimensions;

    Bitmap mBitmap;

    Runnable mOrientationChangeRunnable;

    int mHeight; // current view height and width, used
    int mWidth; // on every orientation change.
}
