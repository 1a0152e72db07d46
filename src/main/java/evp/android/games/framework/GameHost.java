package evp.android.games.framework;

import evp.android.games.framework.impl.Viewport;

/**
 * What a screen needs from the activity or wallpaper that runs it.
 */
public interface GameHost
{
	Input getInput();

	Viewport getGraphics();

	/// Runs the task later on the host's own thread.
	void post(Runnable runnable);

	void finish();
}
