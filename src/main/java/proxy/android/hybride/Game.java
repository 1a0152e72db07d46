package proxy.android.hybride;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import evp.android.games.framework.GameHost;
import evp.android.games.framework.Input;
import evp.android.games.framework.Screen;
import evp.android.games.framework.impl.FpsCounter;
import evp.android.games.framework.impl.GLGame;
import evp.android.games.framework.impl.GameRunner;
import evp.android.hybride.key.IHybrIDEKeyService;
import evp.android.hybride.livewallpaper.Kn3DWallpaper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Executes C++ engine for game logic. Implements Android activity.
 * It supports cloud data, touch & motion events.
 ***************************************************************************** @{*/
public class Game extends GLGame
{
	/**
	 * Game context which supports some methods required by the HybrIDE native part.
	 **************************************************************************/
	public interface GameContext
	{
		/**
		 * Get current screen as a HybrIDE context.
		 **********************************************************************/
		GameHost getScreen();

		/**
		 * Performs the Runnable from game thread.
		 **********************************************************************/
		void post(Runnable runnable);

		/**
		 * Get application assets.
		 **********************************************************************/
		AssetManager getAssets2();
	}

	/**
	 * Creates C++ engine and waits for graphical environment.
	 **************************************************************************/
	public static class HybrideScreen extends Screen
	{
		/////////////////////////////////////////////////////////////////////////
		// Native methods

		/// Loads hybrid library.
		static {
			System.loadLibrary("hybridepp");
		}

		/**
		 * Creates new C++ IHybrIDEGame instance.
		 * Will be discarded in the nativeDeleteGame() call.
		 * @param host       Is calling object for C++ callbacks.
		 * @param assets     Are asset manager to get data from .apk file.
		 * @param isLiveWallpaper 1 if the game is run as a live wallpaper, 0 otherwise.
		 * @return pointer to allocated IHybrIDEGame.
		 **********************************************************************/
		private static native long nativeNewGame(HybrideScreen host, AssetManager assets,
				int isLiveWallpaper);

		/**
		 * Deletes C++ IHybrIDEGame instance.
		 * @param nativeObject should be IHybrIDEGame handle.
		 **********************************************************************/
		private static native void nativeDeleteGame(long nativeObject);

		/// Lifecycle events.
		private static native void nativeOnCreate      (long nativeObject);
		private static native void nativeOnResume      (long nativeObject);
		private static native void nativeOnUpdate      (long nativeObject);
		private static native void nativeOnPause       (long nativeObject);
		private static native void nativeOnDestroy     (long nativeObject);

		/** Touch event.
		 * @param nativeObject should be IHybrIDEGame handle.
		 * @param id Identifier of the event.
		 * @param action Type of the event.
		 * @param x Horizontal coordinate of the event.
		 * @param y Vertical coordinate of the event.
		 **********************************************************************/
		private static native void nativeOnTouchEvent(long nativeObject, int id, int action, int x, int y);

		/** Accelerometer event.
		 * @param nativeObject should be IHybrIDEGame handle.
		 * @param x Acceleration value.
		 * @param y Acceleration value.
		 * @param z Acceleration value.
		 **********************************************************************/
		private static native void nativeOnAccelerometrEvent(long nativeObject, float x, float y, float z);

		/// Back and menu key events.
		private static native void nativeOnReturnRequested(long nativeObject);
		private static native void nativeOnMenuRequested  (long nativeObject);

		/// Surface size.
		private static native void nativeOnSurfaceChanged(long nativeObject, int w, int h);

		/**
		 * Associates Java network part with current game.
		 * @param nativeObject should be IHybrIDEGame handle.
		 * @param address is in "server:port" format or NULL for Bluetooth.
		 * @param isServer is true if the game is a server.
		 **********************************************************************/
		static native void nativeOnNetworkSettingsChanged(long nativeObject,
				String address, boolean isServer);

		/**
		 * Application home/working directory.
		 * @param nativeObject should be IHybrIDEGame handle.
		 * @param directory as full path to developed games directory.
		 **********************************************************************/
		private static native void nativeOnApplicationHomeDirectory(long nativeObject, String directory);

		/**
		 * Sets current application language.
		 * @param nativeObject Should be IHybrIDEGame handle.
		 * @param language byte array in UTF-8 format retrieved from java Locale.
		 **********************************************************************/
		private static native void nativeOnLanguage(long nativeObject, byte[] language);

		/**
		 * Sets current bluetooth pairs list.
		 * @param nativeObject Should be IHybrIDEGame handle.
		 * @param names byte array in UTF-8 text contating a list of names and addresses.
		 **********************************************************************/
		private static native void nativeOnBluetoothNames(long nativeObject, byte[] names);

		/// Passes cloud data to the native part.
		private static native void nativeOnDataFound(long nativeObject, String cloudData, boolean isFirstLoad);

		/// Native callback that resolves a conflict between local and cloud data.
		private static native String nativeOnDataConflict(long nativeObject, String local, String cloud);

		/// Passes the key service answer to the native part.
		private static native void nativeOnCommandAnswer(long nativeObject, String answer);

		/// Native callback that will be called right on invitable persons detection.
		private static native void nativeOnInvitable(long nativeObject, String persons);

		/// Native callback that will be called when this game is invited by other user.
		private static native void nativeOnInvited(long nativeObject, String persons);

		/// Native callback that will be called after font creation
		private static native void nativeOnNewFont(long nativeObject, byte[][] png, String[] placement);

		/////////////////////////////////////////////////////////////////////////
		// Java methods for calling from native C++ part.
		/// Make full game finishing
		private void requestExit()
		{
			// finish() is posted through the host rather than called from the native call. For a
			// live wallpaper, post() and finish() do nothing.
			host.post(new Runnable()
			{
				@Override
				public void run()
				{
					host.getScreen().finish();
				}
			});
		}

		/// Activity requests are ignored.
		private void requestActivity(int activity)
		{
		}

		/**
		 * The key service answer comes back later through commandAnswer and is handed to native
		 * code in update().
		 */
		private void requestCommand(final String command)
		{
			host.post(new Runnable()
			{
				@Override
				public void run()
				{
					host.post(new Runnable()
					{
						@Override
						public void run()
						{
							((Game) host.getScreen()).sendRequest(command);
						}
					});
				}
			});
		}

		private void requestInvitablePersons()
		{
			host.post(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
		}

		/**
		 * Type 0 reads the main archive and any other type reads the alternate settings. The
		 * result is null only if UTF-8 is unavailable.
		 */
		private byte[] getSettingsWindows(int type)
		{
			try
			{
				String settings;

				if ( type != 0 )
				{
					settings = alternateSettings;
				}
				else
				{
					settings = archive;
				}

				return settings.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}

		/**
		 * A null or undecodable buffer stores an empty string rather than null.
		 */
		private void setSettingsWindows(int type, byte[] settings)
		{
			if ( type != 0 )
			{
				if ( settings != null )
				{
					try {
						alternateSettings = new String(settings, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						alternateSettings = "";
					}
				}
				else
					alternateSettings = "";

			}
			else
			{
				if ( settings != null )
				{
					try {
						archive = new String(settings, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						archive = "";
					}
				}
				else
					archive = "";
			}
		}

		/**
		 * Read-only screens refuse cloud data. Accepted data waits in pendingCloudData until the
		 * next update() delivers it or onPause() merges it into the archive. Returns false when
		 * nothing was stored.
		 */
		private boolean setSettings2Windows(byte[] settings)
		{
			if ( readOnly )
				return false;

			String strSettings = null;

			try
			{
				strSettings = new String(settings, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// nothing
			}

			if ( strSettings != null )
			{
				pendingCloudData = strSettings;
				return true;
			}

			return false;
		}

		/**
		 * Makes and send C++ request of new font building.
		 * @param characterSet A text string that should contain all used characters.
		 **********************************************************************/
		private void requestNewFont(String characterSet)
		{
			try
			{
				FontAtlasBuilder builder = new FontAtlasBuilder();
				builder.buildAtlas(characterSet);

				// sending font into C++ 
				nativeOnNewFont(
						nativeHandle,
						builder.pngs.toArray(new byte[builder.pngs.size()][]),
						builder.texts.toArray(new String[builder.texts.size()]));
			}
			catch (Exception e)
			{
				// nothing
			}
		}

		/**
		 * Sends the paired Bluetooth devices as "name/address" entries separated by '|'.
		 **********************************************************************/
		private void updateBlueToothNames(int maxEntryLength)
		{
			byte[] names = null;

			try
			{
				StringBuilder sb = new StringBuilder();
				boolean splitter = false;

				// A device without Bluetooth has no adapter, and so no paired devices.
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> pairedDevices = adapter != null ? adapter.getBondedDevices() : Collections.<BluetoothDevice>emptySet();

				for (BluetoothDevice device : pairedDevices)
				{
					if ( splitter )
						sb.append("|");
					else
						splitter = true;

					sb.append(device.getName());
					sb.append("/");
					sb.append(device.getAddress());
				}

				names = sb.toString().getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// nothing
			}

			nativeOnBluetoothNames(nativeHandle, names);
		}

		/**
		 * Creates network of the given type for native HybrIDE library.
		 **********************************************************************/
		private boolean createNetwork(int type, int channels, String address, boolean isServer, String log, long startTime, int frequency)
		{
			closeNetwork();

			boolean result = true;

			switch( type )
			{
			case 1:
				network = new ProxyManager();
				result = network.start(address, isServer);
				break;
				
			case 2:
				 result = false;
				 break;
				 
			default:
				break;
			}

			return result;
		}

		/**
		 * Closes previously created network.
		 **********************************************************************/
		private void closeNetwork()
		{
			if (network != null)
			{
				network.stop();
				network = null;
			}

			this.host.post(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
		}

		/**
		 * Returns the display language in UTF-8.
		 **********************************************************************/
		private static byte[] getLanguageBytes()
		{
			try {
				Locale locale = Locale.getDefault();

				return locale.getDisplayLanguage().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				try {
					return "English".getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e2) {
					// nothing
				}
			}

			return null;
		}

		private void addAchievements(long type, long number, int level)
		{
		}

		/////////////////////////////////////////////////////////////////////////
		// Java methods
		/// Connection to network
		private ProxyManager network = null;

		/**
		 * A value of 0 means there is no native game. dispose() and dataConflict() read and clear
		 * it under dataLock.
		 */
		long     nativeHandle   = 0;
		private Object dataLock = new Object();
		/// Variables
		/// Variable for application save file
		String   archive        = "";
		private String alternateSettings = "";
		String   commandAnswer  = null;
		String   pendingCloudData = null;
		private boolean dataLoaded = false;
		private boolean readOnly = false;

		private String pendingInvitable = null;
		private boolean pendingInvited = false;
		private List< String > invitedPersons = new ArrayList<String>();

		/**
		 * Guards pendingTasks and the pending results that other threads hand to update().
		 */
		Object queueLock        = new Object();
		private List<Runnable> pendingTasks       = new ArrayList<Runnable>();
		String networkAddress = "";
		String networkHost    = "127.0.0.1";
		int    networkPort    = 8765;
		boolean networkIsServer = true;
		String bluetoothAddress = "";

		private long lastFrameTime = 0;
		boolean active         = true;

		private boolean returnRequested = false;
		private boolean menuRequested   = false;

		/**
		 * Rotation matrices converting accelerometer axes by display rotation.
		 **********************************************************************/
		private float[][] rotationMatrices;
		
		/// fps Calculation
		private FpsCounter fpsCounter = new FpsCounter();

		/// Font that connects HybrIDE with Java
		private Map<Character, String> fontGlyphs = null;

		protected GameContext host;


		/////////////////////////////////////////////////////////////////////////
		// Events
		/// Constructors
		public HybrideScreen(GameContext context, String data, int isLiveWallpaper, boolean readOnly)
		{
			super(context.getScreen());
			archive = data;
			pendingCloudData = null;
			dataLoaded = true;
			this.readOnly = readOnly;

			host = context;
			nativeHandle = nativeNewGame(this, context.getAssets2(), isLiveWallpaper);
			lastFrameTime = System.nanoTime();

			// Rows are indexed by display rotation. Each row {a,b,c,d} gives resultX = a*x + b*y
			// and resultY = c*x + d*y.
			rotationMatrices = new float[][]{
				{ 1.0f,  0.0f, 0.0f,  1.0f },
				{ 0.0f, -1.0f, 1.0f,  0.0f },
				{-1.0f,  0.0f, 0.0f, -1.0f },
				{ 0.0f,  1.0f,-1.0f,  0.0f },
			};
		}

		/// Destructors
		@Override
		public void dispose()
		{
			// Native game destroy.
			synchronized( dataLock )
			{
				if ( nativeHandle != 0 )
				{
					nativeDeleteGame(nativeHandle);
					nativeHandle = 0;
				}
			}
		}

		/// Abstract methods implementation
		/**
		 * Actions on the game update.
		 **********************************************************************/
		@Override
		public void update()
		{
			// An inactive screen skips task execution, input forwarding and the native update
			// entirely.
			if ( active == false )
				return;
			
			// run queued tasks
			synchronized( queueLock )
			{
				if ( !pendingTasks.isEmpty() )
				{
					for (int i = 0; i < pendingTasks.size(); ++i)
						pendingTasks.get(i).run();

					pendingTasks.clear();
				}
			}

			// The surface size is sent every frame, before any touch events, so native code
			// interprets coordinates against the current size.
			nativeOnSurfaceChanged(nativeHandle, host.getScreen().getGraphics().getWidth(), host.getScreen().getGraphics().getHeight());

			// Get input events touches
			List<Input.TouchEvent> touches = host.getScreen().getInput().getTouchEvents();
			if ( touches != null && !touches.isEmpty() )
				for (int i = 0; i < touches.size(); ++i)
				{
					Input.TouchEvent event = touches.get(i);
					nativeOnTouchEvent(nativeHandle, event.pointer, event.type, event.x, event.y);
				}

			// Get accelerometr data
			float x = host.getScreen().getInput().getAccelX();
			float y = host.getScreen().getInput().getAccelY();
			float z = host.getScreen().getInput().getAccelZ();

			// The display rotation (0..3) selects a 2x2 row-major matrix that maps device axes to
			// screen axes. Rotation 1 gives (-y, x), rotation 2 gives (-x, -y) and rotation 3
			// gives (y, -x). Z is passed through unchanged. Any other index would throw.
			float[] r = this.rotationMatrices[host.getScreen().getGraphics().display.rotation];
			float resultX = r[0] * x + r[1] * y;
			float resultY = r[2] * x + r[3] * y;
			nativeOnAccelerometrEvent(nativeHandle, resultX, resultY, z);

			// Back and menu presses are flags rather than counts. Several presses between two
			// frames reach native code as a single request.
			if ( returnRequested )
			{
				nativeOnReturnRequested(nativeHandle);
				returnRequested = false;
			}

			if ( menuRequested )
			{
				nativeOnMenuRequested(nativeHandle);
				menuRequested = false;
			}

			nativeOnUpdate(nativeHandle);

			// This quick check reads the fields without the lock. The real read-and-clear happens
			// under queueLock, so each result is delivered to native code at most once. Native
			// calls are made after the lock is released.
			if ( this.pendingCloudData != null ||
					this.pendingInvitable != null ||
					this.pendingInvited ||
					this.commandAnswer != null )
			{
				String      data = null;
				boolean isFirstData = false;
				String invitable = null;
				String invited = null;
				String command = null;

				// take pending results
				synchronized( queueLock )
				{
					data = this.pendingCloudData;
					isFirstData = this.dataLoaded;
					if ( data != null )
						this.dataLoaded = false;
					this.pendingCloudData = null;
					invitable = this.pendingInvitable;
					this.pendingInvitable = null;
					command = this.commandAnswer;
					this.commandAnswer = null;

					// Invited names are joined with a trailing newline each, so ["a","b"] becomes
					// "a\nb\n". An empty list produces no nativeOnInvited call.
					if ( this.pendingInvited )
					{
						// prepare invited persons
						StringBuilder buffer = new StringBuilder();

						for( int i = 0; i < invitedPersons.size(); ++i )
						{
							buffer.append(invitedPersons.get(i));
							buffer.append("\n");
						}

						invitedPersons.clear();

						String persons = buffer.toString();
						if ( !persons.isEmpty() )
							invited = persons;

						this.pendingInvited = false;
					}
				}

				if ( data != null )
					nativeOnDataFound(nativeHandle, data, isFirstData);

				if ( invitable != null )
					nativeOnInvitable(nativeHandle, invitable);

				if ( invited != null )
					nativeOnInvited(nativeHandle, invited);

				if ( command != null )
					nativeOnCommandAnswer(nativeHandle, command);
			}
		}

		/**
		 * Runs the native merge while the game exists. Once the handle is 0, the cloud copy wins
		 * unchanged.
		 */
		public final String dataConflict(String settings, String cloudSettings)
		{
			synchronized( dataLock )
			{
				if ( nativeHandle != 0 )
					return nativeOnDataConflict(nativeHandle, settings, cloudSettings);
			}

			return cloudSettings;
		}

		/**
		 * Actions on the game rendering.
		 **********************************************************************/
		@Override
		public void present()
		{
			// fps-calculation
			fpsCounter.frames++;

			if ( System.nanoTime() - fpsCounter.startTime >= 1000000000L )
			{
				fpsCounter.frames = 0;
				fpsCounter.startTime = System.nanoTime();
			}
		}

		/**
		 * Actions on pausing the game.
		 **********************************************************************/
		@Override
		public void pause()
		{
			// Each pause ends with nativeOnDestroy. resume() calls nativeOnCreate again on the
			// same handle.
			nativeOnPause(nativeHandle);

			nativeOnDestroy(nativeHandle);
		}

		/**
		 * Actions on resuming the game.
		 **********************************************************************/
		@Override
		public void resume()
		{
			// Surface size, language and home directory are sent before nativeOnCreate, so native
			// code has its configuration when it is created.
			nativeOnSurfaceChanged(nativeHandle, host.getScreen().getGraphics().getWidth(), host.getScreen().getGraphics().getHeight());
			nativeOnLanguage(nativeHandle, getLanguageBytes());
			nativeOnApplicationHomeDirectory(nativeHandle, getApplicationHomeDirectory());
			nativeOnCreate(nativeHandle);
			nativeOnResume(nativeHandle);
		}

		/**
		 * Returns a path ending in "/evp/HybrIDE/", with the trailing slash, and creates the
		 * directories if they are missing.
		 */
		private String getApplicationHomeDirectory()
		{
			File direct = null;
			String path = null;

			if ( Environment.getExternalStorageState() == null )
			{
				//create new file directory object
				direct = Environment.getDataDirectory();

				path = direct.toString();
			}
			else if ( Environment.getExternalStorageState() != null )
			{
				//create new file directory object
				direct = Environment.getExternalStorageDirectory();

				path = direct.toString();
			}

			path += "/evp/HybrIDE/";
			direct = new File(path);

			if ( direct.exists() == false )
				direct.mkdirs();

			return path;
		}

		/// Implements "Back button pressed"
		@Override
		public void onBackPressed()
		{
			returnRequested = true;
		}

		/// Implements "Menu button pressed"
		@Override
		public void onMenuPressed()
		{
			menuRequested = true;
		}


		/////////////////////////////////////////////////////////////////////////
		// Delegates
		/**
		 * Destroys game when finalized by garbage collector.
		 **********************************************************************/
		@Override
		protected void finalize() throws Throwable
		{
			// dispose() zeroes the handle, so an earlier explicit dispose makes this a no-op.
			dispose();

			super.finalize();
		}
	}

	/**
	 * On connection, the stored request is replayed on the handler thread.
	 */
	private ServiceConnection keyConnection  = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			keyService = IHybrIDEKeyService.Stub.asInterface(service);

			handler.post(new Runnable(){
				@Override
				public void run()
				{
					resumePendingRequest();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			keyService = null;
		}
	};

	private IHybrIDEKeyService keyService;
	private boolean keyBound = false;

	/**
	 * Only one request can wait for the binding, so a second call before connection replaces the
	 * first. Once bound, the call is synchronous and its answer is queued for update() under
	 * queueLock.
	 */
	protected final void sendRequest(String message)
	{
		if ( keyService == null )
		{
			// store current message and send to the key service after connection
			pendingRequest = message;

			Intent bindIntent = new Intent( IHybrIDEKeyService.class.getName() );
			// A service intent must be explicit: it names the package of the app that serves it.
			List<ResolveInfo> services = getPackageManager().queryIntentServices(bindIntent, 0);
			if ( !services.isEmpty() )
			{
				bindIntent.setPackage(services.get(0).serviceInfo.packageName);
				keyBound = bindService(bindIntent, keyConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			try
			{
				// request the answer from the key service
    			String result = keyService.request(message);

    			// Assumes the current screen is a HybrideScreen; any other screen type throws
    			// here.
    			HybrideScreen screen = (HybrideScreen)currentScreen;
    			synchronized( screen.queueLock )
    			{
    				screen.commandAnswer = result;
    			}
    		}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

			pendingRequest = null;
		}
	}

	/// Activity implementation its own creation constructor
	public Game()
	{
		super(GLGame.GLVersion.ES20);
		// obtain adapter to check BT availability
		BluetoothAdapter.getDefaultAdapter();
	}
	
	private int sessionFlag   = 0;
	
	/// Android application interface implementation
	@Override
	public Screen getStartScreen()
	{
		// retrieve game data from persistent storage
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// "archive" is the preference key also written in onPause() and read in onResume(). It
		// defaults to empty.
		String preferences = sp.getString("archive", "");
		
		return new HybrideScreen(new GameContextImpl(this, getAssets()), preferences, 0, false);
	}
	
	@Override
	public final void post(Runnable task)
	{
		// Runs the task on the activity's handler
		handler.post(task);
	}

	private Handler handler = new Handler();

	private String  pendingRequest = null;
	protected void resumePendingRequest()
	{
		if ( pendingRequest != null )
			sendRequest(pendingRequest);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// get network settings from the finished activity and send it to the engine.
		String networkAddress = null;
		boolean isServer = false;
		boolean isBluetooth = false;

		// Only request code 10 with RESULT_OK carries network settings. Any other result leaves
		// networkAddress null and changes nothing.
		if ( requestCode == 10 && resultCode == RESULT_OK )
		{
			networkAddress = data.getStringExtra("networkAddress");
			isServer = data.getBooleanExtra("networkIsServer", false);
			isBluetooth = data.getBooleanExtra("networkIsBluetooth", false);
		}
		
		if ( networkAddress != null && this.getCurrentScreen() instanceof HybrideScreen )
		{
			HybrideScreen screen = (HybrideScreen)this.getCurrentScreen();
			
			if ( !isBluetooth )
			{
				screen.nativeOnNetworkSettingsChanged(screen.nativeHandle, networkAddress, isServer);
				screen.networkAddress = networkAddress;
				
				String host = "127.0.0.1";
				int    port = 8765;

				int separator = networkAddress.indexOf(":");
				if (separator > 0)
				{
					host = networkAddress.substring(0, separator);
					separator++;
					String port_string = networkAddress.substring(separator);
					if (!port_string.isEmpty())
					{
						try {
							port = Integer.parseInt(port_string);
						}
						catch (Exception exc) {
							// if can't parse then keep the default port.
						}
					}
				}
				screen.networkHost = host;
				screen.networkPort = port;
			}
			else
			{
				// For Bluetooth, native code gets a null address. The device address is kept only
				// on the Java side.
				screen.nativeOnNetworkSettingsChanged(screen.nativeHandle, null, isServer);
				screen.bluetoothAddress = networkAddress;
			}
			
			screen.networkIsServer = isServer;
		}
	}
	
	/// Activity its own interface implementation
	/**
	 * Creates native C++ object that performs all the game logic.
	 **************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Destroys native C++ object.
	 **************************************************************************/
	@Override
	public void onDestroy()
	{
		// Unbinds whenever bound, connected or not.
		if ( keyBound )
			unbindService(keyConnection);

		super.onDestroy();
	}

	/**
	 * Deactivates the game.
	 **************************************************************************/
	@Override
	public void onPause()
	{
		super.onPause();

		// Pending cloud data is merged into the local archive by the native conflict handler and
		// the result is saved. Clearing the pending value keeps update() from delivering it again.
		HybrideScreen screen = (HybrideScreen)currentScreen;

		if ( screen.pendingCloudData != null )
		{
			try
			{
				byte[] data = screen.pendingCloudData.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Toast.makeText(this, "Error::Can't convert cloud message.", Toast.LENGTH_LONG).show();
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();

		String cloudData = screen.pendingCloudData;
		String preferences = screen.archive;

		if ( cloudData != null )
		{
			preferences = screen.dataConflict(preferences, cloudData);
			synchronized( screen.queueLock )
			{
				screen.pendingCloudData = null;
			}
		}

		editor.putString("archive", preferences);
		// commit() writes synchronously, so the archive is stored before the pause returns.
		editor.commit();
	}

	/**
	 * Activates the game.
	 **************************************************************************/
	@Override
	public void onResume()
	{
		// The stored archive replaces the screen's copy before super.onResume() is called.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String preferences = sp.getString("archive", "");

		HybrideScreen screen = (HybrideScreen)currentScreen;
		screen.archive = preferences;

		super.onResume();
	}
	
	@Override
	protected void onStart()
    {
        super.onStart();
        this.sessionFlag = 0;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
	 * Game context bound to a framework host and its assets.
	 ********************************************************************************/
    static final public class GameContextImpl implements GameContext
	{
		private GameHost screen;
		private AssetManager assets;

		/**
		 * Constructor.
		 **********************************************************************/
		GameContextImpl(final GameHost screen, AssetManager assets)
		{
			this.screen = screen;
			this.assets = assets;
		}

		@Override
		public final GameHost getScreen()
		{
			return screen;
		}

		@Override
		public final void post(Runnable runnable)
		{
			// With no host, the task is dropped rather than run.
			if ( screen != null )
				screen.post(runnable);
		}

		@Override
		public final AssetManager getAssets2()
		{
			return assets;
		}
	}

    public static final class LiveWallpaperEngine extends GameRunner
    {
		String savedArchive = null;
    	AssetManager assets;

		public LiveWallpaperEngine(int mode, AssetManager assets, Kn3DWallpaper wallpaper, String savedArchive)
		{
			super(mode, wallpaper);

			this.assets = assets;
			this.savedArchive = savedArchive;
		}

		@Override
		public final Screen getStartScreen()
		{
			return new HybrideScreen(new GameContextImpl(this, assets), savedArchive, 1, true);
		}

		public final void setActive(boolean b)
		{
			// Has no effect before a screen exists.
			if ( currentScreen != null )
				((HybrideScreen)currentScreen).active = b;
		}

		public final String fetchArchive()
		{
			String newArchive = null;

			if ( currentScreen != null )
				newArchive = ((HybrideScreen)currentScreen).archive;

			// A null or empty archive never overwrites the last saved one, but it is still
			// returned to the caller.
			if ( newArchive != null && !newArchive.isEmpty() )
				savedArchive = newArchive;

			return newArchive;
		}

		/**
		 * A wallpaper cannot finish, so requestExit has no effect here.
		 */
		@Override
		public final void finish()
		{
			// nothing
		}

		/**
		 * Posted tasks are discarded, so requestCommand and other posted work never run for a
		 * wallpaper.
		 */
		@Override
		public final void post(Runnable runnable)
		{
			// nothing
		}
	}
}
/** @} */
