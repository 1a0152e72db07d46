package evp.android.games.framework;

/**
 * A game screen driven by its host: resume once the surface size is known, then update and
 * present each frame, pause when the host stops, dispose at the end.
 */
public abstract class Screen
{
	protected final GameHost game;

	public Screen(GameHost game)
	{
		this.game = game;
	}

	public abstract void update();

	public abstract void present();

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	public abstract void onBackPressed();

	public abstract void onMenuPressed();
}
