/*
 * Robolectric tests of the two wallpaper services. The first drives a Kn3DWallpaper engine through
 * surface, touch, visibility and destroy, reading the native calls recorded by ShadowHybrideScreen
 * under the screen's handle. The second checks that the Lesson 1 engine gets a Lesson1Renderer
 * only when the device reports GL ES 2.0. reportGlEs sets the version the ActivityManager shadow
 * reports, and idle runs what was posted to the main looper.
 */
package evp.android.hybride.livewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import proxy.android.hybride.Game;
import standin.ShadowHybrideScreen;
import standin.ShadowHybrideScreen.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	private static void reportGlEs(int version)
	{
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is GL ES 2.0 and
		// 0x10000 is 1.0.
		info.reqGlEsVersion = version;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setDeviceConfigurationInfo(info);
	}

	private static void idle()
	{
		// Tasks posted to the main looper run only when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(long handle, String name)
	{
		return ShadowHybrideScreen.calls(handle, name).size();
	}

	@Test
	public void kn3dRunsTheReadOnlyScreenFromItsSettingsUntilDestroySavesThem()
	{
		reportGlEs(0x20000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Settings saved under this key must come back through getSettingsWindows(0).
		prefs.edit().putString("Kn3dWallpaperSettings", "saved").commit();
		ServiceController<Kn3DWallpaper> service = Robolectric.buildService(Kn3DWallpaper.class).create();
		Kn3DWallpaper.Kn3DEngine engine = (Kn3DWallpaper.Kn3DEngine) service.get().onCreateEngine();
		engine.onCreate(null);
		// A 480 by 800 surface. After idle the native game has been created and resumed, in the
		// order asserted below.
		engine.onSurfaceChanged(null, 0, 480, 800);
		idle();

		long handle = ShadowHybrideScreen.lastHandle();
		Game.HybrideScreen screen = ShadowHybrideScreen.screen(handle);
		assertEquals(List.of("nativeNewGame", "nativeOnSurfaceChanged", "nativeOnLanguage",
				"nativeOnApplicationHomeDirectory", "nativeOnCreate", "nativeOnResume"),
				ShadowHybrideScreen.calls(handle).stream().map(Call::name).toList());
		// nativeNewGame gets 1 here, where the activity in GameTest passes 0.
		assertEquals(1, ShadowHybrideScreen.calls(handle).get(0).args()[0]);
		assertEquals("saved", new String((byte[]) ShadowHybrideScreen.call(screen, "getSettingsWindows", 0)));
		// The wallpaper refuses cloud data with false, where the activity returns true.
		assertEquals(false, ShadowHybrideScreen.call(screen, "setSettings2Windows", "cloud".getBytes()));
		assertEquals(480, engine.game.getGraphics().getWidth());

		// the GL thread's own calls neither create nor resume the screen again
		engine.game.onSurfaceCreated(null, null);
		engine.game.onSurfaceChanged(null, 480, 800);
		assertEquals(1, count(handle, "nativeOnCreate"));

		// A down at 5, 6 with unit scaling reaches the native side on the next frame as type 0,
		// pointer 0.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
		engine.game.onDrawFrame(null);
		assertEquals("nativeOnTouchEvent[0, 0, 5, 6]", ShadowHybrideScreen.calls(handle, "nativeOnTouchEvent").get(0).toString());
		assertEquals(1, count(handle, "nativeOnUpdate"));

		// Hiding the wallpaper pauses the native game and also destroys it once, and a frame while
		// hidden doesn't update.
		engine.onVisibilityChanged(false);
		idle();
		engine.game.onDrawFrame(null);
		assertEquals(1, count(handle, "nativeOnPause"));
		assertEquals(1, count(handle, "nativeOnDestroy"));
		assertEquals(1, count(handle, "nativeOnUpdate"));

		// Showing it again creates the native game a second time, and frames update again.
		engine.onVisibilityChanged(true);
		idle();
		engine.game.onDrawFrame(null);
		assertEquals(2, count(handle, "nativeOnCreate"));
		assertEquals(2, count(handle, "nativeOnUpdate"));

		// Settings changed by the engine are found in the preferences once the service is
		// destroyed.
		ShadowHybrideScreen.call(screen, "setSettingsWindows", 0, "changed".getBytes());
		engine.onDestroy();
		assertEquals(2, count(handle, "nativeOnPause"));
		// Engine destroy pauses once more and deletes the native game once.
		assertEquals(1, count(handle, "nativeDeleteGame"));
		service.destroy();
		assertEquals("changed", prefs.getString("Kn3dWallpaperSettings", null));
	}

	@Test
	public void lesson1GetsItsRendererOnlyWithGlEs2()
	{
		reportGlEs(0x20000);
		OpenGLES2WallpaperService.OpenGLES2Engine engine = (OpenGLES2WallpaperService.OpenGLES2Engine)
				Robolectric.setupService(Lesson1WallpaperService.class).onCreateEngine();
		engine.onCreate(null);
		// With GL ES 2.0 the engine holds a Lesson1Renderer, and a full surface and frame cycle
		// runs on it.
		assertTrue(engine.renderer instanceof Lesson1Renderer);
		engine.renderer.onSurfaceCreated(null, null);
		engine.renderer.onSurfaceChanged(null, 480, 800);
		engine.renderer.onDrawFrame(null);
		engine.onDestroy();

		reportGlEs(0x10000);
		engine = (OpenGLES2WallpaperService.OpenGLES2Engine)
				Robolectric.setupService(Lesson1WallpaperService.class).onCreateEngine();
		engine.onCreate(null);
		// Below GL ES 2.0 no renderer is set.
		assertNull(engine.renderer);
	}
}
