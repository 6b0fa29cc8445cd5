// Stand-in for a VCP device in recovery mode, for trying VcNet on loopback; not the real device.
// It sends one datagram in the layout Vcp reads to 127.0.0.1:67 and prints the reply VcNet sends
// to port 68. Run: java stubs/VcCamera.java [-monitor] <SERIALNUMBER> [<TEXT>]
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class VcCamera {

	public static void main(String[] args) throws Exception {
		boolean monitor = args.length > 0 && args[0].equals("-monitor");
		int a = monitor ? 1 : 0;
		if (args.length <= a) {
			System.out.println("use java stubs/VcCamera.java [-monitor] <SERIALNUMBER> [<TEXT>]");
			return;
		}
		int snr = Integer.parseInt(args[a]);
		byte[] text = (args.length > a + 1 ? args[a + 1] : "").getBytes(StandardCharsets.UTF_8);

		// Its current settings: the loopback address it sends from, that interface's netmask, no gateway.
		InetAddress ip = InetAddress.getLoopbackAddress();
		int prefix = NetworkInterface.getByInetAddress(ip).getInterfaceAddresses().stream()
				.filter(x -> x.getAddress().equals(ip)).findFirst().get().getNetworkPrefixLength();
		ByteBuffer out = ByteBuffer.allocate(95 + text.length);
		if (!monitor) out.putInt(0, 0x72432167);
		out.putInt(29, snr);
		out.put(69, (byte) 0x00).put(70, (byte) 0x06).put(71, (byte) 0x1f);
		out.put(72, (byte) (snr >> 16)).put(73, (byte) (snr >> 8)).put(74, (byte) snr);
		out.put(75, ip.getAddress());
		out.putInt(79, prefix == 0 ? 0 : -1 << (32 - prefix));
		out.putInt(83, 0);
		out.putInt(87, 0); // DHCP off
		out.putInt(91, 1); // autoexec word
		out.put(95, text);

		try (DatagramSocket socket = new DatagramSocket(68)) {
			socket.send(new DatagramPacket(out.array(), out.capacity(), ip, 67));
			System.out.println("Sent " + (monitor ? "monitor" : "VCP") + " packet for serial number " + snr);
			socket.setSoTimeout(5000);
			byte[] buf = new byte[1500];
			while (true) {
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					System.out.println("No reply received");
					return;
				}
				ByteBuffer in = ByteBuffer.wrap(buf, 0, reply.getLength());
				if (reply.getLength() < 87 || in.getInt(0) != 0x72432167) continue; // empty or foreign datagram
				System.out.println("Reply: SNR=" + in.getInt(29)
						+ " IP=" + address(buf, 75) + " MASK=" + address(buf, 79) + " GATE=" + address(buf, 83));
				return;
			}
		}
	}

	private static String address(byte[] b, int pos) throws Exception {
		byte[] r = new byte[4];
		System.arraycopy(b, pos, r, 0, 4);
		return InetAddress.getByAddress(r).getHostAddress();
	}
}
