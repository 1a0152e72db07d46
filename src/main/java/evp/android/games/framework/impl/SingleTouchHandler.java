/*
 * Single-pointer counterpart of the multi-touch handler. Each down, move, up or cancel becomes one
 * pooled TouchEvent with scaled coordinates. The event is queued in pendingEvents and published to
 * touchEvents by flushEvents under the object's lock. Positions come from the first pointer only.
 */
package evp.android.games.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import evp.android.games.framework.Input.TouchEvent;
import evp.android.games.framework.Pool;

import java.util.ArrayList;
import java.util.List;

public final class SingleTouchHandler implements TouchEventSource {
	/**
	 * Last known state, updated by every reported event.
	 */
	boolean pressed;
	int touchX;
	int touchY;
	List<TouchEvent> touchEvents = new ArrayList<TouchEvent>();
	List<TouchEvent> pendingEvents = new ArrayList<TouchEvent>();
	float scaleX;
	float scaleY;
	Pool<TouchEvent> eventPool = new Pool<TouchEvent>(new Pool.PoolObjectFactory<TouchEvent>() {
		@Override
		public final TouchEvent createObject() {
			return new TouchEvent();
		}
	});

	public SingleTouchHandler(View view, float scaleX, float scaleY) {
		if (view != null)
			view.setOnTouchListener(this);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	@Override
	public final List<TouchEvent> getTouchEvents() {
		return this.touchEvents;
	}

	@Override
	public final void flushEvents() {
		synchronized (this) {
			int size = this.touchEvents.size();
			// Returns the previous batch to the pool before publishing the pending events, so
			// consumers must be finished with the old list.
			for (int i = 0; i < size; i++)
				this.eventPool.free(this.touchEvents.get(i));
			this.touchEvents.clear();
			size = this.pendingEvents.size();
			for (int i = 0; i < size; i++)
				this.touchEvents.add(this.pendingEvents.get(i));
			this.pendingEvents.clear();
		}
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		synchronized (this) {
			TouchEvent touchEvent = this.eventPool.newObject();
			// The action is not masked, so multi-pointer actions such as a second finger going
			// down carry other codes or index bits and land in the default case.
			switch (event.getAction()) {
			default:
				// Not a touch this handler reports: the event goes back to the pool unqueued.
				this.eventPool.free(touchEvent);
				return true;
			case MotionEvent.ACTION_MOVE:
				touchEvent.type = 2;
				this.pressed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEvent.type = 1;
				this.pressed = false;
				break;
			case MotionEvent.ACTION_DOWN:
				touchEvent.type = 0;
				this.pressed = true;
			}
			touchEvent.x = (this.touchX = (int)(event.getX() * this.scaleX));
			touchEvent.y = (this.touchY = (int)(event.getY() * this.scaleY));
			this.pendingEvents.add(touchEvent);
			return true;
		}
	}
}
