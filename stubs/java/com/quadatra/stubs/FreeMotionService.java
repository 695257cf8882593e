/*
 * Stand-in for the FreeMotion service and its engine, a device's sensor-fusion engine that cannot
 * run here. It serves the client's protocol on the socket files "<prefix>.request.srv" and
 * "<prefix>.results.srv" (named as ShadowLocalSocket names them), hands out stream and result ids,
 * plays a feed of samples on its own clock to the results streams subscribed to their type, and
 * writes data captures. A feed is a text file, one sample a line: the time in seconds, the result
 * TYPE, then the payload's other values in the order the matching SetResult reads them.
 */
package com.quadatra.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FreeMotionService implements Closeable {

	public static final String VERSION = "standin-1.0";

	/**
	 * Payload after the leading double timestamp, per result TYPE, as each *Result.SetResult reads
	 * it: f float, d double, s short, i int.
	 */
	private static final Map<String, String> LAYOUTS = new HashMap<>();
	static {
		layout("ffffff", "ATTITUDE", "GYROCOMPASS", "ECOMPASS", "AGCOMPASS");
		layout("fff", "PRESSURE_ALTITUDE", "RAW_ACCELEROMETER", "RAW_MAGNETOMETER",
				"CALIBRATED_ACCELEROMETER", "CALIBRATED_MAGNETOMETER", "RAW_GYROSCOPE", "VIRTUAL_GYRO");
		layout("f".repeat(15) + "s", "ACCCAL", "MAGCAL", "GYROCAL");
		layout("f".repeat(10), "CONTEXT_CARRY", "CONTEXT_POSTURE", "CONTEXT_DEVICE_MOTION");
		layout("f".repeat(22), "CONTEXT_TRANSPORT");
		layout("ddffsssss", "STEP_DATA", "EMBEDDED_STEP_DATA_SENSITIVE");
		layout("iif", "RESOURCE_STATUS");
		layout("fi", "GESTURE_EVENT", "SIGNIFICANT_MOTION", "EMBEDDED_SIGNIFICANT_MOTION");
		layout("ff", "RAW_LIGHT", "RAW_PROXIMITY");
		layout("ii", "LOGGING_STATS");
	}

	private static void layout(String kinds, String... types) {
		for (String type : types) LAYOUTS.put(type, kinds);
	}

	private static class Sample {
		final double time;
		final String type;
		final double[] values;

		Sample(double time, String type, double[] values) {
			this.time = time;
			this.type = type;
			this.values = values;
		}
	}

	private static class Subscription {
		final String type;
		final int stream;

		Subscription(String type, int stream) {
			this.type = type;
			this.stream = stream;
		}
	}

	/** The data capture being written, one at a time. */
	private static class Capture {
		final String path;
		boolean paused;
		int logged;
		int missed;

		Capture(String path) {
			this.path = path;
		}
	}

	private final String prefix;
	private final List<Sample> feed;
	private final ServerSocketChannel requestServer;
	private final ServerSocketChannel resultsServer;
	private final SocketChannel[] streams;
	private final short[] sequences;
	private final Map<Integer, Subscription> subscriptions = new LinkedHashMap<>();
	private final List<String> systemEvents = new ArrayList<>();
	private int nextResultId = 0;
	private long clockStart = System.nanoTime();
	private int resets = 0;
	private Capture capture;
	private volatile boolean running = true;

	/** Starts serving prefix on the samples of feed (null for none), with room for maxStreams results streams. */
	public FreeMotionService(String prefix, Path feed, int maxStreams) throws IOException {
		this.prefix = prefix;
		this.feed = feed == null ? new ArrayList<>() : readFeed(feed);
		streams = new SocketChannel[maxStreams];
		sequences = new short[maxStreams];
		requestServer = bind(prefix + ".request.srv");
		resultsServer = bind(prefix + ".results.srv");
		daemon("request", this::serveRequests);
		daemon("results", this::serveResults);
		daemon("engine", this::play);
	}

	public static FreeMotionService start(String prefix, Path feed) throws IOException {
		return new FreeMotionService(prefix, feed, 128);
	}

	/**
	 * What the embedded library's Initialize(path, prefix) calls: serves prefix on the feed that the
	 * system property "fmstub.feed" names, if any.
	 */
	public static boolean startEmbedded(String path, String prefix) {
		try {
			String feed = System.getProperty("fmstub.feed");
			start(prefix, feed == null ? null : Path.of(feed));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized List<String> getSystemEvents() {
		return new ArrayList<>(systemEvents);
	}

	private static List<Sample> readFeed(Path path) throws IOException {
		List<Sample> samples = new ArrayList<>();
		for (String line : Files.readAllLines(path)) {
			String[] t = line.trim().split("\\s+");
			if (t.length < 2 || t[0].startsWith("#")) continue;
			double[] values = new double[t.length - 2];
			for (int i = 0; i < values.length; i++) values[i] = Double.parseDouble(t[i + 2]);
			samples.add(new Sample(Double.parseDouble(t[0]), t[1], values));
		}
		samples.sort(Comparator.comparingDouble(s -> s.time));
		return samples;
	}

	private static ServerSocketChannel bind(String name) throws IOException {
		UnixDomainSocketAddress address = ShadowLocalSocket.addressOf(name);
		Files.deleteIfExists(address.getPath());
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(address);
		return server;
	}

	private void daemon(String name, Runnable task) {
		Thread t = new Thread(task, prefix + "-" + name);
		t.setDaemon(true);
		t.start();
	}

	private double engineTime() {
		return (System.nanoTime() - clockStart) / 1e9;
	}

	// ---- request socket: one request a connection ----

	private void serveRequests() {
		while (running) {
			try (SocketChannel c = requestServer.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(c), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(Channels.newOutputStream(c), true);
				String line = in.readLine();
				if (line != null) out.println(handle(line));
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	synchronized String handle(String line) {
		if (!line.startsWith("request: ")) return "failure: not a request";
		String[] t = line.substring("request: ".length()).split(" ", 3);
		try {
			switch (t[0]) {
			case "version":
				return "success: " + VERSION;
			case "result": {
				if (!LAYOUTS.containsKey(t[1])) return "failure: unknown result " + t[1];
				return "success: " + subscribe(t[1], Integer.parseInt(t[2]));
			}
			case "unsubscribe": {
				int id = Integer.parseInt(t[1]);
				Subscription s = subscriptions.get(id);
				if (s == null || s.stream != Integer.parseInt(t[2])) return "failure: no such result " + id;
				subscriptions.remove(id);
				return "success: " + s.type;
			}
			case "reset":
				clockStart = System.nanoTime();
				resets++;
				Arrays.fill(sequences, (short) 0);
				notifyAll();
				return "success: reset";
			case "systemevent":
				systemEvents.add(t[1]);
				return "success: recorded";
			case "logging-start": {
				openCapture(t[1]);
				// Without a results stream no statistics are sent, and the id names no subscription.
				int id = nextResultId;
				if (t.length > 2 && Integer.parseInt(t[2]) >= 0) id = subscribe("LOGGING_STATS", Integer.parseInt(t[2]));
				return "success: " + id;
			}
			case "logging-resume":
				if (capture == null || !capture.path.equals(t[1])) openCapture(t[1]);
				capture.paused = false;
				return "success: " + (long) (engineTime() * 1000);
			case "logging-pause":
				if (capture != null) capture.paused = true;
				return "success: paused";
			case "logging-stop":
				if (capture != null) append(capture.path, "\n]}}\n");
				capture = null;
				return "success: stopped";
			case "logging-log-json":
				if (capture == null) return "failure: not logging";
				return logRecord(t[1].equals("1"), t[2]);
			default:
				return "failure: unknown command " + t[0];
			}
		} catch (IOException | RuntimeException e) {
			return "failure: " + e;
		}
	}

	private int subscribe(String type, int stream) {
		if (stream < 0 || stream >= streams.length || streams[stream] == null)
			throw new IllegalArgumentException("no results stream " + stream);
		int id = nextResultId;
		nextResultId = (nextResultId + 1) % 32768;
		subscriptions.put(id, new Subscription(type, stream));
		return id;
	}

	// ---- data capture ----

	/** The client has written the capture's header, an open JSON object; the records follow it. */
	private void openCapture(String path) throws IOException {
		capture = new Capture(path);
		append(path, "\"records\":[\n");
	}

	private String logRecord(boolean withTime, String json) throws IOException {
		double time = engineTime();
		if (capture.paused) {
			capture.missed++;
		} else {
			append(capture.path, (capture.logged == 0 ? "" : ",\n") + "{" + json + (withTime ? ",\"nt1\":" + time : "") + "}");
			capture.logged++;
		}
		send(new Sample(time, "LOGGING_STATS", new double[] {capture.logged, capture.missed}));
		return "success: logged";
	}

	private static void append(String path, String text) throws IOException {
		try (Writer w = new FileWriter(path, true)) {
			w.write(text);
		}
	}

	// ---- results socket: one stream a connection ----

	private void serveResults() {
		while (running) {
			try {
				SocketChannel c = resultsServer.accept();
				int id = openStream(c);
				c.write(ByteBuffer.wrap(new byte[] {(byte) (id < 0 ? 0x80 : id)}));
				if (id < 0) c.close();
				else daemon("stream" + id, () -> awaitClose(id, c));
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	private synchronized int openStream(SocketChannel c) {
		for (int id = 0; id < streams.length; id++) {
			if (streams[id] == null) {
				streams[id] = c;
				sequences[id] = 0;
				return id;
			}
		}
		return -1;
	}

	/** The client closes its stream by writing one byte, or by going away. */
	private void awaitClose(int id, SocketChannel c) {
		try {
			c.read(ByteBuffer.allocate(1));
		} catch (IOException e) {
			// gone
		}
		closeStream(id, c);
	}

	private synchronized void closeStream(int id, SocketChannel c) {
		if (streams[id] != c) return;
		streams[id] = null;
		subscriptions.values().removeIf(s -> s.stream == id);
		try {
			c.close();
		} catch (IOException e) {
			// closed already
		}
	}

	// ---- the engine: plays the feed on its clock ----

	private synchronized void play() {
		int next = 0;
		int playing = -1;
		while (running) {
			if (playing != resets) {
				playing = resets;
				next = 0;
			}
			double now = engineTime();
			while (next < feed.size() && feed.get(next).time <= now) send(feed.get(next++));
			long wait = next < feed.size() ? (long) ((feed.get(next).time - now) * 1000) + 1 : 0;
			try {
				wait(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Sends a sample to every stream subscribed to its type, under each subscription's result id. */
	private synchronized void send(Sample sample) {
		String kinds = LAYOUTS.get(sample.type);
		if (kinds == null) return;
		int n = Math.min(kinds.length(), sample.values.length);
		ByteBuffer payload = ByteBuffer.allocate(8 + 8 * n).order(ByteOrder.LITTLE_ENDIAN);
		payload.putDouble(sample.time);
		for (int i = 0; i < n; i++) {
			double v = sample.values[i];
			switch (kinds.charAt(i)) {
			case 'd': payload.putDouble(v); break;
			case 'f': payload.putFloat((float) v); break;
			case 'i': payload.putInt((int) v); break;
			default: payload.putShort((short) v); break;
			}
		}
		payload.flip();
		for (Map.Entry<Integer, Subscription> e : new ArrayList<>(subscriptions.entrySet())) {
			Subscription s = e.getValue();
			if (!s.type.equals(sample.type) || streams[s.stream] == null) continue;
			ByteBuffer packet = ByteBuffer.allocate(8 + payload.remaining()).order(ByteOrder.LITTLE_ENDIAN);
			packet.putShort(e.getKey().shortValue()).putShort(sequences[s.stream]++)
					.putShort((short) payload.remaining()).putShort((short) 0).put(payload.duplicate()).flip();
			try {
				while (packet.hasRemaining()) streams[s.stream].write(packet);
			} catch (IOException ex) {
				closeStream(s.stream, streams[s.stream]);
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		running = false;
		notifyAll();
		requestServer.close();
		resultsServer.close();
		for (int id = 0; id < streams.length; id++) {
			if (streams[id] != null) closeStream(id, streams[id]);
		}
		Files.deleteIfExists(ShadowLocalSocket.addressOf(prefix + ".request.srv").getPath());
		Files.deleteIfExists(ShadowLocalSocket.addressOf(prefix + ".results.srv").getPath());
	}
}
