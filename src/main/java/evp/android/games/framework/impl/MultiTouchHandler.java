/*
 * Turns Android multi-touch events into pooled TouchEvent records whose coordinates are scaled by
 * scaleX and scaleY. onTouch queues events into pendingEvents. flushEvents, called by the
 * consumer, returns the last batch to the pool and moves the pending events into touchEvents,
 * which getTouchEvents exposes. Both methods run under the object's lock.
 */
package evp.android.games.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import evp.android.games.framework.Input.TouchEvent;
import evp.android.games.framework.Pool;
import evp.android.hybride.livewallpaper.Kn3DWallpaper;

import java.util.ArrayList;
import java.util.List;

public final class MultiTouchHandler implements TouchEventSource {
	/**
	 * Indexed by pointer id, so ids 0 to 19 are tracked; pressed, touchX and touchY keep each
	 * pointer's last state.
	 */
	boolean[] pressed = new boolean[20];
	int[] touchX = new int[20];
	int[] touchY = new int[20];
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

	public MultiTouchHandler(View view, float scaleX, float scaleY) {
		if (view != null)
			view.setOnTouchListener(this);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	/**
	 * Takes touches from the wallpaper instead of from a View, with no scaling.
	 */
	public MultiTouchHandler(Kn3DWallpaper wallpaper) {
		if (wallpaper != null)
			wallpaper.touchHandler = this;
		this.scaleX = 1;
		this.scaleY = 1;
	}

	@Override
	public final List<TouchEvent> getTouchEvents() {
		return this.touchEvents;
	}

	@Override
	public final void flushEvents() {
		synchronized (this) {
			int size = this.touchEvents.size();
			// Events from the previous batch go back to the pool here, so the consumer must not
			// keep them past this call.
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
			// For a raw action of 0x0105, the low byte gives ACTION_POINTER_DOWN and the index
			// bits give pointer index 1, whose id is then looked up.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = event.getPointerId(pointerIndex);
			TouchEvent touchEvent;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchEvent = this.eventPool.newObject();
				// Type codes are 0 for down, 1 for up or cancel and 2 for move.
				touchEvent.type = 0;
				this.pressed[pointerId] = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				touchEvent = this.eventPool.newObject();
				touchEvent.type = 1;
				this.pressed[pointerId] = false;
				break;
			case MotionEvent.ACTION_MOVE:
			{
				// A move event carries every active pointer
				int pointerCount = event.getPointerCount();
				for (int i = 0; i < pointerCount; i++)
				{
					int movedId = event.getPointerId(i);
					TouchEvent moveEvent = this.eventPool.newObject();
					moveEvent.type = 2;
					moveEvent.pointer = movedId;
					// Coordinates are truncated after scaling, so a raw x of 541 with scaleX 0.5
					// becomes 270.
					this.touchX[movedId] = (moveEvent.x = (int)(event.getX(i) * this.scaleX));
					this.touchY[movedId] = (moveEvent.y = (int)(event.getY(i) * this.scaleY));
					this.pendingEvents.add(moveEvent);
				}
				return true;
			}
			default:
				return true;
			}
			touchEvent.pointer = pointerId;
			this.touchX[pointerId] = (touchEvent.x = (int)(event.getX(pointerIndex) * this.scaleX));
			this.touchY[pointerId] = (touchEvent.y = (int)(event.getY(pointerIndex) * this.scaleY));
			this.pendingEvents.add(touchEvent);
			return true;
		}
	}
}
