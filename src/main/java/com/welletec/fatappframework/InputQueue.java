/*
 * Collects touch and accelerometer input from Android callbacks and passes it to a Forwarder.
 * Touches are forwarded immediately from onTouchEvent, with stage 0 for a down, 1 for an up or
 * cancel, and 2 for a move. Each batch starts with forwardClearTouchCount, and per-pointer state
 * is kept in a SparseArray keyed by pointer id. Accelerometer readings and the ask-for-review
 * response are stored under locks and delivered only when flush is called, so only the latest
 * value of each survives. An optional converter rewrites coordinates, and an optional filter
 * decides whether a new press is reported.
 */
package com.welletec.fatappframework;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;

import com.welletec.fatapptrunk.Lifecycle;

public class InputQueue implements SensorEventListener
{
    private final Object mAccelerometerMonitor = new Object();
    private boolean mEnableMultiTouch = false;
    
    /**
     * Per-pointer state: the current and previous position, the event time in seconds, and
     * Reporting, which is true once a down has been forwarded for that pointer; non-reporting
     * pointers are still tracked so their positions stay current.
     */
    private class TouchSummary
    {
        double time;
        float X;
        float Y;
        float prevX;
        float prevY;
        boolean Reporting;
        
        void copy(TouchSummary other)
        {
            this.X = other.X;
            this.Y = other.Y;
            this.prevX = other.prevX;
            this.prevY = other.prevY;
            this.time = other.time;
            this.Reporting = other.Reporting;
        }
        
        void copyIntoPrevious()
        {
            this.prevX = this.X;
            this.prevY = this.Y;
        }
        
        /**
         * A pointer absent from the event leaves every field unchanged, so the last known position
         * is reported.
         */
        void updateFromPointerId(MotionEvent event, int pointerId)
        {
            int index = event.findPointerIndex(pointerId);
            if (index != -1)
            {
                updateFromPointerIndex(event, index);
            }
        }
        
        /**
         * Converted coordinates are stored here, while passesDownCoordinateFilter tests the raw
         * event coordinates; for example, an event time of 12345 ms becomes 12.345 s.
         */
        void updateFromPointerIndex(MotionEvent event, int index)
        {
            this.X = event.getX(index);
            this.Y = event.getY(index);
            //Event time can be turned into a double of seconds without losing
            //millisecond precision.
            this.time = event.getEventTime() / 1000.0;

            if (coordinateConverter != null)
            {
                this.X = coordinateConverter.convertX(this.X);
                this.Y = coordinateConverter.convertY(this.Y);
            }
        }
    }
    
    private class AccelerometerData
    {
        private float accelX;
        private float accelY;
        private float accelZ;
    }
    
    /**
     * Null means no new reading since the last flush; the sensor callback fills it and
     * pollAccelerometer takes it.
     */
    private AccelerometerData mAccelerometerData = null;
    
    public interface Forwarder
    {
        void forwardClearTouchCount();
        void forwardTouchEvent(double time, int id, int stage, float X, float Y,
                               float prevX, float prevY);
        void forwardAccelerometerUpdate(float x, float y, float z);
        void forwardAskForReviewResponse(int response);
    }

    public interface DownCoordinateFilter
    {
        boolean inside(float x, float y);
    }

    public interface CoordinateConverter
    {
        float convertX(float x);
        float convertY(float y);
    }

    /**
     * The display that the windowing system is using for us.
     */
    public Display mDisplay;
    
    private SparseArray<TouchSummary> mTouchArray = new SparseArray<TouchSummary>(8);
    /**
     * Spare summary that ACTION_MOVE handling fills and then trades with the stored entry, so
     * moves do not allocate.
     */
    private TouchSummary mSwapTouch = new TouchSummary();
    /**
     * -1 means no response is pending; flush forwards only values of zero or more.
     */
    int mAskForReviewResponseCode = -1;

    public CoordinateConverter coordinateConverter = null;
    public DownCoordinateFilter downCoordinateFilter = null;
    public Forwarder forwarder = null;

    private void inputTouch(int id, int stage, TouchSummary summary)
    {
        if (forwarder != null) {
            forwarder.forwardTouchEvent(summary.time, id, stage, summary.X, summary.Y,
                                            summary.prevX, summary.prevY);
        }
    }
    
    private boolean passesDownCoordinateFilter(MotionEvent event, int pointerIndex)
    {
        if (downCoordinateFilter == null) {
            return true;
        }

        float X = event.getX(pointerIndex);
        float Y = event.getY(pointerIndex);

        return downCoordinateFilter.inside(X, Y);
    }

    /**
     * Takes and clears the pending reading in one locked step, so a reading is forwarded at most
     * once.
     */
    private AccelerometerData pollAccelerometer()
    {
        AccelerometerData data = null; 
        synchronized (mAccelerometerMonitor)
        {
            data = mAccelerometerData;
            mAccelerometerData = null;
        }
        
        return data;
    }
    
    private synchronized int pollAskForReviewResponse()
    {
        int response = mAskForReviewResponseCode;
        mAskForReviewResponseCode = -1;
        return response;
    }

    /**
     * With no forwarder set, nothing is polled, and pending values wait until a forwarder is
     * present.
     */
    public void flush()
    {
        if (forwarder != null)
        {
            AccelerometerData accelData = pollAccelerometer();
            if (accelData != null)
            {
                forwarder.forwardAccelerometerUpdate(accelData.accelX, accelData.accelY, accelData.accelZ);
            }
            
            int result = pollAskForReviewResponse();
            if (result >= 0)
            {
                forwarder.forwardAskForReviewResponse(result);
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Axes are remapped by display rotation so X and Y follow the screen rather than the
            // device; each new reading overwrites any unflushed one.
            int rotation = InputQueue.this.mDisplay.getRotation();
            synchronized (mAccelerometerMonitor)
            {
                if (InputQueue.this.mAccelerometerData == null)
                {
                    InputQueue.this.mAccelerometerData = new AccelerometerData();
                }
                
                final float[] values = event.values;
                switch (rotation)
                {
                case Surface.ROTATION_0:
                    InputQueue.this.mAccelerometerData.accelX = values[0];
                    InputQueue.this.mAccelerometerData.accelY = values[1];
                    InputQueue.this.mAccelerometerData.accelZ = values[2];
                    break;
                case Surface.ROTATION_90:
                    InputQueue.this.mAccelerometerData.accelX = -values[1];
                    InputQueue.this.mAccelerometerData.accelY = values[0];
                    InputQueue.this.mAccelerometerData.accelZ = values[2];
                    break;
                case Surface.ROTATION_180:
                    InputQueue.this.mAccelerometerData.accelX = -values[0];
                    InputQueue.this.mAccelerometerData.accelY = -values[1];
                    InputQueue.this.mAccelerometerData.accelZ = values[2];
                    break;
                case Surface.ROTATION_270:
                    InputQueue.this.mAccelerometerData.accelX = values[1];
                    InputQueue.this.mAccelerometerData.accelY = -values[0];
                    InputQueue.this.mAccelerometerData.accelZ = values[2];
                    break;
                default:
                    InputQueue.this.mAccelerometerData.accelX = values[0];
                    InputQueue.this.mAccelerometerData.accelY = values[1];
                    InputQueue.this.mAccelerometerData.accelZ = values[2];
                    break;
                }
                
                // Results are negated and expressed in units of gravity; for example, at
                // ROTATION_90 raw values (0, 9.81, 0) give accelX = -9.81, then -(-9.81)/9.80665 ≈
                // 1.0.
                InputQueue.this.mAccelerometerData.accelX = -InputQueue.this.mAccelerometerData.accelX / SensorManager.GRAVITY_EARTH;
                InputQueue.this.mAccelerometerData.accelY = -InputQueue.this.mAccelerometerData.accelY / SensorManager.GRAVITY_EARTH;
                InputQueue.this.mAccelerometerData.accelZ = -InputQueue.this.mAccelerometerData.accelZ / SensorManager.GRAVITY_EARTH;
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        TouchSummary summary;
        int id;
        
        switch (event.getActionMasked())
        {
        // The gesture ended: an up is reported for every reporting pointer, with a single
        // clear-count before the first one, and then all tracking is dropped.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        {
            int count = mTouchArray.size();
            boolean first = true;
            for (int i = 0; i < count; ++i)
            {
                id = mTouchArray.keyAt(i);
                summary = mTouchArray.valueAt(i);
                if (summary.Reporting)
                {
                    if (first && (forwarder != null))
                    {
                        forwarder.forwardClearTouchCount();
                    }
                    first = false;
                    
                    summary.updateFromPointerId(event, id);
                    inputTouch(id, 1, summary);
                }
            }
            mTouchArray.clear();
        }
            break;
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
        {
            // ACTION_DOWN always concerns pointer index 0; a secondary press uses the action
            // index.
            int index = 0;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            {
                index = event.getActionIndex();
            }
            id = event.getPointerId(index);
            
            summary = new TouchSummary();
            summary.updateFromPointerIndex(event, index);
            // Previous equals current, so the first move's delta is measured from the down
            // position.
            summary.copyIntoPrevious();                
            
            // Without multi-touch, only pointer id 0 is reported; the summary is stored
            // regardless, so later events for that pointer still find an entry.
            if (((id == 0) || mEnableMultiTouch) && passesDownCoordinateFilter(event, index))
            {
                if (forwarder != null) {
                    forwarder.forwardClearTouchCount();
                }
                summary.Reporting = true;
                inputTouch(id, 0, summary);
            }
            mTouchArray.put(id, summary);
        }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        {
            int index = event.getActionIndex();
            id = event.getPointerId(index);
            summary = mTouchArray.get(id);
            if (summary != null)
            {
                if (summary.Reporting)
                {
                    if (forwarder != null) {
                        forwarder.forwardClearTouchCount();
                    }
                    // Previous is saved before updating, so the up carries the last move position
                    // as prev.
                    summary.copyIntoPrevious();
                    summary.updateFromPointerIndex(event, index);
                    inputTouch(id, 1, summary);
                }
                
                mTouchArray.remove(id);
            }
        }
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        }
        
        // A pointer-down or pointer-up event also carries fresh positions for the other pointers,
        // so those are handled like a move; a pointer just removed above is no longer in the array
        // and is skipped.
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        {
            int pointerIndex;
            int count = mTouchArray.size();
            boolean first = true;
            for (int i = 0; i < count; ++i)
            {
                id = mTouchArray.keyAt(i);
                pointerIndex = event.findPointerIndex(id);
                if (pointerIndex != -1)
                {
                    summary = mTouchArray.valueAt(i);
                    if (summary.Reporting)
                    {
                        mSwapTouch.copy(summary);
                        mSwapTouch.copyIntoPrevious();
                        mSwapTouch.updateFromPointerIndex(event, pointerIndex);

                        // A move is reported only when both the time and the position changed;
                        // otherwise the stored summary is left untouched.
                        if ((mSwapTouch.time != summary.time)
                                && ((mSwapTouch.X != summary.X) || (mSwapTouch.Y != summary.Y)))
                        {
                            // The updated spare becomes the stored entry and the old entry becomes
                            // the new spare, keeping exactly one spare object.
                            TouchSummary swapped = mSwapTouch;
                            mTouchArray.setValueAt(i, swapped);

                            mSwapTouch = summary;
                            if (first && (forwarder != null))
                            {
                                forwarder.forwardClearTouchCount();
                            }
                            first = false;
                            inputTouch(id, 2, swapped);
                        }
                    }
                    else
                    {
                        // Pointers that are not reporting still have their positions refreshed,
                        // without any forwarding.
                        summary.copyIntoPrevious();
                        summary.updateFromPointerIndex(event, pointerIndex);
                    }
                }
            }
            break;
        }
        }
        
        // The event is always treated as consumed.
        return true;
    }
    
    /**
     * Synchronised with pollAskForReviewResponse; a second response before a flush replaces the
     * first.
     */
    public synchronized void putAskForReviewResponse(int result)
    {
        mAskForReviewResponseCode = result;
    }

    /**
     * The change runs as a posted task on the lifecycle handler rather than in the caller.
     * Enabling does not retroactively report pointers that are already down.
     */
    public void setMultiTouchEnabled(final boolean value)
    {
        Lifecycle.gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mEnableMultiTouch != value)
                {
                    if (!value)
                    {   //If turning off...
                        //Generate up events for all but @0 that are currently showing as
                        //pressed.
                        int count = mTouchArray.size();
                        boolean first = true;
                        double time = 0;
                        // The disabled pointers stay in the array with Reporting cleared, so their
                        // later up or move events are tracked but not forwarded.
                        for (int i = 0; i < count; ++i)
                        {
                            int id = mTouchArray.keyAt(i);
                            TouchSummary summary = mTouchArray.valueAt(i);
                            if ((id != 0) && summary.Reporting)
                            {
                                if (first)
                                {
                                    //Only generate one timestamp.
                                    time = SystemClock.uptimeMillis() / 1000.0;
                                    if (forwarder != null)
                                    {
                                        forwarder.forwardClearTouchCount();
                                    }
                                    first = false;
                                }
                                
                                summary.time = time;
                                inputTouch(id, 1, summary);
                                summary.Reporting = false; //so we don't keep emitting both up and down
                            }
                        }
                    }
                    
                    mEnableMultiTouch = value;
                }
            }
        });
    }
}
