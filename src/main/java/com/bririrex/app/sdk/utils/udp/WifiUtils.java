/*
 * Finds and connects to a device over Wi-Fi. sendUDPBroadcast starts a UDP transport on the subnet
 * broadcast address, resends a discovery message every 4 seconds up to 8 times, and polls received
 * packets every 100 ms for a reply that carries an address. connectWifiDevice blocks until that
 * search sets searchFinished, then copies any address found into the device. The static fields
 * hold the state of the current search, and each new search overwrites them. The other methods
 * classify SSIDs by prefix, swap a device's own and third-party connection fields, and bind the
 * process to a Wi-Fi network.
 */
package com.bririrex.app.sdk.utils.udp;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WIFI相关操作
 *
 */

public class WifiUtils {

	/**
	 * isIovSsid matches these with startsWith, so the match is case-sensitive.
	 */
	public static final String[] ssidPrefixes = new String[] { "IOV_", "Cloudrive-", "Cloudrive_" };

	private static Timer receiveTimer;

	private static UdpTransportLayer udpTransport;

	/**
	 * Counts the broadcasts sent by the current search; the reply handler sets it to 8 so the send
	 * timer treats the search as done.
	 */
	public static int udpSendCount;

	private static Timer ipScanTimer;

	/**
	 * Set to true when a search ends, either by a reply or after the last send. connectWifiDevice
	 * polls it and resets it to false.
	 */
	public static boolean searchFinished = false;

	public static String remoteIp;

	public static WifiInfo getWifiInfo() {
		WifiManager wifiManager = ((WifiManager) SdkCore.getInstance().context
				.getSystemService("wifi"));
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo;
	}

	/**
	 * The lowest byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1.
	 */
	public static String intToIp(int i) {

		return (i & 0xFF ) + "." +
				((i >> 8 ) & 0xFF) + "." +
				((i >> 16 ) & 0xFF) + "." +
				(i >> 24 & 0xFF) ;
	}

	public static String getBroadcastIp() {
		String ip = intToIp(getWifiInfo().getIpAddress());

		ip = ip.substring(0, ip.lastIndexOf(".") + 1) + "255";
		return ip;
	}

	public static void startUDPTransport() {
		Logger.debug("IOVWifiUtils", "startUDPTransport-start");
		try {
			// Each call creates a new transport that replaces the previous one in udpTransport.
			udpTransport = new UdpTransportLayer();
			ServerAddress serverAddress = new ServerAddress();
			serverAddress.host = getBroadcastIp();
			Logger.debug("IOVWifiUtils", "getBroadcastIpAddress:" + serverAddress.host);
			serverAddress.port = TransportConstants.PORT;
			udpTransport.init(serverAddress);
			udpTransport.start();
		} catch (Exception e) {
			Logger.error("IOVWifiUtils", e);
		}
	}

	public static void stopUDPTransport() {
		if (udpTransport == null || !udpTransport.isRunning()) {
			return;
		}
		udpTransport.stop();
	}

	public static void sendUDPBroadcast(Device device) {

		Logger.debug("IOVWifiUtils", "sendUDPBroadcast-start");
		udpSendCount = 0;
		startUDPTransport();
		final Device packetDevice = new Device();
		final DelayedPacket packet = new DelayedPacket(packetDevice);
		packet.content = TransportConstants.DISCOVER_MESSAGE;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Name resolution runs on this new thread, and a failure here is only logged
					// before the timers are scheduled.
					packet.address = InetAddress.getByName(getBroadcastIp());
				} catch (UnknownHostException e) {
					Logger.error("IOVWifiUtils", e);
				}
				packet.port = TransportConstants.PORT;

				receiveTimer = new Timer();
				receiveTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Logger.debug("IOVWifiUtils", "udpReceiveTimer-sendUDPCount:" + udpSendCount);
						// Sends on ticks 0 through 7, from 0 s to 28 s. On the ninth tick, at 32
						// s, it stops the transport and both timers and marks the search finished
						// with no address.
						if (udpSendCount++ < 8) {
							udpTransport.send(packet, false);
						} else {
							stopUDPTransport();
							cancel();
							receiveTimer.cancel();
							if (ipScanTimer != null) {
								ipScanTimer.cancel();
							}
							searchFinished = true;
						}
					}
				}, 0, 4000);

				ipScanTimer = new Timer();
				ipScanTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (udpTransport.getReceiveQueue() != null
								&& udpTransport.getReceiveQueue().size() > 0) {
							for (UdpPacket o : udpTransport.getReceiveQueue()) {
								if (o.toString().contains(TransportConstants.DISCOVER_MESSAGE + ":")) {
									String ipAddress = o.toString();
									Logger.debug("IOVWifiUtils", "收到IP地址" + ipAddress);
									// Sending and both timers stop before the address is
									// published. searchFinished is set last, so a waiting
									// connectWifiDevice finds remoteIp already filled.
									udpSendCount = 8;
									stopUDPTransport();
									cancel();
									ipScanTimer.cancel();
									receiveTimer.cancel();

									// ipAddress截取IP地址TransportConstants.DISCOVER_MESSAGE+":xxx.xxx.xxx.xxx"
									remoteIp = ipAddress.substring(ipAddress
											.lastIndexOf(":") + 1, ipAddress.length());
									searchFinished = true;
									break;
								}
							}
						}
					}
				}, 0, 100);
			}
		}).start();
	}

	/**
	 * 通过UDP广播获取设备IP
	 * 
	 */
	public static void connectWifiDevice(Device device) {
		// Only devices passing isIovConnected are searched; any other device keeps its host
		// unchanged.
		if (isIovConnected(device)) { // 检查WIFI
			remoteIp = null;
			sendUDPBroadcast(device);
			// Blocks the calling thread in 300 ms steps for up to about 32 seconds, until a reply
			// arrives or the eighth send has passed.
			while (!searchFinished) {
				TimeUtils.sleep(300);
			}
			// Reset so that the next connectWifiDevice call waits for its own search.
			searchFinished = false;
			if (remoteIp != null) {
				device.host = remoteIp;
			}
		}
	}

	/** 把本进程的网络请求绑定到设备所在的 wifi 网络（设备热点无外网时系统会改走移动网络） */
	public static void bindNetwork(Device device) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) SdkCore.getInstance().context
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (cm == null) return;
		// Binds to the first network that reports a Wi-Fi transport and stops there. With no Wi-Fi
		// network, the current binding is left as it was.
		for (android.net.Network n : cm.getAllNetworks()) {
			android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
			if (c != null && c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
				cm.bindProcessToNetwork(n);
				return;
			}
		}
	}

	/** 经中继接入、记有配对热点的设备需要先做权限查询 */
	public static boolean needAuthQuery(Device device) {
		return !StringUtils.isEmpty(device.pairBssid);
	}

	public static boolean isIovConnected(Device device) {
		// With GlobalConfig.noPrefix set, every device counts as connected regardless of its SSID.
		return isIovSsid(device.ssid) || GlobalConfig.noPrefix;
	}

	/**
	 * A device is third-party when deviceLocale, the field swapSsidWithThird exchanges with ssid,
	 * carries a known prefix.
	 */
	public static boolean isThirdDevice(Device device) {
		// 第三方的未设置前缀判断
		return isIovSsid(device.deviceLocale);
	}

	public static boolean isIovSsid(String ssid) {
		// An empty SSID is rejected. Otherwise a prefix match decides, and without one
		// GlobalConfig.noPrefix decides.
		if (StringUtils.isEmpty(ssid)) {
			return false;
		} else {
			for (String prefix : ssidPrefixes) {
				if (ssid.startsWith(prefix))
						return true;
			}
			return GlobalConfig.noPrefix;
		}
	}

	/**
	 * 交换设备与第三方连接参数
	 */
	public static void swapSsidWithThird(Device device) {
		// Exchanges ssid with deviceLocale, tokenD with tokenA, bssid with tokenB and host with
		// tokenC. Calling it twice restores the device, except where the fixed default address
		// replaced an empty tokenC.
		final String origina_SSID = device.ssid;
		final String origina_Pwd = device.tokenD;
		final String origina_Token = device.bssid;
		final String origina_IP = device.host;
		
		device.ssid = device.deviceLocale;
		device.tokenD = device.tokenA;
		device.bssid = device.tokenB;
		if(StringUtils.isEmpty(device.tokenC) && !GlobalConfig.noPrefix){//IP为空且不是无连接前缀的时候使用默认IP
			device.host = "193.168.0.1";
		}else{
			device.host = device.tokenC;
		}

		device.deviceLocale = origina_SSID;
		device.tokenA = origina_Pwd;
		device.tokenB = origina_Token;
		device.tokenC = origina_IP;
		Logger.debug("IOVWifiUtils", device.toString() + "  thirdDeviceSsid:" + device.deviceLocale + "  thirdDevicePwd:" + device.tokenB + " thirdDevicePwd:" + device.tokenB);
	}

	/**
	 * 判断是否是设备或者第三方
	 */
	public static boolean isIovOrThird(Device device) {
		boolean wifiConnected = isIovConnected(device)
				|| isThirdDevice(device);
		return wifiConnected;
	}

	/**
	 * 把设备或者第三方的SSID,密码,IP等重新切回来
	 */
	public static void swapIfSaved(Device device) {
		// A device on its own SSID is switched to the third-party fields when that SSID is absent
		// from the scan results. A third-party device is switched back when its deviceLocale SSID
		// is present.
		if (isIovConnected(device)) {
			boolean saved = false;
			for (ScanResultItem result : SdkCore.getInstance().phoneMgr.networkManager.controller
					.scanNetworks()) {
				if (result.ssid.equals(device.ssid)) {
					saved = true;
				}
			}
			if (!saved) {
				swapSsidWithThird(device);
			}
		} else if (isThirdDevice(device)) {
			boolean saved = false;
			for (ScanResultItem result : SdkCore.getInstance().phoneMgr.networkManager.controller
					.scanNetworks()) {
				if (result.ssid.equals(device.deviceLocale)) {// 第三方设备SSID
					saved = true;
				}
			}
			if (saved) {
				swapSsidWithThird(device);
			}
		}
	}

	/**
	 * 全角转半角的转换方法
	 * 
	 * @return 半角字符串
	 * 
	 */
	public static String toHalfWidth(String QJstr) {
		// Maps the ideographic space to a plain space and each character from U+FF01 to U+FF5E to
		// ASCII by subtracting 65248 (0xFEE0), so U+FF21 becomes 'A'.
		char[] c = QJstr.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				c[i] = (char) (c[i] - 65248);

			}
		}
		return new String(c);
	}
}
