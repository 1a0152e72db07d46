/*
 * Tests the Bluetooth relay behind Game.HybrideScreen under Robolectric by calling the screen's
 * private callbacks through ShadowHybrideScreen.call, as the engine would. Each test builds the
 * Game activity and enables the shadow adapter with two bonded devices. Relay tests bind a
 * loopback server on port 8765 in the engine's place and start a server or client proxy with
 * createNetwork. They then push bytes from the shadow Bluetooth socket to that server and back.
 * The @After method closes the network after every test, then frees the port.
 */
package proxy.android.hybride;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ShadowHybrideScreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private static final String ADDRESS = "00:11:22:33:44:55";

	private Game.HybrideScreen screen;
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private ServerSocket engineServer;

	@Before
	public void start()
	{
		screen = (Game.HybrideScreen) Robolectric.buildActivity(Game.class).setup().get().getCurrentScreen();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Tests start with the adapter on; startFailsWithoutAdapterOrDevice switches it off to
		// check that starting is refused.
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName("peer");
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(other).setName("other");
		// Two bonded devices give the names test a two-entry list, and any other address, such as
		// 66:66:66:66:66:66, is not bonded.
		shadowOf(adapter).setBondedDevices(Set.of(device, other));
	}

	@After
	public void stop() throws IOException
	{
		// This also runs when a test has already closed the network itself, as the server test
		// does.
		ShadowHybrideScreen.call(screen, "closeNetwork");
		if ( engineServer != null )
			engineServer.close();
	}

	private boolean createNetwork(int type, String address, boolean isServer)
	{
		// Across the tests only type, address and the server flag vary; the Boolean result tells
		// whether the network started.
		return (Boolean) ShadowHybrideScreen.call(screen, "createNetwork", type, 1, address, isServer, "", 0L, 0);
	}

	private ProxyManager.ProxyControl control()
	{
		// closeNetwork sets this field to null, as the server test asserts.
		ProxyManager network = ReflectionHelpers.getField(screen, "network");
		return network.control;
	}

	/** Stands for the engine's own server, which the relay joins on the local side. */
	private Socket acceptEngineSide() throws IOException
	{
		// Blocks for at most 5000 ms because of the timeout set in listenAsEngine, then throws
		// SocketTimeoutException.
		Socket socket = engineServer.accept();
		socket.setSoTimeout(5000);
		return socket;
	}

	private void listenAsEngine() throws IOException
	{
		engineServer = new ServerSocket();
		// Reuse lets the fixed port 8765 be bound again by the next test while the previous socket
		// may linger in TIME_WAIT.
		engineServer.setReuseAddress(true);
		engineServer.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 8765));
		engineServer.setSoTimeout(5000);
	}

	private static byte[] read(InputStream in, int count) throws Exception
	{
		byte[] data = new byte[count];
		int done = 0;
		long deadline = System.currentTimeMillis() + 5000;
		// Polls available() instead of blocking in read, so a stalled relay ends in the assertion
		// after 5 s rather than hanging the run.
		while ( done < count && System.currentTimeMillis() < deadline )
		{
			if ( in.available() > 0 )
				done += in.read(data, done, count - done);
			else
				Thread.sleep(10);
		}
		// If the deadline passed first, this fails and shows how many bytes did arrive.
		assertEquals(count, done);
		return data;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		while ( !condition.getAsBoolean() && System.currentTimeMillis() < deadline )
			Thread.sleep(10);
		// Checked once more after the loop, so a condition never met fails here instead of
		// returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Both ways across the relay; 2500 bytes take three chunks of at most 1024. */
	private static void relay(BluetoothSocket peer, Socket engine) throws Exception
	{
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// Feeding the shadow socket's input stands for the remote device sending.
		shadowOf(peer).getInputStreamFeeder().write(data);
		assertArrayEquals(data, read(engine.getInputStream(), data.length));

		OutputStream toPeer = engine.getOutputStream();
		toPeer.write("pong".getBytes());
		toPeer.flush();
		assertEquals("pong", new String(read(shadowOf(peer).getOutputStreamSink(), 4)));
	}

	@Test
	public void bluetoothNamesOfBondedDevices()
	{
		// The result arrives as the first recorded nativeOnBluetoothNames call on the newest
		// handle, entries joined by '|' as name/address.
		ShadowHybrideScreen.call(screen, "updateBlueToothNames", 64);

		byte[] names = (byte[]) ShadowHybrideScreen.calls(ShadowHybrideScreen.lastHandle(), "nativeOnBluetoothNames")
				.get(0).args()[0];
		// Compared as sets because Set.of gives the bonded devices no fixed order.
		assertEquals(Set.of("peer/" + ADDRESS, "other/66:77:88:99:AA:BB"),
				Set.copyOf(Arrays.asList(new String(names).split("\\|"))));

		// With Bluetooth reported unsupported, the callback still reports, now with empty text, as
		// the second recorded call.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ShadowHybrideScreen.call(screen, "updateBlueToothNames", 64);
		names = (byte[]) ShadowHybrideScreen.calls(ShadowHybrideScreen.lastHandle(), "nativeOnBluetoothNames")
				.get(1).args()[0];
		assertEquals("", new String(names));
	}

	@Test
	public void serverRelaysAnAcceptedPeerAndStopEndsBothThreads() throws Exception
	{
		listenAsEngine();
		assertTrue(createNetwork(1, "", true));
		ProxyManager.ServerProxy server = (ProxyManager.ServerProxy) control();
		// The acceptor's BluetoothServerSocket is read from its private field so the shadow can
		// inject an incoming connection from the bonded device.
		BluetoothServerSocket listener = ReflectionHelpers.getField(server.acceptor, "socket");
		BluetoothSocket peer = shadowOf(listener).deviceConnected(device);

		relay(peer, acceptEngineSide());

		// Closing in the test body lets it check the end state: Done, the worker thread ended and
		// the network field cleared.
		ShadowHybrideScreen.call(screen, "closeNetwork");
		assertEquals(ProxyManager.ServerProxy.ServerState.Done, server.state);
		assertFalse(server.thread.isAlive());
		assertNull(ReflectionHelpers.getField(screen, "network"));
	}

	@Test
	public void clientRelaysTheBondedDevice() throws Exception
	{
		listenAsEngine();
		assertTrue(createNetwork(1, ADDRESS, false));
		ProxyManager.ProxyClient client = (ProxyManager.ProxyClient) control();
		// The client has already connected to the bonded device, so its shadow socket can be fed
		// directly.
		BluetoothSocket peer = ReflectionHelpers.getField(client.pair.peerConnection, "socket");

		relay(peer, acceptEngineSide());
	}

	@Test
	public void stopWhileTheClientWorkerReadsEndsItWithoutAnError() throws Exception
	{
		listenAsEngine();
		// The reading latch signals that the worker is inside available(); the closed latch keeps
		// it there until close() is called, so stop runs during a pending read.
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		ProxyManager.Connection peer = new ProxyManager.Connection()
		{
			public void close() { closed.countDown(); }
			public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
			public boolean isOpen() { return true; }
			public InputStream getInputStream()
			{
				return new InputStream()
				{
					public int read() { return -1; }
					public int available() throws IOException
					{
						reading.countDown();
						// An interrupt ends the wait early and available still returns 0.
						try { closed.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
						return 0;
					}
				};
			}
		};
		ProxyManager.TransportFactory remote = new ProxyManager.TransportFactory()
		{
			public ProxyManager.ServerEndpoint createServer() { return null; }
			public ProxyManager.Connection createClient(String hostname, int port) { return peer; }
		};
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that end worker threads would otherwise only be printed, so they are
		// collected here; the finally block restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
		try
		{
			// Built directly rather than through createNetwork, so the fake factory supplies the
			// peer connection.
			ProxyManager.ProxyClient client = new ProxyManager.ProxyClient(null, remote, null);
			client.start(ADDRESS);
			assertTrue(reading.await(5, TimeUnit.SECONDS));
			// stop is called only once the worker is known to be waiting in available().
			client.stop();
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(List.of(), uncaught);
	}

	@Test
	public void clientWithoutLocalServerClosesThePair() throws Exception
	{
		// No listenAsEngine here, so nothing listens on the local side.
		assertTrue(createNetwork(1, ADDRESS, false));
		ProxyManager.ConnectionPair pair = ((ProxyManager.ProxyClient) control()).pair;

		// The pair is closed on another thread, so this polls until both connections are cleared.
		waitFor(() -> pair.peerConnection == null && pair.localConnection == null);
	}

	@Test
	public void startFailsWithoutAdapterOrDevice()
	{
		// An address that is not bonded is refused, and type 2 is refused even with the bonded
		// address.
		assertFalse(createNetwork(1, "66:66:66:66:66:66", false));
		assertFalse(createNetwork(2, ADDRESS, false));
		// With the adapter off, both the server and the client paths are refused.
		shadowOf(adapter).setEnabled(false);
		assertFalse(createNetwork(1, "", true));
		assertFalse(createNetwork(1, ADDRESS, false));
	}
}
