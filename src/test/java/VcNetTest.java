/*
 * Runs VcNet in a separate JVM and plays the device side over loopback UDP, binding port 68 and
 * sending to port 67. A daemon thread copies the child's merged stdout and stderr into a shared
 * buffer, and tests poll that buffer with await before acting. send always waits for the listening
 * message, so datagrams are never sent before VcNet is ready. exit waits for the process and then
 * the reader, so output is complete before the final assertions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs VcNet as its main does, in a subprocess on loopback, with the test playing the device on port 68.
 */
public class VcNetTest {

	private Process process;
	/**
	 * StringBuffer is synchronized, so the reader thread can append while the test thread searches
	 * it.
	 */
	private final StringBuffer out = new StringBuffer();
	private DatagramSocket device;
	private Thread reader;

	@After
	public void tearDown() {
		if (process != null) process.destroyForcibly();
		if (device != null) device.close();
	}

	private void start(String... args) throws Exception {
		// Runs the same JDK as the tests against target/classes, so the main classes must be
		// compiled first.
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-Dvcnet.broadcast=127.0.0.1", "-cp", "target/classes", "VcNet" };
		String[] all = Arrays.copyOf(cmd, cmd.length + args.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		process = new ProcessBuilder(all).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		reader = new Thread(() -> {
			try {
				// Each byte becomes one char, so a multi-byte UTF-8 character shows up as several
				// chars.
				for (int c; (c = in.read()) != -1;) out.append((char) c);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void await(String text) throws Exception {
		// Polls every 100 ms for up to about 20 seconds, then fails with the whole output so far.
		for (int t = 0; t < 200 && out.indexOf(text) < 0; t++) Thread.sleep(100);
		assertTrue("expected \"" + text + "\" in:\n" + out, out.indexOf(text) >= 0);
	}

	private int exit() throws Exception {
		assertTrue("VcNet did not end:\n" + out, process.waitFor(25, TimeUnit.SECONDS));
		reader.join(5000); // the reader has taken all output once it sees the end of the stream
		return process.exitValue();
	}

	/** Binds the device's port once VcNet listens and sends one datagram in the layout Vcp reads. */
	private void send(boolean magic, int snr, String text) throws Exception {
		await("Listening on port 67");
		// Opened once per test and reused, so replies to a later send arrive on the same socket.
		if (device == null) device = new DatagramSocket(68);
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(95 + t.length);
		// Leaving bytes 0 to 3 zero makes a packet VcNet treats as unknown or as monitor data.
		if (magic) b.putInt(0, 0x72432167);
		b.putInt(29, snr).put(69, new byte[] { 0, 6, 31, 0, 3, (byte) 0xe8 });
		b.put(75, new byte[] { 10, 0, 0, 7, (byte) 255, (byte) 255, (byte) 255, 0, 10, 0, 0, 1 });
		b.putInt(87, 1).putInt(91, 1).put(95, t);
		device.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), 67));
	}

	@Test
	public void recoverIgnoresUnknownPacketThenRepliesToVcpPacket() throws Exception {
		start("-snr", "1000", "192.168.1.20", "255.255.0.0", "192.168.1.1");
		send(false, 1000, "noise");
		await("Unknown Packet received! - ignored -");
		send(true, 1000, "device text");
		assertEquals(0, exit());

		byte[] r = new byte[1500];
		DatagramPacket reply = new DatagramPacket(r, r.length);
		device.setSoTimeout(2000);
		do device.receive(reply); while (reply.getLength() == 0); // an empty datagram goes before each reply
		assertEquals(100, reply.getLength());
		ByteBuffer b = ByteBuffer.wrap(r);
		assertEquals(0x72432167, b.getInt(0));
		assertEquals(1000, b.getInt(29));
		// Bytes 69 to 94 of the reply: the unchanged MAC, then the IP, mask and gateway from the
		// arguments, then 0 at 87 and 1 at 91.
		assertArrayEquals(new byte[] { 0, 6, 31, 0, 3, (byte) 0xe8, (byte) 192, (byte) 168, 1, 20,
				(byte) 255, (byte) 255, 0, 0, (byte) 192, (byte) 168, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1 },
				Arrays.copyOfRange(r, 69, 95));

		String text = out.toString();
		assertTrue(text, text.contains("===Data as Text:===\n\ndevice text\n\n===End of Data==="));
		assertTrue(text, text.contains("Old Config:\nID=1 MAC=00061f0003e8 SNR=1000 IP=/10.0.0.7 MASK=/255.255.255.0 GATE=/10.0.0.1 DHCP=on  AUTOEXEC=on \n"));
		assertTrue(text, text.contains("New Config:\nID=2 MAC=00061f0003e8 SNR=1000 IP=/192.168.1.20 MASK=/255.255.0.0 GATE=/192.168.1.1 DHCP=off AUTOEXEC=off\n"));
	}

	@Test
	public void wildcardPrintsMonitorDataAndKeepsListening() throws Exception {
		start("-snr", "0");
		send(false, 50089, "monitor text"); // serial bytes C3 A9 decode to one character
		await("===Monitor Data as Text:===\n\nmonitor text");
		await("===Monitor End of Data===");
		send(true, 50089, "x");
		assertEquals(0, exit());

		String text = out.toString();
		assertTrue(text, text.contains("===Data as Text:===\n\nx\n\n===End of Data==="));
		assertTrue(text, text.contains("New Config:\nID=2 MAC=00061f000000 SNR=0 IP=/192.168.0.65 MASK=/255.255.255.0 GATE=/0.0.0.0 DHCP=off AUTOEXEC=off\n"));
	}

	@Test
	public void timeoutEndsWithoutPackets() throws Exception {
		start("-snr", "1000");
		// With no datagram sent, VcNet gives up on its own and still exits with 0.
		assertEquals(0, exit());
		assertTrue(out.toString(), out.indexOf("Timeout! No packets received!") >= 0);
		assertTrue(out.toString(), out.indexOf("End of Program!") >= 0);
	}

	@Test
	public void argumentErrors() throws Exception {
		String usage = "use vcnet -snr <SERIALNUMBER> [<DefaultIP>] [<DefaultMASK>] [<DefaultGATEWAY>]";
		start();
		assertEquals(0, exit());
		assertTrue(out.toString(), out.indexOf(usage) >= 0);

		// Clearing is safe because exit joined the previous reader, so it adds nothing to the next
		// run's output.
		out.setLength(0);
		start("-x", "1000");
		assertEquals(0, exit());
		assertTrue(out.toString(), out.indexOf(usage) >= 0);

		out.setLength(0);
		start("-snr", "1000", ":::x");
		// An unparsable DefaultIP ends with status 255 before VcNet starts listening.
		assertEquals(255, exit());
		assertTrue(out.toString(), out.indexOf("ERROR in DefaultIP") >= 0);
		assertTrue(out.toString(), out.indexOf("Listening") < 0);
	}
}
