package evp.android.games.framework;

import java.util.List;

/**
 * Touches of the current frame and the last accelerometer values.
 */
public interface Input
{
	/**
	 * One touch: type 0 down, 1 up, 2 move; pointer is the pointer id.
	 */
	public static class TouchEvent
	{
		public int type;
		public int pointer;
		public int x;
		public int y;
	}

	List<TouchEvent> getTouchEvents();

	float getAccelX();

	float getAccelY();

	float getAccelZ();
}
