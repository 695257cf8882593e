package com.quadatra.ipc;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

/* FreeMotionDPacketParser
 * 
 * This class reads the Local Socket connection and poplates the result packets
 * into the appropriate result types.
 * 
 */
public class FreeMotionDPacketParser implements Runnable {

	// Local variables
	private LocalSocket _streamSocket = null;
	private boolean _active = false; 		// Internally set by the run task - if false, thread will stop.  Direct access is not recommended, use stopthread()
	/**
	 * Set from a single byte sent by the server and read as a signed Java byte. Values 0 to 127
	 * are accepted, while a reply of 0x80 or above reads as negative and is treated as a refusal,
	 * leaving -1.
	 */
	public final int STREAMID;
	private String _socketPrefixName = "fm";

	private static final String TAG = "LIBFM-SDK";

	/**
	 * Has no permit until run() releases one in a finally block, so waitForStartup blocks until
	 * then, and the release happens even if startup throws an Error.
	 */
	private Semaphore _semaphore = new Semaphore(0);

	public static void Startup(String socketPrefixName) {
	}

	private final FreeMotionDIpcClient _clientRef;


	/**
	 * Blocks until the next packet arrives. A closed or failing socket surfaces here as an
	 * IOException, which ends the read loop.
	 */
	private PacketizedSubscriber createSubscriber(int subsize) throws IOException {
		PacketizedSubscriber s = new DatagramSubscriber(_streamSocket.getInputStream(), subsize);
		s.getNextPacket();	// Prime the value
		return s;
	}

	public FreeMotionDPacketParser(FreeMotionDIpcClient clientRef, String socketPrefixName) throws IOException {
		_clientRef = clientRef;

		// The stream ID is handed out by the server on the named results socket.
		
		Log.i(TAG, "Attmpting restuls parsing with prefix " + socketPrefixName);
		LocalSocket streamSocket = new LocalSocket();
		byte[]   buf     = new byte[1];
		int id = -1;
		try {
			streamSocket.connect(new LocalSocketAddress(socketPrefixName + ".results.srv"));
			
			// Read from the stream our acceptance, and the ephemeral stream id
			int length = streamSocket.getInputStream().read(buf);
			id = buf[0];
			
			// A refused connection does not throw. The socket is closed and STREAMID stays -1, so
			// run() exits at once.
			if ( length!=1 || id < 0)  {
				Log.e(TAG, "Unable to connect to server.  Possibly no more slots left.");
				streamSocket.close();
				streamSocket = null;
				id = -1;
			} else {
				Log.i(TAG, "Results connection established.");
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to connect to receive results. " + socketPrefixName + ".results.srv" + e.toString());
			try {
				streamSocket.close();
			} catch (IOException c) {
			}
			streamSocket = null;
			STREAMID = -1;
			throw e;
		}
		STREAMID = id;
		_streamSocket = streamSocket;
		_socketPrefixName = socketPrefixName;
	}

	/**
	 * The exit byte, the input shutdown and the close unblock a read pending in run(). _active is
	 * cleared first, so the resulting IOException ends the loop without being logged. Errors
	 * during this shutdown are ignored.
	 */
	public void stopthread() {
		Log.i(TAG, "Stopping results thread");
		boolean wasActive = _active;
		_active = false;
		if (_streamSocket != null)
		{
			try {
				Log.i(TAG, "Closing down results socket...");
				byte[]   _exit   = new byte[1];
				_streamSocket.setSoTimeout(10);
				_streamSocket.getOutputStream().write(_exit);
				_streamSocket.shutdownInput();
				_streamSocket.close();
				Log.i(TAG, "...Closed");
			} catch (Exception e) {
			}
		}
		_streamSocket = null;
		Log.i(TAG, "Results thread stopped.");
	}

	public void waitForStartup() {
		try {
			_semaphore.acquire();
		}
		catch (Exception e) {
			Log.e(TAG, "Semahpre interrupted!");
		}
	}

	@Override
	public void run() {

		Thread thisThread = Thread.currentThread();

		/* Decode any data found on the incoming stream */

		try {
			if (_streamSocket == null) {
				Startup(_socketPrefixName);
			}
			_active = true;
		}
		catch(Error e) {
			Log.e(TAG, "Unable to start results parsing thread");
			_active = false;
		}
		finally {
			_semaphore.release();
		}

		while(_active && thisThread.isInterrupted() != true && _streamSocket != null) {
			int size = 0;
			PacketizedSubscriber subscription;
			int subsize = 0;
			int resultid = -1;

			try {
				subscription = createSubscriber(subsize);
				// Received new data from the engine
				// Call to the FreeMotionDIpcClient so IPC client can pass data to correct
				// result object
				try {
					if (subscription != null) {
						resultid = _clientRef.OnHasNewResultData(subscription);
					}
				} catch (Exception e) {
					// Failures that occur while stopping are expected and are not logged.
					if (_active == true) {
						Log.e(TAG, "Error processing packet for result id " + resultid + " @" + _clientRef + ": " + e.toString());
						e.printStackTrace();
					}
				}
			} catch ( SocketTimeoutException s ) {
				//error making it here means we timed out trying to read from the results stream window ... just let it continue
			} catch ( ArrayIndexOutOfBoundsException a ) {
			} catch (IOException e) {
				if (_active == true) {
					Log.e(TAG, "I/O Exception on read. Disconnecting. " + " " + size + " : " + e.toString());
				}

				// Any other read failure ends the loop, and the parser is not restarted here.
				_active = false;
			}
		}
		try {
			// This is skipped when stopthread has already closed and cleared the socket.
			if (_streamSocket!=null) {
				byte[]   _exit   = new byte[1];
				_streamSocket.getOutputStream().write(_exit);
				_streamSocket.shutdownInput();
				_streamSocket.close();
			}
		} catch (Exception e) {
		}
		_streamSocket = null;
		Log.i(TAG, "Results processing ended.");
	}
}
