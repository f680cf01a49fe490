/*
 * Feeds synthetic MotionEvents into an InputQueue and records what it forwards, as strings. The
 * tests check which touches are reported and when reports are suppressed. They also check which
 * coordinates the down filter sees compared with those forwarded after conversion.
 */
package com.welletec.fatappframework;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputQueueTest {

	private final List<String> events = new ArrayList<>();

	/**
	 * Records each touch as "id:stage@x,y<px,py" with coordinates truncated to int, and records a
	 * touch-count clear as "clear"; accelerometer and review calls are ignored.
	 */
	private final InputQueue.Forwarder recorder = new InputQueue.Forwarder() {
		@Override public void forwardClearTouchCount() { events.add("clear"); }
		@Override public void forwardTouchEvent(double time, int id, int stage, float x, float y, float px, float py) {
			events.add(id + ":" + stage + "@" + (int) x + "," + (int) y + "<" + (int) px + "," + (int) py);
		}
		@Override public void forwardAccelerometerUpdate(float x, float y, float z) {}
		@Override public void forwardAskForReviewResponse(int response) {}
	};

	/** An event at time t whose pointers (ids 0..n-1) stand at x = 10 * (id + 1) + dx, y = 5. */
	private static MotionEvent event(long t, int action, int pointers, float dx) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1) + dx;
			coords[i].y = 5;
		}
		// Down time 0 and event time t; metaState, buttonState, deviceId, edgeFlags, source and
		// flags are all 0, and both precisions are 1.
		return MotionEvent.obtain(0, t, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void onlyPointerZeroReportsWithoutMultiTouchAndMovesNeedNewTimeAndPlace() {
		InputQueue queue = new InputQueue();
		queue.forwarder = recorder;
		// Puts pointer index 1 into the action's index bits, so the action is about the second
		// pointer.
		int pointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int pointer1Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		queue.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 1, 0));
		queue.onTouchEvent(event(1000, MotionEvent.ACTION_MOVE, 1, 3)); // same time: no move
		queue.onTouchEvent(event(1010, MotionEvent.ACTION_MOVE, 1, 0)); // same place: no move
		queue.onTouchEvent(event(1020, pointer1Down, 2, 0));            // pointer 1 never reports
		queue.onTouchEvent(event(1030, MotionEvent.ACTION_MOVE, 2, 4));
		queue.onTouchEvent(event(1040, pointer1Up, 2, 4));
		queue.onTouchEvent(event(1050, MotionEvent.ACTION_UP, 1, 6));

		// Trace: the down reports stage 0 at 10,5. The move at time 1000 and the move back to 10
		// at 1010 give nothing. Pointer 1's down and up give nothing. The move at 1030 reports
		// stage 2 at 14,5 and the up at 1050 reports stage 1 at 16,5. Both later reports keep the
		// down position 10,5 as px,py, and every report is preceded by "clear".
		assertEquals(List.of("clear", "0:0@10,5<10,5", "clear", "0:2@14,5<10,5", "clear", "0:1@16,5<10,5"),
				events);
	}

	@Test
	public void downFilterSeesRawCoordinatesAndRejectedTouchesStaySilent() {
		InputQueue queue = new InputQueue();
		queue.forwarder = recorder;
		queue.coordinateConverter = new InputQueue.CoordinateConverter() {
			@Override public float convertX(float x) { return x * 2; }
			@Override public float convertY(float y) { return y * 2; }
		};
		// The first down at raw x 15 fails the filter, so it and its up report nothing. The second
		// down at raw x 11 passes and is forwarded converted, as 22,10; converted values of 30 and
		// 22 would both have failed.
		queue.downCoordinateFilter = (x, y) -> x < 12;

		queue.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 1, 5));
		queue.onTouchEvent(event(1010, MotionEvent.ACTION_UP, 1, 5));
		queue.onTouchEvent(event(1020, MotionEvent.ACTION_DOWN, 1, 1));
		assertEquals(List.of("clear", "0:0@22,10<22,10"), events);
	}
}
