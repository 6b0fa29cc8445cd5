/*
 * Command-line recovery tool that listens on UDP port 67 and answers with a fixed 100-byte
 * configuration frame broadcast to port 68. The constructor parses the serial number and the
 * optional IP, mask and gateway, opens the socket, starts a 15-second timer, builds the frame,
 * then loops receiving datagrams. Each received datagram triggers an empty broadcast plus the
 * frame. The loop ends on the first packet whose first four bytes equal 0x72432167, or when
 * StopScanTask clears doreceive and closes the socket. The received and sent frames are decoded as
 * Vcp objects into packetList and printed as old and new config.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VcNet {

	/**
	 * Timer callback: clearing doreceive alone would not wake the blocked receive, so it also
	 * closes the socket, which makes receive throw and the loop re-test doreceive and exit.
	 */
	private static class StopScanTask extends TimerTask {
	
		final VcNet net;
		
		private StopScanTask(VcNet net) {
			this.net = net;
		}
	
		public void run() {
			net.doreceive = false; // stop the scanner loop
			net.socket.close();
            net.timer.cancel();
            System.out.println("Timeout! No packets received!");
		}
		
	}
  private DatagramSocket socket = null;
  private String msg = null;
  private DatagramPacket sendPacket = null;
  private Timer timer = null;

  /**
   * Filled only on a valid packet: index 0 holds the decoded received frame and index 1 the
   * decoded reply, read by the summary printout at the end of the constructor.
   */
  private List packetList=new ArrayList();
  
  /**
   * Loop flag, cleared by StopScanTask on the timer thread or after the first valid packet.
   */
  boolean doreceive=true;

  /**
   * Serial number from -snr; 0 selects wildcard mode in the loop, where non-VCP packets are dumped
   * as text instead of ignored.
   */
  private int snr;
  /**
   * Optional overrides for the IP, mask and gateway written into the reply; null keeps the
   * built-in defaults.
   */
  private InetAddress dip=null;
  private InetAddress dmask=null;
  private InetAddress dgate=null;
  
  /**
   * Does all the work. It takes 2 to 5 arguments, with args[0] equal to -snr in any letter case
   * and args[1] a decimal serial; a non-numeric serial throws NumberFormatException. Wrong usage
   * prints help and exits with status 0, and an unresolvable address exits with -1.
   */
  public VcNet(String[] args) 
{
		if (args.length <2 || args.length>5)
		{
	        System.out.println("use vcnet -snr <SERIALNUMBER> [<DefaultIP>] [<DefaultMASK>] [<DefaultGATEWAY>]\n");
	        System.exit(0);
		}
		else if (! args[0].toLowerCase().equals("-snr"))
		{
	        System.out.println("use vcnet -snr <SERIALNUMBER> [<DefaultIP>] [<DefaultMASK>] [<DefaultGATEWAY>]\n");
	        System.exit(0);
			
		}
		else
		{
				snr=Integer.parseInt(args[1]);
				if (args.length>=3) 
					try {
						dip=InetAddress.getByName(args[2]);
						System.out.println("DefaultIP = "+dip.toString()+"\n");
					} catch (UnknownHostException e2) {
						System.out.println("ERROR in DefaultIP\n");
						System.exit(-1);
					}
				if (args.length>=4) 
					try {
						dmask=InetAddress.getByName(args[3]);
						System.out.println("DefaultMASK = "+dmask.toString()+"\n");
					} catch (UnknownHostException e2) {
						System.out.println("ERROR in DefaultMASK\n");
						System.exit(-1);
					}
				if (args.length>=5) 
					try {
						dgate=InetAddress.getByName(args[4]);
						System.out.println("DefaultGATEWAY = "+dgate.toString()+"\n");
					} catch (UnknownHostException e2) {
						System.out.println("ERROR in DefaultGATEWAY\n");
						System.exit(-1);
					}
				System.out.println("Recovering Serial Number = "+snr+"\n");
		}
		
	    try {
	      // Port 67 usually needs elevated rights; without it the program ends with -1.
	      socket = new DatagramSocket(67);
	    } catch (SocketException e) {
	      e.printStackTrace();
	      System.exit(-1);
	    }
	
	    msg="Listening on port 67 for incoming packets!\n";
	    System.out.println(msg);
	
	    InetAddress destAddr = null;
	    try {
	      // The target can be changed with the vcnet.broadcast system property; if it cannot be
	      // resolved the error is printed and destAddr stays null.
	      destAddr = InetAddress.getByName(System.getProperty("vcnet.broadcast", "255.255.255.255"));
	    } catch (UnknownHostException e1) {
	      e1.printStackTrace();
	      }
	
	    sendPacket = new DatagramPacket(msg.getBytes(), msg.length(), destAddr, 68);
	
	    // Zero-length datagram; the "1" buffer only gives it a backing array.
	    DatagramPacket emptyPacket = new DatagramPacket("1".getBytes(), 0, destAddr, 68);
	    // buf is only used for its length (1500) and as the reply packet's initial array, which
	    // setData replaces.
	    byte[] buf = new byte[1500];
	    int i=1;
	    


	    // scanner service: stop listening after 15 sec
	    timer = new Timer();
	    timer.schedule(new StopScanTask(this), 15000);

	    
	    // Frame layout by offset: 0-3 magic word, 29-32 serial, 69-74 MAC, 75-78 IP, 79-82 mask,
	    // 83-86 gateway, 87-90 and 91-94 two flag words read by Vcp; every other byte keeps Java's
	    // zero default.
	    byte[] answer=new byte[100];
	    answer[0]=(byte)0x72; // 'r'
	    answer[1]=(byte)0x43; // 'C'
	    answer[2]=(byte)0x21; // '!'
	    answer[3]=(byte)0x67; // 'g'
	    answer[4]=(byte)0;
	    answer[5]=0;
	    answer[6]=0;
	    answer[7]=0;
	    answer[8]=0;
	    answer[9]=0;
	    answer[10]=0;
	    answer[11]=0;
	    answer[12]=0;
	    answer[13]=0;
	    answer[14]=0;
	    answer[15]=0;
	    answer[16]=0;
	    answer[17]=0;
	    answer[18]=0;
	    answer[19]=0;
	    answer[20]=0;
	    answer[21]=0;
	    answer[22]=0;
	    answer[23]=0;
	    answer[24]=0;
	    answer[25]=0;
	    answer[26]=0;
	    answer[27]=0;
	    answer[28]=0;
	    // Big-endian split; for snr = 1000000 (0x000F4240) bytes 29-32 become 00 0F 42 40.
	    answer[29]=(byte)((snr & 0xff000000)>>24); // Serial Number
	    answer[30]=(byte)((snr & 0x00ff0000)>>16);
	    answer[31]=(byte)((snr & 0x0000ff00)>>8); 
	    answer[32]=(byte)(snr & 0x000000ff); 
	    answer[33]=0;
	    answer[34]=0;
	    answer[35]=0;
	    answer[36]=0;
	    answer[37]=0;
	    answer[38]=0;
	    answer[39]=0;
	    answer[40]=0;
	    answer[41]=0;
	    answer[42]=0;
	    answer[43]=0;
	    answer[44]=0;
	    answer[45]=0;
	    answer[46]=0;
	    answer[47]=0;
	    answer[48]=0;
	    answer[49]=0;
	    answer[50]=0;
	    answer[51]=0;
	    answer[52]=0;
	    answer[53]=0;
	    answer[54]=0;
	    answer[55]=0;
	    answer[56]=0;
	    answer[57]=0;
	    answer[58]=0;
	    answer[59]=0;
	    answer[60]=0;
	    answer[61]=0;
	    answer[62]=0;
	    answer[63]=0;
	    answer[64]=0;
	    answer[65]=0;
	    answer[66]=0;
	    answer[67]=0;
	    answer[68]=0;
	    // MAC is 00:06:1F followed by the low three serial bytes, so snr 1000000 gives
	    // 00:06:1f:0f:42:40.
	    answer[69]=0; // MAC
	    answer[70]=6;
	    answer[71]=31;
	    answer[72]=(byte)((snr & 0x00ff0000)>>16);
	    answer[73]=(byte)((snr & 0x0000ff00)>>8);
	    answer[74]=(byte)(snr & 0x000000ff);
	    
	    if (dip==null)  
	    {
		    answer[75]=(byte)192; // Default IP   = 192.168.0.65
		    answer[76]=(byte)168;
		    answer[77]=(byte)0;
		    answer[78]=(byte)65;
	    }
	    else {
	    	// Copies the address bytes in network order.
	    	byte nip[]=dip.getAddress();
		    answer[75]=nip[0]; 
		    answer[76]=nip[1];
		    answer[77]=nip[2];
		    answer[78]=nip[3];
		    }

	    if (dmask==null)  
	    {
		    answer[79]=(byte)255; // Netmask   = 255.255.255.0
		    answer[80]=(byte)255;
		    answer[81]=(byte)255;
		    answer[82]=(byte)0;
	    }
	    else {
	    	byte nip[]=dmask.getAddress();
		    answer[79]=nip[0]; 
		    answer[80]=nip[1];
		    answer[81]=nip[2];
		    answer[82]=nip[3];
		    }

	    if (dgate==null)  
	    {
		    answer[83]=(byte)0;   // Gateway  = 0.0.0.0
		    answer[84]=(byte)0;
		    answer[85]=(byte)0;
		    answer[86]=(byte)0;
	    }
	    else {
	    	byte nip[]=dgate.getAddress();
		    answer[83]=nip[0]; 
		    answer[84]=nip[1];
		    answer[85]=nip[2];
		    answer[86]=nip[3];
		    }

	    // Bytes 87-90 are 0 and 91-94 end in 1. Vcp shows the first word as DHCP off and, because
	    // the reply is decoded with received=0, the second as AUTOEXEC off.
	    answer[87]=(byte)0;
	    answer[88]=(byte)0;
	    answer[89]=(byte)0;
	    answer[90]=(byte)0;
	    answer[91]=(byte)0;
	    answer[92]=(byte)0;
	    answer[93]=(byte)0;
	    answer[94]=(byte)1;

	    
	    // Each pass waits for one datagram; a receive error, including the one caused by the timer
	    // closing the socket, just loops back to the doreceive check.
	    while (doreceive) {
	
	      // setData resets the offset to 0 and the length to 100, so the length i given here does
	      // not affect what is sent.
	      DatagramPacket replyPacket = new DatagramPacket(buf, i, destAddr, 68);
	      replyPacket.setData(answer);
	      // Fresh 1500-byte buffer per packet; receive truncates larger datagrams to it.
	      DatagramPacket packet = new DatagramPacket(new byte[1500], buf.length);
	
	      try {
	        socket.receive(packet);
	      }
	      catch (IOException e2) {
	        continue;
	      }
	
	      // The reply goes out before the magic check, so every received datagram triggers the
	      // empty packet and the frame, in either mode.
	      try {
	        socket.send(emptyPacket);
	        socket.send(replyPacket);
	      }
	      catch (IOException e3) {
	        e3.printStackTrace();
	      }
	
		        
			// Decoded before validation and kept only when the magic word matches; received=1
			// makes Vcp invert the autoexec bit.
			Vcp rx = new Vcp(i, packet, 1);

			// With a nonzero serial, anything not starting with 0x72432167 is skipped and scanning
			// goes on.
			if (this.snr!=0 && rx.getInt(packet.getData(), 0)!=0x72432167)
	        {
		        System.out.println("Unknown Packet received! - ignored -\n");
	        	continue;
	        }


			// Wildcard mode (snr 0): non-VCP packets are shown as text and scanning goes on.
			if (this.snr==0 && rx.getInt(packet.getData(), 0)!=0x72432167)
	        {
		        System.out.println("Broadcast Packet received! - wildcard mode -\n");
			    // Only the received bytes from 95 on; a shorter packet gives empty text.
			    String received = new String( packet.getData(), 95, Math.max(packet.getLength()-95, 0));
		        System.out.println("===Monitor Data as Text:===\n\n"+received+"\n\n===Monitor End of Data===\n\n");	
		        
		        
	        	continue;
	        }

			System.out.println("Valid VCP Packet received! - working -\n");


	        // The received frame gets ID i and the reply i+1; after the second increment i is two
	        // higher than before.
	        packetList.add(rx);
	        i++;
	        packetList.add(new Vcp(i, replyPacket, 0));
	        
	        InetAddress fromIP = packet.getAddress();
	        System.out.println("Packet "+i+" from: "+fromIP+"\n");
	
	        String received = new String( packet.getData(), 95, Math.max(packet.getLength()-95, 0));
	        System.out.println("===Data as Text:===\n\n"+received+"\n\n===End of Data===\n\n");
		        

	        i++;
	        
	        // Only the first valid packet is handled; the loop ends after it.
	        this.doreceive=false;
	        
	    } // end of packet loop
	
	    // Entries are added here in pairs, so a non-empty list holds both get(0) and get(1).
	    if (packetList.size()>0){
	        System.out.println("Old Config:\n"+packetList.get(0));
	        System.out.println("New Config:\n"+packetList.get(1));
	        }

	    // Cancels the timer when the loop ended before 15 seconds; otherwise its non-daemon thread
	    // would keep the JVM running.
	    timer.cancel();
	    socket.close();
	    System.out.println("\nEnd of Program!\n");

}


  public static void main(String[] args) throws IOException {

    System.out.println("VCnet Recovering Tool Version 1.4 - Copyright Acme Imaging 2012 \n");
    new VcNet(args);

  } // end of main


/**
 * Returns the live list, not a copy.
 */
public List getPacketList() {
	return packetList;
}


public void setPacketList(List packetList) {
	this.packetList = packetList;
}


} // End
