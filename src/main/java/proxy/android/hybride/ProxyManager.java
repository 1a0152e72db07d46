package proxy.android.hybride;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class ProxyManager {

	

	/**
	 * Lifecycle shared by both modes: start first calls stop, so calling start again replaces any
	 * running session.
	 */
	interface ProxyControl {

		void stop();

		void start(String serverString) throws IOException;

	}

	public interface ProxyListener {
	}
	

	/**
	 * Client mode: one Bluetooth link to serverAddress, relayed by a single worker thread to a
	 * loopback TCP connection.
	 */
	public static final class ProxyClient implements ProxyControl, Runnable {

		private ProxyManager owner;
		private TransportFactory remoteFactory;
		private TransportFactory localFactory;
		ConnectionPair pair;
		private Thread thread;

		public ProxyClient(ProxyManager owner,
				TransportFactory remoteFactory,
				TransportFactory localFactory) {
			

			this.owner = owner;
			this.localFactory = localFactory;
			this.remoteFactory=remoteFactory;
		}

		/**
		 * Cleared by stop so the worker loop exits on its next condition check.
		 */
		private boolean running;
		/**
		 * Filled on the caller's thread in start and run on the worker thread, so their work
		 * happens off the caller's thread.
		 */
		private List<Runnable> pendingTasks = Collections
				.synchronizedList(new ArrayList<Runnable>());

		private void drainTasks() {
			while (!pendingTasks.isEmpty())
				pendingTasks.remove(0).run();
		}

		private ProxyListener listener = null;

		/**
		 * Closes the pair before joining, so a worker blocked on a stream fails fast instead of
		 * making join wait.
		 */
		public final void stop() {
			running = false;
			if (pair != null) {
				// This will cause read/write operations to immediately throw an
				// exception,
				// thus terminating the client worker loop.
				pair.close();
			}
			// An interrupt does not abandon the join; stop returns only after the worker has
			// really ended.
			if (thread != null) {
				boolean done = false;
				do {
					try {
						this.thread.join();
						done = true;
					} catch (InterruptedException ex) {
						// The next line will repeat the loop.
					}
				} while (!done);
				thread = null;
			}
			pair = null;
		}

		@Override
		public final void start(String serverAddress) throws IOException {
			// Tears down any earlier session so the fields below start fresh.
			stop();

			Connection server = null;
			try {
				// BluetoothFactory ignores the port; serverAddress must be the address of an
				// already bonded device.
				server = this.remoteFactory
						.createClient(serverAddress, 8765);
				// Uses the two-argument constructor, so no local connection exists yet; it is made
				// by the queued task.
				pair = new ConnectionPair( new TcpFactory(), server);
				// If the loopback connect fails, closing the pair nulls its fields and the worker
				// loop condition ends the thread.
				pendingTasks.add(new Runnable() {
					@Override
					public void run() {
						try{
						pair.connectLocal();
						}catch(IOException ex){
							pair.close();
						}
					}
				});
			} catch (Exception ex) {
				// Undoes any partial setup before rethrowing, so a failed start leaves no open
				// Bluetooth link and no thread.
				if (server != null) {
					server.close();
				}
				if (pair != null) {
					pair.close();
				}
				throw ex;
			}

			// Set only after setup succeeded; the worker is started last so it sees pair and the
			// queued task.
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public final void run() {
			final int APP_PACKET = 1024;
			byte[] buffer = new byte[APP_PACKET];
			// Runs connectLocal before the first loop test, so localConnection is already set or
			// the pair already closed.
			drainTasks();
			// Each pass reads the two connections once: stop() may close the pair and clear its
			// fields meanwhile, and the closed streams then throw instead of a field being null.
			Connection peer, local;
			while (running && pair!= null && (peer = pair.peerConnection) !=null && (local = pair.localConnection)!=null && peer.isOpen()
					&& local.isOpen()) {
				try {

					int available;
					int curCount;

					boolean dataToLocal = false;
					available = peer.getInputStream().available();
					while (available > 0) {
						// Splits the bytes into buffer-sized chunks; with 2500 available the reads
						// are 1024, 1024, then 452.
						curCount = available < APP_PACKET ? available : APP_PACKET;
						int readCount = peer.getInputStream()
								.read(buffer, 0, curCount);
						// A short read is treated as failure and ends the relay rather than
						// writing partial data.
						if (readCount != curCount)
							throw new IOException("readCount != curCount");
						local.getOutputStream().write(buffer, 0, curCount);
						available -= curCount;
						dataToLocal = true;
					}
					// Flushes once per pass, after all chunks of that direction, instead of once
					// per chunk.
					if (dataToLocal) {
						local.getOutputStream().flush();
					}

					boolean dataToPeer = false;
					available = local.getInputStream().available();
					while (available > 0) {
						curCount = available < APP_PACKET ? available : APP_PACKET;
						int readCount = local.getInputStream()
								.read(buffer, 0, curCount);
						if (readCount != curCount)
							throw new IOException("readCount != curCount");
						peer.getOutputStream().write(buffer, 0, curCount);
						available -= curCount;
						dataToPeer = true;
					}
					if (dataToPeer) {
						peer.getOutputStream().flush();
					}
				} catch (IOException ex) {
					// Any stream error closes both ends and ends the worker; a new start is needed
					// to reconnect.
					pair.close();
					return;
				}

				// Tasks queued during this pass run before the sleep and the next loop test.
				drainTasks();
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					// Ignore.
				}
			}
		}
	}

	/**
	 * Server mode: listens with serverFactory and relays each accepted link to a loopback
	 * connection made with socketFactory.
	 */
	public static final class ServerProxy implements ProxyControl {
		/*
		 * Mode switcher thread only accepts a new incoming connection, then
		 * passes it to the accept loop thread and gets back to waiting for a
		 * new one. The accept loop connects it locally and relays the data.
		 */

		

		ProxyManager owner;
		TransportFactory serverFactory;
		TransportFactory socketFactory;
		Thread thread;
		/**
		 * Read by both worker threads as their exit signal; set by stop, cleared by start.
		 */
		boolean stopRequested;
		ServerEndpoint acceptor;
		AcceptLoop acceptLoop;
		/**
		 * Init moves straight to Run on the first pass; Done marks that the ModeSwitcher thread,
		 * including its join of the accept loop, has finished.
		 */
		enum ServerState {
			Init, Run, Done
		}

		ServerState state = ServerState.Init;

		public ServerProxy(
				ProxyManager owner,
				TransportFactory serverFactory,
				TransportFactory socketFactory) {
			this.owner = owner;
			this.socketFactory = socketFactory;
			this.serverFactory = serverFactory;
		}

		
		/**
		 * Owns every live ConnectionPair and the relay of all of them on one thread.
		 */
		final class AcceptLoop implements Runnable {
			private List<ConnectionPair> connections = Collections
					.synchronizedList(new ArrayList<ConnectionPair>());
			List<Runnable> pendingTasks = Collections
					.synchronizedList(new ArrayList<Runnable>());
			private int port = 8765;

			private void runPending() {
				while (!pendingTasks.isEmpty())
					pendingTasks.remove(0).run();
			}

			private synchronized void addConnection(ConnectionPair ps) {
				connections.add(ps);
			}

			private synchronized void removeConnection(ConnectionPair ps) {
				connections.remove(ps);
				ps.close();
			}

			/**
			 * Runs on the accept loop thread through runPending, so the loopback connect for a new
			 * link blocks relaying for all pairs meanwhile.
			 */
			public final synchronized void accept(Connection peerConnection)
					throws IOException {
				ConnectionPair ps = new ConnectionPair(socketFactory,
						peerConnection, port);
				addConnection(ps);
			}

			@Override
			public final void run() {
				final int APP_PACKET = 1024;
				byte[] buffer = new byte[APP_PACKET];
				// Polls all pairs, runs queued accepts, then sleeps 10 ms, until stop is
				// requested.
				while (!stopRequested) {
					for (int i = 0; i < connections.size(); i++) {

						ConnectionPair pair = connections.get(i);
						try {
							// Closed peers are routed to the same removal path as stream errors.
							if (! pair.peerConnection.isOpen()){
								throw new IOException("Not ready.");
							}

							int available;
							int curCount;

							boolean dataToLocal = false;
							available = pair.peerConnection
									.getInputStream().available();
							while (available > 0) {
								curCount = available < APP_PACKET ? available
										: APP_PACKET;
								int readCount = pair.peerConnection
										.getInputStream()
										.read(buffer, 0, curCount);
								if (readCount != curCount)
									throw new IOException(
											"readCount != curCount");
								pair.localConnection.getOutputStream()
										.write(buffer, 0, curCount);
								available -= curCount;
								dataToLocal = true;
							}
							if (dataToLocal){
								pair.localConnection
								.getOutputStream().flush();
							}

							boolean dataToPeer = false;
							available = pair.localConnection
									.getInputStream().available();
							while (available > 0) {
								curCount = available < APP_PACKET ? available
										: APP_PACKET;
								int readCount = pair.localConnection
										.getInputStream()
										.read(buffer, 0, curCount);
								if (readCount != curCount)
									throw new IOException(
											"readCount != curCount");
								pair.peerConnection.getOutputStream()
										.write(buffer, 0, curCount);
								available -= curCount;
								dataToPeer = true;
							}
							if (dataToPeer){
								pair.peerConnection.getOutputStream()
								.flush();
							}
						} catch (IOException ex) {
							// Removal shifts later pairs down one index; stepping back makes the
							// next pass visit the pair now at i.
							removeConnection(pair);
							// Continue with next index.
							i--;
						}
					}

					// New links join the list only here, between full sweeps of the pairs.
					runPending();

					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						// Ignore.
					}
				}
				// After stop is requested every remaining pair is closed and the list emptied
				// before the thread ends.
				for (int i = 0; i < connections.size(); i++) {
					connections.get(i).close();
				}
				connections.clear();
			}
		}

		/**
		 * Waits for incoming links and posts each to the accept loop; it also starts and finally
		 * joins that loop's thread.
		 */
		final class ModeSwitcher implements Runnable {
			Thread worker;

			@Override
			public final void run() {
				worker = new Thread(acceptLoop);
				worker.start();
				while (!stopRequested) {
					switch (state) {
					case Init:
						state = ServerState.Run;
						break;
					case Run:
						try {
							// With BluetoothServer this waits at most 500 ms, so stopRequested is
							// re-checked regularly.
							final Connection connection = acceptor.accept();
							// The accept is deferred to the accept loop thread; if its loopback
							// connect fails, the incoming link is closed.
							acceptLoop.pendingTasks.add(new Runnable() {
								@Override
								public void run() {
									try {
										acceptLoop.accept(connection);
									} catch (IOException ex) {
										try {
											connection.close();
										} catch (IOException ex2) {
											// Ignore this one.
										}
									}
								}
							});
						} catch (IOException ex) {
							// A timeout or accept failure just retries; closing the acceptor in
							// stop also lands here.
							continue;
						}
						break;
					default:
						throw new RuntimeException("Unsupported mode: " + state
								+ ".");
					}
				}
				// Waits for the accept loop to close all pairs before reporting Done, retrying if
				// interrupted.
				boolean done = false;
				while (!done) {
					try {
						worker.join();
						done = true;
					} catch (InterruptedException ex) {
					}
				}
				state = ServerState.Done;
			}
		}

		@Override
		public final void stop() {
			// Closing the acceptor first makes a waiting accept fail, so the switcher can notice
			// stopRequested.
			if (acceptor != null) {
				try {
					acceptor.close();
				} catch (IOException ex) {
					// Don't care.
				}
			}
			if (thread != null) {
				// Already fully stopped; there is nothing to wait for.
				if (state == ServerState.Done) {
					return;
				}
				stopRequested = true;
				// Loops on state, not just on join, retrying after interrupts until the switcher
				// has set Done.
				while (state != ServerState.Done) {
					try {
						thread.join();
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		@Override
		public final void start(String serverAddress) throws IOException {
			stop();
			stopRequested = false;
			// Creating the endpoint can throw, in which case no thread is started.
			acceptor = serverFactory.createServer();
			acceptLoop = new AcceptLoop();
			thread = new Thread(new ModeSwitcher());
			thread.start();
		}
	}

	/**
	 * Listening side of a transport: accept returns one connected link, close ends listening.
	 */
	public interface ServerEndpoint {
		void close() throws IOException;

		Connection accept() throws IOException;

	}

	/**
	 * Duplex byte stream used by both relays; isOpen is checked before or during relay passes.
	 */
	public interface Connection {
		void close() throws IOException;

		InputStream getInputStream() throws IOException;

		OutputStream getOutputStream() throws IOException;

		boolean isOpen();
		
	}

	/**
	 * Creates either end of a transport, so each proxy mode can use Bluetooth for one side and TCP
	 * for the other.
	 */
	public interface TransportFactory {
		ServerEndpoint createServer() throws IOException;

		Connection createClient(String hostname, int port) throws IOException;

	}

	/**
	 * Both sides must use this UUID for the RFCOMM client to find the server's service record.
	 */
	public static final UUID serviceUuid = UUID
			.fromString("3874babc-cc91-4193-a327-10cbf3619e79");

	/**
	 * Couples a remote link with its loopback TCP connection; both relays move bytes between the
	 * two fields.
	 */
	public static final class ConnectionPair {

		public Connection localConnection;
		public Connection peerConnection;
		private TransportFactory factory=null;
        private int localPort=0;

		/**
		 * Defers the local connect to a later connectLocal call, using port 8765.
		 */
		public ConnectionPair(TransportFactory factory,
				Connection peerConnection) {
			this.peerConnection = peerConnection;
            this.localPort=8765;
			this.factory = factory;
		}

		/**
		 * Connects locally at once; if that throws, the pair is never created and the caller must
		 * close peerConnection.
		 */
		public ConnectionPair(TransportFactory factory,
				Connection peerConnection, int localPort) throws IOException{
			this.peerConnection = peerConnection;
			this.localPort=localPort;
			this.factory = factory;
			connectLocal();
		}
		
		public final void connectLocal() throws IOException{
            localConnection = this.factory.createClient("127.0.0.1", localPort);
		}

		/**
		 * Synchronized and idempotent: fields are nulled after closing, so the worker and stop may
		 * both call it.
		 */
		public final synchronized void close() {
			if (localConnection != null) {
				try {
					localConnection.close();
				} catch (IOException ex) {
					// Don't care.
				}
				localConnection = null;
			}
			if (this.peerConnection != null) {
				try {
					this.peerConnection.close();
				} catch (IOException ex) {
					// Don't care.
				}
				this.peerConnection = null;
			}
		}
	}

	public static final class TcpClient implements Connection {
		private Socket socket;

		public TcpClient(String hostname, int port) throws IOException {
			socket = new Socket(hostname, port);
		}

		public	TcpClient( Socket socket) {
			this.socket = socket;
		}

		@Override
		public final void close() throws IOException {
			socket.close();
		}

		@Override
		public final InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public final OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public final boolean isOpen() {
			// isConnected stays true after a socket is closed, so isClosed is checked as well.
			return  !socket.isClosed() && socket.isConnected();
		}
	}

	public static final class TcpServerSocket implements ServerEndpoint {
		private ServerSocket serverSocket;

		public TcpServerSocket() throws IOException {
			serverSocket = new ServerSocket(-1);
		}

		@Override
		public final void close() throws IOException {
			serverSocket.close();
		}

		@Override
		public final Connection accept() throws IOException {
			// Wraps each accepted socket as a TcpClient connection.
			Socket socket = serverSocket.accept();
			return new TcpClient(socket);
		}

	}
	
	public static final class TcpFactory implements TransportFactory{

		@Override
		public ServerEndpoint createServer() throws IOException {
			return new TcpServerSocket();
		}

		@Override
		public Connection createClient(String hostname, int port)
				throws IOException {
			return new TcpClient(hostname, port);
		}

	}

	public static final class BluetoothServer implements ServerEndpoint {
		private BluetoothServerSocket socket;

		public BluetoothServer() throws IOException {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (!adapter.isEnabled()) {
				throw new IOException("Bluetooth adapter not enabled.");
			}
			// Registers the service under the adapter's name with serviceUuid, the UUID that
			// BluetoothClient connects to.
			socket = adapter.listenUsingRfcommWithServiceRecord(adapter.getName(),
					serviceUuid);
		}

		@Override
		public final void close() throws IOException {
			this.socket.close();
		}

		@Override
		public final Connection accept() throws IOException {

			// Gives up after 500 ms with an IOException, which the switcher treats as a retry.
			BluetoothSocket socket = this.socket.accept(500);
			return new BluetoothClient(socket);
		}

	}

	public static final class BluetoothClient implements Connection {
		private BluetoothSocket socket;

		public BluetoothClient(BluetoothSocket socket) {
			this.socket = socket;
		}

		/**
		 * hostname is matched against bonded device addresses; no discovery or pairing is
		 * attempted here.
		 */
		public BluetoothClient(String hostname) throws IOException {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (!adapter.isEnabled()) {
				throw new IOException("Bluetooth adapter not enabled.");
			}
			if (adapter.getBondedDevices() == null)
				throw new IOException("No any bonded device.");
			BluetoothDevice device = null;
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				if (d.getAddress().equals(hostname)) {
					device = d;
					break;
				}
			}
			if (device == null)
				throw new IOException("Invalid device address: " + hostname);

			// connect blocks until the RFCOMM link is made or fails with an IOException.
			this.socket = device
					.createRfcommSocketToServiceRecord(serviceUuid);
			this.socket.connect();
		}

		@Override
		public final void close() throws IOException {
			socket.close();
		}

		@Override
		public final InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public final OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public final boolean isOpen() {
			// Always true, so a broken link shows only as an exception from a stream call.
			return true;
		}
	}
	
	/**
	 * Bluetooth transport; createClient uses only the hostname, as the device address.
	 */
	public static final class BluetoothFactory implements TransportFactory{

		@Override
		public ServerEndpoint createServer() throws IOException {
			return new BluetoothServer();
		}

		@Override
		public Connection createClient(String hostname, int port)
				throws IOException {
			return new BluetoothClient(hostname);
		}

	}

	/**
	 * Current session, or null when stopped.
	 */
	protected ProxyControl control;

	

	public final void stop() {
		if (control != null) {
			control.stop();
			control = null;
		}
	}

	/**
	 * Returns false instead of throwing; on failure the session is stopped but control keeps its
	 * value until the next stop.
	 */
	public final boolean start(String serverAddress, boolean enableServerProxy) {
		stop();

		// Bluetooth is always the remote side and TCP the local side, in both modes.
		TransportFactory remoteFactory = new BluetoothFactory();
		TransportFactory localFactory = new TcpFactory();
		if (enableServerProxy) {
			control = new ServerProxy(this,remoteFactory,localFactory);
		} else {
			control = new ProxyClient(this,remoteFactory,localFactory);
		}
		boolean success = false;
		try {
			control.start(serverAddress);
			success = true;
		} catch (Exception ex) {
			control.stop();
		}
		return success;
	}
}
