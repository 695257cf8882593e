/*
 * Checks how the client's request parser reads the reply forms a server may send, and how results
 * streams and requests behave when the service is full or gone. ask stands up a one-shot server on
 * the request socket of prefix "replies", sends a version request through FreeMotionDTcpParser,
 * and returns the parser for inspection.
 */
package com.quadatra.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatra.FreeMotion;
import com.quadatra.stubs.FreeMotionService;
import com.quadatra.stubs.ShadowLocalSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How requests and results streams are answered, refused, or not answered at all. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

	/** Sends one request to a server that answers with reply, or with nothing when it is null. */
	private static FreeMotionDTcpParser ask(String reply) throws Exception {
		UnixDomainSocketAddress address = ShadowLocalSocket.addressOf("replies.request.srv");
		// A socket file left from an earlier ask would make bind fail.
		Files.deleteIfExists(address.getPath());
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(address);
			Thread answer = new Thread(() -> {
				try (SocketChannel c = server.accept()) {
					new BufferedReader(new InputStreamReader(Channels.newInputStream(c))).readLine();
					// The server reads the request line first; with a null reply it closes without
					// answering.
					if (reply != null) new PrintWriter(Channels.newOutputStream(c), true).println(reply);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			// The parser's request then goes to replies.request.srv, the socket bound above.
			FreeMotionDTcpParser.setSockPrefix("replies");
			FreeMotionDTcpParser request = new FreeMotionDTcpParser();
			request.setRequestTypeName("version");
			// Runs the request on this thread; join then waits for the server's side to finish.
			request.run();
			answer.join();
			return request;
		}
	}

	@Test
	public void replyFormsAreParsed() throws Exception {
		FreeMotionDTcpParser one = ask("success: 7");
		assertTrue(one.wasSuccessful());
		assertNull(one.get_responseTo());
		assertEquals("7", one.get_responseData());

		// Words after the second are dropped: 1.2 is kept, "dropped" is not.
		FreeMotionDTcpParser two = ask("success: version 1.2 dropped");
		assertEquals("version", two.get_responseTo());
		assertEquals("1.2", two.get_responseData());

		FreeMotionDTcpParser bare = ask("success:");
		assertTrue(bare.wasSuccessful());
		assertEquals("", bare.get_responseData());

		// The line sent is sensors: "a\"b"\n with a literal backslash-n; the outer quotes and the
		// escape are removed, leaving a"b.
		FreeMotionDTcpParser sensors = ask("sensors: \"a\\\"b\"\\n");
		assertTrue(sensors.wasSuccessful());
		assertEquals("sensors", sensors.get_responseTo());
		assertEquals("a\"b", sensors.get_responseData());

		// A bare JSON array is taken as a datastore reply.
		FreeMotionDTcpParser store = ask("[{\"DATA\":1}]");
		assertTrue(store.wasSuccessful());
		assertEquals("datastore", store.get_responseTo());
		assertEquals("[{\"DATA\":1}]", store.get_responseData());

		FreeMotionDTcpParser failure = ask("failure: busy");
		assertFalse(failure.wasSuccessful());
		assertEquals("failure: busy", failure.get_responseStr());

		FreeMotionDTcpParser none = ask(null);
		assertFalse(none.wasSuccessful());
		assertEquals("", none.get_responseData());
	}

	@Test
	public void aFullServiceRefusesAResultsStream() throws Exception {
		try (FreeMotionService full = new FreeMotionService("full", null, 0)) {
			FreeMotionDPacketParser results = new FreeMotionDPacketParser(null, "full");
			// With room for no streams the service answers a stream request with 0x80 and closes
			// it, so the stream id is -1 and the thread below ends instead of waiting for packets.
			assertEquals(-1, results.STREAMID);
			Thread thread = new Thread(results);
			thread.start();
			results.waitForStartup();
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void withNothingAnsweringTheVersionIsUnknownAndRequestsFail() throws Exception {
		FreeMotionService service = FreeMotionService.start("fm", null);
		assertTrue(FreeMotion.hasFreeMotion());
		FreeMotion.DisconnectResults();
		// With the service closed, requests get no answer: the version falls back to unknown and a
		// request returns -1.
		service.close();
		assertEquals("unknown", FreeMotion.GetLibFmVersion());
		assertEquals("-1", FreeMotion.RequestResourceStatus(status -> { }));
	}
}
