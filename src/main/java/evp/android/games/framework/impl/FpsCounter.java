package evp.android.games.framework.impl;

/**
 * Frames counted since startTime (System.nanoTime()).
 */
public final class FpsCounter
{
	public int frames = 0;
	public long startTime = System.nanoTime();
}
