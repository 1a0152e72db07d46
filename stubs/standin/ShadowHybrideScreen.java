/*
 * STAND-IN for the native engine libhybridepp, a whole C++ game engine that is not rebuilt here.
 * It is a Robolectric shadow of Game.HybrideScreen (robolectric.properties names it): the static
 * initializer no longer loads the library, each nativeNewGame hands out a fresh non-zero handle,
 * every native call is recorded with its arguments per handle so that a run can read what reached
 * the engine, nativeOnDataConflict answers with the cloud copy, and call() invokes the screen's
 * private callbacks by name, as the engine does through JNI. It has no game logic.
 */
package standin;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import proxy.android.hybride.Game.HybrideScreen;

@Implements(HybrideScreen.class)
public class ShadowHybrideScreen
{
	/** One native call that reached the engine. */
	public record Call(String name, Object[] args)
	{
		/** Text arguments (UTF-8 bytes) read as text; the font's PNGs only counted. */
		@Override
		public String toString()
		{
			Object[] shown = args.clone();
			for (int i = 0; i < shown.length; i++)
			{
				if ( shown[i] instanceof byte[] bytes )
					shown[i] = new String(bytes, StandardCharsets.UTF_8);
				else if ( shown[i] instanceof byte[][] pngs )
					shown[i] = pngs.length + " PNGs";
			}
			return name + Arrays.deepToString(shown);
		}
	}

	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, List<Call>> calls = new ConcurrentHashMap<>();
	private static final Map<Long, HybrideScreen> screens = new ConcurrentHashMap<>();

	/** The handle of the newest game. */
	public static long lastHandle()
	{
		return lastHandle.get();
	}

	public static HybrideScreen screen(long handle)
	{
		return screens.get(handle);
	}

	/** Every native call made with this handle, oldest first. */
	public static List<Call> calls(long handle)
	{
		List<Call> list = calls.get(handle);
		synchronized( list )
		{
			return new ArrayList<>(list);
		}
	}

	/** The calls of this name made with this handle. */
	public static List<Call> calls(long handle, String name)
	{
		List<Call> named = new ArrayList<>();
		for (Call call : calls(handle))
			if ( call.name.equals(name) )
				named.add(call);
		return named;
	}

	/** Calls the screen's private callback by name, as the engine does through JNI. */
	public static Object call(HybrideScreen screen, String name, Object... args)
	{
		for (Method method : HybrideScreen.class.getDeclaredMethods())
		{
			if ( method.getName().equals(name) && method.getParameterCount() == args.length )
			{
				try
				{
					method.setAccessible(true);
					return method.invoke(screen, args);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException("No callback " + name + " with " + args.length + " arguments");
	}

	private static void record(long handle, String name, Object... args)
	{
		List<Call> list = calls.computeIfAbsent(handle, h -> Collections.synchronizedList(new ArrayList<>()));
		list.add(new Call(name, args));
	}

	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static long nativeNewGame(HybrideScreen host, AssetManager assets, int isLiveWallpaper)
	{
		long handle = lastHandle.incrementAndGet();
		screens.put(handle, host);
		record(handle, "nativeNewGame", isLiveWallpaper);
		return handle;
	}

	@Implementation
	protected static void nativeDeleteGame(long handle)
	{
		record(handle, "nativeDeleteGame");
	}

	@Implementation
	protected static void nativeOnCreate(long handle)
	{
		record(handle, "nativeOnCreate");
	}

	@Implementation
	protected static void nativeOnResume(long handle)
	{
		record(handle, "nativeOnResume");
	}

	@Implementation
	protected static void nativeOnUpdate(long handle)
	{
		record(handle, "nativeOnUpdate");
	}

	@Implementation
	protected static void nativeOnPause(long handle)
	{
		record(handle, "nativeOnPause");
	}

	@Implementation
	protected static void nativeOnDestroy(long handle)
	{
		record(handle, "nativeOnDestroy");
	}

	@Implementation
	protected static void nativeOnTouchEvent(long handle, int id, int action, int x, int y)
	{
		record(handle, "nativeOnTouchEvent", id, action, x, y);
	}

	@Implementation
	protected static void nativeOnAccelerometrEvent(long handle, float x, float y, float z)
	{
		record(handle, "nativeOnAccelerometrEvent", x, y, z);
	}

	@Implementation
	protected static void nativeOnReturnRequested(long handle)
	{
		record(handle, "nativeOnReturnRequested");
	}

	@Implementation
	protected static void nativeOnMenuRequested(long handle)
	{
		record(handle, "nativeOnMenuRequested");
	}

	@Implementation
	protected static void nativeOnSurfaceChanged(long handle, int w, int h)
	{
		record(handle, "nativeOnSurfaceChanged", w, h);
	}

	@Implementation
	protected static void nativeOnNetworkSettingsChanged(long handle, String address, boolean isServer)
	{
		record(handle, "nativeOnNetworkSettingsChanged", address, isServer);
	}

	@Implementation
	protected static void nativeOnApplicationHomeDirectory(long handle, String directory)
	{
		record(handle, "nativeOnApplicationHomeDirectory", directory);
	}

	@Implementation
	protected static void nativeOnLanguage(long handle, byte[] language)
	{
		record(handle, "nativeOnLanguage", (Object) language);
	}

	@Implementation
	protected static void nativeOnBluetoothNames(long handle, byte[] names)
	{
		record(handle, "nativeOnBluetoothNames", (Object) names);
	}

	@Implementation
	protected static void nativeOnDataFound(long handle, String cloudData, boolean isFirstLoad)
	{
		record(handle, "nativeOnDataFound", cloudData, isFirstLoad);
	}

	@Implementation
	protected static String nativeOnDataConflict(long handle, String local, String cloud)
	{
		record(handle, "nativeOnDataConflict", local, cloud);
		return cloud;
	}

	@Implementation
	protected static void nativeOnCommandAnswer(long handle, String answer)
	{
		record(handle, "nativeOnCommandAnswer", answer);
	}

	@Implementation
	protected static void nativeOnInvitable(long handle, String persons)
	{
		record(handle, "nativeOnInvitable", persons);
	}

	@Implementation
	protected static void nativeOnInvited(long handle, String persons)
	{
		record(handle, "nativeOnInvited", persons);
	}

	@Implementation
	protected static void nativeOnNewFont(long handle, byte[][] png, String[] placement)
	{
		record(handle, "nativeOnNewFont", png, placement);
	}
}
