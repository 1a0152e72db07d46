/*
 * Robolectric tests of the two touch sources, MultiTouchHandler and SingleTouchHandler. Events
 * built by event() are fed either through a view the handler is installed on or straight to
 * onTouch. flushEvents() then makes them the current batch, and batch() renders it as
 * type/pointer/x/y strings. The constructor's two numbers scale x and y. The last test checks that
 * a flushed batch's event objects come back from the pool.
 */
package evp.android.games.framework.impl;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evp.android.games.framework.Input.TouchEvent;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchHandlerTest
{
	/** Pointers get ids 5, 6, ... so that ids and indices differ. */
	private static MotionEvent event(int action, float... xy)
	{
		// xy holds one x,y pair per pointer; an odd trailing value is ignored.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times 0, meta and button state 0, precision 1 in x and y, and device,
		// edge flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** type/pointer/x/y of each event of the current batch. */
	private static String batch(TouchEventSource source)
	{
		List<String> events = new ArrayList<>();
		for (TouchEvent e : source.getTouchEvents())
			events.add(e.type + "/" + e.pointer + "/" + e.x + "/" + e.y);
		return events.toString();
	}

	@Test
	public void multiTouchActionsPointersAndScaling()
	{
		View view = new View(RuntimeEnvironment.getApplication());
		// Scales x by 0.5 and y by 2, truncating: 301 becomes 150 and 99.9 becomes 199.
		MultiTouchHandler handler = new MultiTouchHandler(view, 0.5f, 2f);

		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 301, 10));
		// Pointer-down with index 1 shifted into the action reports only that pointer: id 6 at 40,
		// 99.9 gives 20, 199.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 301, 10, 40, 99.9f));
		// Events stay pending until flushEvents(), so the batch is still empty here.
		assertTrue(handler.getTouchEvents().isEmpty());
		handler.flushEvents();
		assertEquals("[0/5/150/20, 0/6/20/199]", batch(handler));

		// A move reports every pointer: id 5 at 2,4 gives 1,8, and id 6 at 6,8 gives 3,16.
		handler.onTouch(null, event(MotionEvent.ACTION_MOVE, 2, 4, 6, 8));
		handler.onTouch(null, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 4, 6, 8));
		// Cancel and up both give type 1 for the pointer at index 0. Outside adds nothing, so the
		// batch holds five events.
		handler.onTouch(null, event(MotionEvent.ACTION_CANCEL, 2, 4));
		handler.onTouch(null, event(MotionEvent.ACTION_UP, 2, 4));
		handler.onTouch(null, event(MotionEvent.ACTION_OUTSIDE, 2, 4));
		handler.flushEvents();
		assertEquals("[2/5/1/8, 2/6/3/16, 1/6/3/16, 1/5/1/8, 1/5/1/8]", batch(handler));
	}

	@Test
	public void singleTouchActionsAndScaling()
	{
		// With a null view, events go straight to onTouch. The scaling is the same as above, and
		// each event reports pointer 0 whatever the id.
		SingleTouchHandler handler = new SingleTouchHandler(null, 0.5f, 2f);
		handler.onTouch(null, event(MotionEvent.ACTION_DOWN, 301, 99.9f));
		handler.onTouch(null, event(MotionEvent.ACTION_MOVE, 10, 10));
		handler.onTouch(null, event(MotionEvent.ACTION_UP, 10, 10));
		handler.onTouch(null, event(MotionEvent.ACTION_CANCEL, 10, 10));
		// Outside adds nothing, so four events remain.
		handler.onTouch(null, event(MotionEvent.ACTION_OUTSIDE, 10, 10));
		handler.flushEvents();

		assertEquals("[0/0/150/199, 2/0/5/20, 1/0/5/20, 1/0/5/20]", batch(handler));
	}

	@Test
	public void flushHandsTheOldBatchBackToThePool()
	{
		for (TouchEventSource handler : new TouchEventSource[] {
				new MultiTouchHandler(null, 1, 1), new SingleTouchHandler(null, 1, 1)})
		{
			handler.onTouch(null, event(MotionEvent.ACTION_DOWN, 1, 1));
			handler.flushEvents();
			// Kept to check below that this object is reused.
			TouchEvent first = handler.getTouchEvents().get(0);

			handler.onTouch(null, event(MotionEvent.ACTION_UP, 2, 2));
			handler.flushEvents();
			handler.onTouch(null, event(MotionEvent.ACTION_UP, 3, 3));
			handler.flushEvents();
			assertEquals(1, handler.getTouchEvents().size());
			// The flush after the 2,2 touch returned the first event to the pool, so the 3,3 touch
			// reused it.
			assertSame(first, handler.getTouchEvents().get(0));
			assertEquals(3, first.x);

			// A flush with nothing pending leaves an empty batch.
			handler.flushEvents();
			assertTrue(handler.getTouchEvents().isEmpty());
		}
	}
}
