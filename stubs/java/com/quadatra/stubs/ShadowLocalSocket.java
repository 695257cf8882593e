/*
 * Stand-in for the host: a Robolectric shadow of android.net.LocalSocket, which Robolectric
 * cannot run. A socket's name becomes a JDK UNIX-domain socket file of that name in one folder:
 * the system property "localsocket.dir" names it, else a temporary folder is made and named there.
 * Only the members the library calls are shadowed.
 */
package com.quadatra.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

	private SocketChannel channel;
	private Selector selector;
	private volatile int timeoutMillis;
	private volatile boolean closed;
	private volatile boolean inputShutdown;

	/** The socket file that stands for the given name. */
	public static synchronized UnixDomainSocketAddress addressOf(String name) throws IOException {
		String dir = System.getProperty("localsocket.dir");
		if (dir == null) {
			dir = Files.createTempDirectory("localsocket").toString();
			System.setProperty("localsocket.dir", dir);
		}
		return UnixDomainSocketAddress.of(Path.of(dir, name));
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			// The endpoint's namespace is ignored in this stub, so every name becomes a socket
			// file in the one folder, whereas Android resolves abstract, reserved and filesystem
			// names each in their own way.
			c.connect(addressOf(endpoint.getName()));
			c.configureBlocking(false);
			selector = Selector.open();
			c.register(selector, SelectionKey.OP_READ);
		} catch (IOException e) {
			c.close();
			throw e;
		}
		channel = c;
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		checkConnected();
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) return 0;
				long deadline = System.currentTimeMillis() + timeoutMillis;
				while (true) {
					if (inputShutdown) return -1;
					if (closed) throw new SocketException("Socket closed");
					int n = channel.read(ByteBuffer.wrap(b, off, len));
					if (n != 0) return n;
					long wait = 0;
					if (timeoutMillis > 0) {
						wait = deadline - System.currentTimeMillis();
						if (wait <= 0) throw new SocketTimeoutException("Read timed out");
					}
					try {
						selector.select(wait);
						selector.selectedKeys().clear();
					} catch (ClosedSelectorException e) {
						throw new SocketException("Socket closed");
					}
				}
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		checkConnected();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buf = ByteBuffer.wrap(b, off, len);
				while (buf.hasRemaining()) {
					if (closed) throw new SocketException("Socket closed");
					if (channel.write(buf) == 0) Thread.onSpinWait();
				}
			}
		};
	}

	@Implementation
	protected void setSoTimeout(int n) {
		timeoutMillis = n;
	}

	@Implementation
	protected void shutdownInput() throws IOException {
		checkConnected();
		inputShutdown = true;
		channel.shutdownInput();
		selector.wakeup();
	}

	@Implementation
	protected void close() throws IOException {
		closed = true;
		if (channel != null) {
			selector.close();
			channel.close();
		}
	}

	private void checkConnected() throws IOException {
		if (channel == null) throw new IOException("socket not connected");
	}
}
