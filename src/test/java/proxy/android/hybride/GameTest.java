/*
 * Robolectric tests of the Game activity running its native-backed HybrideScreen. start() saves an
 * archive, gives the device an accelerometer, builds and resumes the activity, and plays the first
 * 320 by 480 surface, so every test begins with the native game created and resumed.
 * ShadowHybrideScreen records each native call under the game's handle and invokes screen methods
 * by name. The tests cover start order, per-frame delivery of size, touch, accelerometer and keys,
 * pause and finish, settings, the key service, fonts, network settings and exit.
 */
package proxy.android.hybride;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;

import evp.android.hybride.key.IHybrIDEKeyService;
import standin.KeyServiceStandIn;
import standin.ShadowHybrideScreen;
import standin.ShadowHybrideScreen.Call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private SharedPreferences prefs;
	private ActivityController<Game> controller;
	private Game game;
	private Game.HybrideScreen screen;
	private long handle;

	@Before
	public void start()
	{
		Application application = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(application);
		// This archive is read back through getSettingsWindows(0) once the game is created.
		prefs.edit().putString("archive", "saved").commit();
		SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor AndroidInput.start() registers nothing, and no accelerometer event
		// would reach the game.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		// The handle of the most recently created native game, used to look up its recorded calls.
		handle = ShadowHybrideScreen.lastHandle();
		screen = (Game.HybrideScreen) game.getCurrentScreen();
		// The renderer callbacks are called directly on the test thread. onResume has already set
		// running, so this surface change resumes the screen.
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 320, 480);
	}

	private List<Call> calls(String name)
	{
		return ShadowHybrideScreen.calls(handle, name);
	}

	private List<String> names()
	{
		return ShadowHybrideScreen.calls(handle).stream().map(Call::name).toList();
	}

	private String archive()
	{
		return new String((byte[]) ShadowHybrideScreen.call(screen, "getSettingsWindows", 0));
	}

	@Test
	public void startCreatesTheGameWithTheSavedArchiveAndResumesItOnTheFirstSurface()
	{
		assertEquals(List.of("nativeNewGame", "nativeOnSurfaceChanged", "nativeOnLanguage",
				"nativeOnApplicationHomeDirectory", "nativeOnCreate", "nativeOnResume"), names());
		// nativeNewGame gets 0 for the activity.
		assertEquals(0, calls("nativeNewGame").get(0).args()[0]);
		assertArrayEquals(new Object[] {320, 480}, calls("nativeOnSurfaceChanged").get(0).args());
		String home = (String) calls("nativeOnApplicationHomeDirectory").get(0).args()[0];
		// The home directory passed to the engine ends in /evp/HybrIDE/ and exists by then.
		assertTrue(home.endsWith("/evp/HybrIDE/"));
		assertTrue(new File(home).isDirectory());
		assertEquals("saved", archive());

		// A further size change neither creates nor resumes again, as screenResumed is already
		// set.
		game.onSurfaceChanged(null, 320, 480);
		assertEquals(1, calls("nativeOnCreate").size());
	}

	@Test
	public void frameSendsSizeTouchRotatedAccelerometerThenUpdate()
	{
		// A 90 degree rotation, which onSurfaceChanged copies into viewport.display.rotation.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		game.onSurfaceChanged(null, 480, 320);
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		// Values 1, 2, 3 reach the game as -2, 1, 3 under this rotation.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {1, 2, 3}).build());
		// The touch is dispatched to the content view's first child, the GLSurfaceView, with the
		// same time for down and event.
		long now = SystemClock.uptimeMillis();
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// Earlier calls are cut off, so only what the two frames send is compared.
		int before = names().size();

		game.onDrawFrame(null);
		game.onDrawFrame(null);

		List<Call> frames = ShadowHybrideScreen.calls(handle);
		// Each frame sends size, then its batch of touches, then the rotated accelerometer, then
		// update. The touch appears only in the first frame, because the second flush finds no new
		// events.
		assertEquals("[nativeOnSurfaceChanged[480, 320], nativeOnTouchEvent[0, 0, 10, 20],"
				+ " nativeOnAccelerometrEvent[-2.0, 1.0, 3.0], nativeOnUpdate[],"
				+ " nativeOnSurfaceChanged[480, 320], nativeOnAccelerometrEvent[-2.0, 1.0, 3.0],"
				+ " nativeOnUpdate[]]", frames.subList(before, frames.size()).toString());
	}

	@Test
	public void backAndMenuReachTheEngineOncePerFrame()
	{
		// Back and menu are each pressed twice before any frame runs.
		for (int press = 0; press < 2; press++)
		{
			for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU})
			{
				game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			}
		}
		game.onDrawFrame(null);
		game.onDrawFrame(null);

		// Two presses of each key before two frames give one call each.
		assertEquals(1, calls("nativeOnReturnRequested").size());
		assertEquals(1, calls("nativeOnMenuRequested").size());
		// Back is handed to the screen and does not finish the activity.
		assertFalse(game.isFinishing());
	}

	@Test
	public void pauseMergesCloudDataAndSavesResumeRestoresFinishDisposes()
	{
		ShadowHybrideScreen.call(screen, "setSettingsWindows", 0, "local".getBytes());
		// The activity accepts cloud data, where the wallpaper returns false.
		assertEquals(true, ShadowHybrideScreen.call(screen, "setSettings2Windows", "cloud".getBytes()));

		// Pausing pauses and destroys the native game, then reports the conflict between the local
		// and cloud data. The saved archive is the cloud one.
		controller.pause();
		assertArrayEquals(new Object[] {"local", "cloud"}, calls("nativeOnDataConflict").get(0).args());
		assertEquals("cloud", prefs.getString("archive", null));
		// Indices 6 to 8 follow the six calls made on start.
		assertEquals(List.of("nativeOnPause", "nativeOnDestroy", "nativeOnDataConflict"),
				names().subList(6, 9));

		prefs.edit().putString("archive", "restored").commit();
		// Resume reads the archive from the preferences again.
		controller.resume();
		assertEquals("restored", archive());
		// The screen resumes only on the next surface change, because GLGame resumes screens from
		// onSurfaceChanged.
		game.onSurfaceChanged(null, 320, 480);
		game.onDrawFrame(null);
		assertEquals(2, calls("nativeOnCreate").size());
		// No cloud data is reported as found after the restore.
		assertTrue(calls("nativeOnDataFound").isEmpty());

		game.finish();
		// With finish() first, onPause disposes the screen. The native game is deleted last and
		// the handle becomes 0.
		controller.pause();
		assertEquals("nativeDeleteGame", names().get(names().size() - 1));
		assertEquals(0, screen.nativeHandle);
	}

	@Test
	public void settingsFromTheEngine()
	{
		// Slot 3 is stored apart from slot 0, which holds the archive.
		ShadowHybrideScreen.call(screen, "setSettingsWindows", 0, "main".getBytes());
		ShadowHybrideScreen.call(screen, "setSettingsWindows", 3, "other".getBytes());
		assertEquals("main", archive());
		assertEquals("other", new String((byte[]) ShadowHybrideScreen.call(screen, "getSettingsWindows", 3)));
		// A null archive reads back as empty.
		ShadowHybrideScreen.call(screen, "setSettingsWindows", 0, null);
		assertEquals("", archive());

		ShadowHybrideScreen.call(screen, "setSettings2Windows", "cloud".getBytes());
		// Cloud data set here is reported once, on a frame, as found with the flag true; the
		// second frame adds nothing.
		game.onDrawFrame(null);
		game.onDrawFrame(null);
		assertEquals(1, calls("nativeOnDataFound").size());
		assertArrayEquals(new Object[] {"cloud", true}, calls("nativeOnDataFound").get(0).args());
	}

	@Test
	public void commandGoesThroughTheKeyServiceAndItsAnswerReachesTheNextFrame() throws Exception
	{
		// Registers the key service for the activity to bind to.
		KeyServiceStandIn.register(RuntimeEnvironment.getApplication());
		ShadowHybrideScreen.call(screen, "requestCommand", "request");
		// Idling runs the binding and the request on the main looper, yet the answer waits for a
		// frame.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls("nativeOnCommandAnswer").isEmpty());

		game.onDrawFrame(null);
		// The next frame delivers the answer, here an empty string.
		assertArrayEquals(new Object[] {""}, calls("nativeOnCommandAnswer").get(0).args());
	}

	@Test
	public void keyServiceProxyCarriesRequestAndAnswerAcrossABinder() throws Exception
	{
		final IHybrIDEKeyService.Stub service = new IHybrIDEKeyService.Stub()
		{
			@Override
			public String request(String mail)
			{
				return "<" + mail + ">";
			}
		};
		// This Binder only forwards each transaction to the stub and has no local interface
		// attached. asInterface therefore returns a proxy, and the call below goes through
		// Parcels.
		IBinder remote = new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException
			{
				return service.transact(code, data, reply, flags);
			}
		};

		IHybrIDEKeyService proxy = IHybrIDEKeyService.Stub.asInterface(remote);
		assertTrue(proxy != service);
		assertEquals("<mail>", proxy.request("mail"));
		// asInterface returns the stub itself when given it, and null for null.
		assertTrue(IHybrIDEKeyService.Stub.asInterface(service) == service);
		assertNull(IHybrIDEKeyService.Stub.asInterface(null));
	}

	@Test
	public void fontRequestSendsFourAtlases()
	{
		// The font answer comes without a frame: four PNG atlases and four glyph texts.
		ShadowHybrideScreen.call(screen, "requestNewFont", "ab");

		Object[] font = calls("nativeOnNewFont").get(0).args();
		assertEquals(4, ((byte[][]) font[0]).length);
		assertEquals(4, ((String[]) font[1]).length);
	}

	@Test
	public void networkSettingsFromTheFinishedActivity()
	{
		// Request code 10 with result -1 (RESULT_OK) applies the settings. 'host:1234' splits into
		// host and port.
		game.onActivityResult(10, -1, new Intent().putExtra("networkAddress", "host:1234")
				.putExtra("networkIsServer", true));
		assertArrayEquals(new Object[] {"host:1234", true},
				calls("nativeOnNetworkSettingsChanged").get(0).args());
		assertEquals("host", screen.networkHost);
		assertEquals(1234, screen.networkPort);

		// A port that doesn't parse falls back to 8765, and a missing server flag reads as false.
		game.onActivityResult(10, -1, new Intent().putExtra("networkAddress", "other:bad"));
		assertEquals("other", screen.networkHost);
		assertEquals(8765, screen.networkPort);
		assertFalse(screen.networkIsServer);

		game.onActivityResult(10, -1, new Intent().putExtra("networkAddress", "00:11:22:33:44:55")
				.putExtra("networkIsBluetooth", true));
		// With the Bluetooth flag the engine gets a null address and false, and the address is
		// kept as bluetoothAddress.
		assertArrayEquals(new Object[] {null, false}, calls("nativeOnNetworkSettingsChanged").get(2).args());
		assertEquals("00:11:22:33:44:55", screen.bluetoothAddress);

		// A cancelled result (0) and another request code change nothing, leaving three calls in
		// total.
		game.onActivityResult(10, 0, new Intent().putExtra("networkAddress", "ignored:1"));
		game.onActivityResult(11, -1, new Intent().putExtra("networkAddress", "ignored:1"));
		assertEquals(3, calls("nativeOnNetworkSettingsChanged").size());
	}

	@Test
	public void exitRequestFinishesTheActivity()
	{
		ShadowHybrideScreen.call(screen, "requestExit");
		// The exit request is posted, so the activity is finishing only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}
}
