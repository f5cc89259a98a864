/*
 * Carries a text payload for one Device, with the address and port read from it at construction.
 * The Delayed methods report zero delay and equal ordering.
 */
package com.bririrex.app.sdk.utils.udp;

import com.bririrex.app.sdk.bz.device.Device;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedPacket implements Delayed {

	public InetAddress address;
	public int port;

	protected int priority = 0;
	
	public String content;
	
	public Device source;
	
	public DelayedPacket(Device d){	
		this.source = d;
		// Read once here, so later changes to the device's address are not seen by this packet.
		this.address = d.getLocalAddress();
		this.port = d.udpPort;
	}
	
	public byte[] getBytes(){
		if(content != null){
			// Encodes with the platform default charset; null content gives an empty array.
			return content.getBytes();
		}else{
			return new byte[0];
		}
	}
	
	public int compareDelay(Delayed other) {
		return 0;
	}

	@Override
	public int compareTo(Delayed x) {
		return compareDelay(x);
	}

	@Override
	public long getDelay(TimeUnit arg0) {
		// Zero delay makes a DelayQueue release the packet as soon as it is added.
		return 0;
	}
}
