/*
 * Decodes a VCP configuration frame from a datagram into serial number, MAC, IP, mask, gateway and
 * two flag words, and prints them on one line. Fields are read big-endian at fixed offsets through
 * getInt, which uses b2i to treat bytes as unsigned, and through getByAr for the four-byte
 * addresses.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Vcp {
	private int id;
	private DatagramPacket datagram;
	private String model;
	private Integer snr;
	private String mac;
	private InetAddress ip;
	private InetAddress mask;
	private InetAddress gate;
	private Integer dhcp;
	private Integer autoexec;
	/**
	 * received=1 marks a frame from the device and 0 a frame built locally. The bytes are copied
	 * into a 1500-byte buffer, so reads past the datagram's length see zeros.
	 */
	public Vcp(int i, DatagramPacket packet, int received) {
		this.datagram=packet;
		this.id = i;
		byte[] buf=new byte[1500];
		int magic=0x72432167; // VCP function code
		for (int k=0; k<packet.getLength(); k++) buf[k]=packet.getData()[k];

		// SNR
		this.snr = new Integer(getInt(buf,29));
		
		// Zero-padded hex of bytes 69..72 and 73..74, so all twelve MAC digits show.
		this.mac=String.format("%08x%04x", getInt(buf, 69), (getInt(buf, 73) & 0xffff0000) >>> 16);
		
		// aktuelle IP-Adresse
		this.ip=getByAr(buf, 75);
		
		// Netzmaske
		this.mask=getByAr(buf, 79);

		// Gateway
		this.gate=getByAr(buf, 83);

		// DHCP
		this.dhcp = new Integer(getInt(buf,87));

		// automatische Ausfuehrung
		if (received==1)
			this.autoexec = new Integer((~getInt(buf,91))&0x0001);
		else
			this.autoexec = new Integer(getInt(buf,91));

		
	}
	
	/**
	 * Leaves id 0 and every field except ip and mask null.
	 */
	public Vcp() {
		try {
			this.ip=InetAddress.getByName("192.168.0.65");
			this.mask=InetAddress.getByName("255.255.255.0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
		String a;
		String d;
		// An autoexec of 0 prints on; a dhcp of 0 prints off.
		if (autoexec.intValue()==0) a="on "; else a="off";
		if (dhcp.intValue()==0) d="off"; else d="on ";
		return "ID="+this.id+" MAC="+this.mac+" SNR="+this.snr+" IP="+this.ip+" MASK="+this.mask+" GATE="+this.gate+" DHCP="+d+" AUTOEXEC="+a;
	}
	
	/**
	 * Multiplying by powers of 256 overflows when the top byte is 128 or more, but int wrap-around
	 * yields the same bits as a signed big-endian read; bytes 72 43 21 67 give 0x72432167.
	 */
	public int getInt(byte[] a, int pos) {
		int r=0;
		r+=b2i(a[pos+0])*256*256*256;
		r+=b2i(a[pos+1])*256*256;
		r+=b2i(a[pos+2])*256;
		r+=b2i(a[pos+3]);
		return r;
	}
	
	/**
	 * A four-byte array is always a legal IPv4 length for getByAddress, so these calls do not
	 * reach the null return.
	 */
	public InetAddress getByAr(byte[] a, int pos) {
		byte[] r=new byte[4];
		for (int p=0; p<4; p++) r[p]=a[p+pos];
		try {
			return InetAddress.getByAddress(r);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps -128..-1 to 128..255; for example, (byte)0xC0 = -64 becomes 192.
	 */
	public int b2i(byte b) {
		int r=b;
		if (b<0) r=b+256;
		return r;
	}
}
