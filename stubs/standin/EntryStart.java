/*
 * THE START of each entry under Robolectric, which is the Android host here. It does only the
 * host's part: the lifecycle, the GL thread's renderer calls, a device reporting GL ES 2.0, the
 * key service registered, one touch; then it prints what reached the engine stand-in.
 *   mvn -q test -Dtest=EntryStart#game             the Game activity
 *   mvn -q test -Dtest=EntryStart#kn3dWallpaper    the Kn3DWallpaper service
 *   mvn -q test -Dtest=EntryStart#lesson1Wallpaper the Lesson1WallpaperService
 */
package standin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import evp.android.hybride.livewallpaper.Kn3DWallpaper;
import evp.android.hybride.livewallpaper.Lesson1WallpaperService;
import proxy.android.hybride.Game;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each entry under Robolectric as its Android host would: it builds the activity or
 * wallpaper service, makes the renderer calls by hand, sends one touch down at (120, 240), ends
 * the lifecycle, then prints the native calls recorded for the newest game handle.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryStart
{
	@Test
	public void game() throws Exception
	{
		KeyServiceStandIn.register(RuntimeEnvironment.getApplication());
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		Game game = controller.get();

		// These renderer calls run on the test thread with a null GL10, unlike GLSurfaceView,
		// which makes them on its own GL thread.
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 480, 800);
		game.onDrawFrame(null);
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(touch());
		game.onDrawFrame(null);
		game.finish();
		controller.pause().stop().destroy();

		print("Game activity");
	}

	@Test
	public void kn3dWallpaper()
	{
		reportGlEs2();
		ServiceController<Kn3DWallpaper> controller = Robolectric.buildService(Kn3DWallpaper.class).create();
		WallpaperService.Engine engine = controller.get().onCreateEngine();
		engine.onCreate(null);
		engine.onSurfaceChanged(null, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();

		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(engine, "renderer");
		renderer.onDrawFrame(null);
		engine.onTouchEvent(touch());
		renderer.onDrawFrame(null);
		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idle();
		engine.onDestroy();
		controller.destroy();

		print("Kn3DWallpaper");
	}

	@Test
	public void lesson1Wallpaper()
	{
		reportGlEs2();
		ServiceController<Lesson1WallpaperService> controller = Robolectric.buildService(Lesson1WallpaperService.class).create();
		WallpaperService.Engine engine = controller.get().onCreateEngine();
		engine.onCreate(null);

		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(engine, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		for (int frame = 0; frame < 3; frame++)
			renderer.onDrawFrame(null);
		engine.onDestroy();
		controller.destroy();

		System.out.println("Lesson1WallpaperService: its engine renders with "
				+ renderer.getClass().getSimpleName() + ", 3 frames drawn");
	}

	private static void reportGlEs2()
	{
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setDeviceConfigurationInfo(info);
	}

	private static MotionEvent touch()
	{
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 240, 0);
	}

	private static void print(String entry)
	{
		long handle = ShadowHybrideScreen.lastHandle();
		System.out.println(entry + ": what reached the engine stand-in, game handle " + handle);
		for (ShadowHybrideScreen.Call call : ShadowHybrideScreen.calls(handle))
			System.out.println("  " + call);
	}
}
