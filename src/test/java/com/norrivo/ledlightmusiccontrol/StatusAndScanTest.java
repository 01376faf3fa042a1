/*
 * Tests how the app probes saved controllers and scans for new ones, using real sockets. Devices
 * listeners on distinct 127.0.1.x addresses play the controllers, mhStatus and llmStatus build
 * their replies, and allProbed and byIp read the results from MyApplication's controller list.
 * Probing runs in the background, so tests poll with waitFor until no controller is still Unknown.
 * Scanning is fed by sending UDP datagrams to the ports that the scan is seen listening on. After
 * each test the main looper is idled past the scan's timer, so the next test can use those UDP
 * ports.
 */
package com.norrivo.ledlightmusiccontrol;

import static com.norrivo.ledlightmusiccontrol.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatusAndScanTest {

	@After
	public void closeScanSockets() {
		// The scan's own timer closes its sockets after 15 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
	}

	/**
	 * Builds a 14-byte MH status reply. Byte 1 is the device type and byte 2 is 0x23 for on or
	 * 0x24 for off; the other bytes are fixed. The last byte is the low 8 bits of the sum of the
	 * first 13. For type 0x25, on, the sum is 449, giving 449 mod 256 = 193 = 0xC1. Signed bytes
	 * give the same low byte.
	 */
	static byte[] mhStatus(int deviceType, boolean on) {
		byte[] status = {(byte) 0x81, (byte) deviceType, (byte) (on ? 0x23 : 0x24), 0x61, 0, 1, 10, 20, 30, 40, 0, 50, 0, 0};
		int sum = 0;
		for (int i = 0; i < 13; i++)
			sum += status[i];
		status[13] = (byte) sum;
		return status;
	}

	/**
	 * True when the last byte of frame[from, from + length) equals the low byte of the sum of the
	 * bytes before it. For example, a 4-byte frame 0x81 a b c passes when c == (byte) (0x81 + a +
	 * b).
	 */
	static boolean checksumOk(byte[] frame, int from, int length) {
		int sum = 0;
		for (int i = from; i < from + length - 1; i++)
			sum += frame[i];
		return (byte) sum == frame[from + length - 1];
	}

	/**
	 * Thirteen bytes: the ASCII version "0.5", six characters that the test below reads as the
	 * MAC, then four values whose last is read as blue.
	 */
	static byte[] llmStatus() {
		return new byte[]{'0', '.', '5', 'A', '1', 'B', '2', 'C', '3', 3, 1, 2, 3};
	}

	/**
	 * Also true for an empty list.
	 */
	private static boolean allProbed() {
		for (LLMController c : MyApplication.getControllerList())
			if (c.getCurrentOnlineStatus() == OnLineStatus.Unknown)
				return false;
		return true;
	}

	@Test
	public void refreshMarksAnsweringControllersOnlineAndSilentOnesOffline() throws Exception {
		// The assertions index these five by position, so the list keeps this saved order. The
		// last two addresses never get a listener.
		saveAndRestart(controller("MH", "127.0.1.1", ControllerType.MH_RGB, 0),
				controller("LLM", "127.0.1.2", ControllerType.FLIGHTLIGHT, 0.5f),
				controller("Old", "127.0.1.3", ControllerType.FLIGHTLIGHT, 0.3f),
				controller("MH gone", "127.0.1.4", ControllerType.MH_RGB, 0),
				controller("LLM gone", "127.0.1.5", ControllerType.MUSICBOX, 0.5f));
		MainActivity activity = start();
		// on opening the list: no device answers yet
		waitFor(StatusAndScanTest::allProbed);
		// The probe run when the list opens found nothing listening, so every controller is
		// offline at first.
		for (LLMController c : MyApplication.getControllerList())
			assertEquals(OnLineStatus.OffLine, c.getCurrentOnlineStatus());
		// The MH fake answers only chunks that start with 0x81, so the clock frame alone gets no
		// reply.
		try (Devices.Tcp mh = new Devices.Tcp("127.0.1.1", frame -> frame[0] == (byte) 0x81 ? mhStatus(0x25, true) : null);
			 Devices.Tcp llm = new Devices.Tcp("127.0.1.2", frame -> llmStatus());
			 Devices.Http old = new Devices.Http("127.0.1.3")) {
			pullToRefresh(activity.findViewById(R.id.swipe_refresh));
			// The wait also needs 16 bytes, the 4-byte status query plus the 12-byte clock frame,
			// since the clock frame can arrive after the status is already set.
			waitFor(() -> allProbed() && mh.received().length >= 16);
			assertEquals(OnLineStatus.OnLine, MyApplication.getControllerList().get(0).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OnLine, MyApplication.getControllerList().get(1).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OnLine, MyApplication.getControllerList().get(2).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OffLine, MyApplication.getControllerList().get(3).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OffLine, MyApplication.getControllerList().get(4).getCurrentOnlineStatus());

			// MH: the status frame with its checksum, then the clock frame with the month 1 to 12
			byte[] frames = mh.received();
			// The offsets count back from the end, so the latest query and clock pair is the one
			// checked.
			int status = frames.length - 16;
			assertEquals((byte) 0x81, frames[status]);
			assertTrue(checksumOk(frames, status, 4));
			assertEquals(0x10, frames[status + 4]);
			assertTrue(checksumOk(frames, status + 4, 12));
			// Calendar.MONTH counts from 0, hence the +1; in March it gives 2 + 1 = 3.
			assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, frames[status + 7]);
			// Taken from byte 1 of the reply that mhStatus(0x25, true) built.
			assertEquals(0x25, MyApplication.getControllerList().get(0).getMhDeviceType());
			// LLM from 0.4: GetOnlineStatus over TCP, the reply read into its status
			assertEquals(CommandType.GetOnlineStatus.getValue(), llm.received()[0]);
			assertEquals("A1B2C3", MyApplication.getControllerList().get(1).getMacAddress());
			assertEquals(3, MyApplication.getControllerList().get(1).getLLMControllerStatus().getBlue());
			// the probe's connection is closed once the reply is read
			waitFor(() -> llm.open() == 0);
			// old LLM: HTTP, GetOnlineStatus XOR-encoded (security on)
			String path = old.paths.get(old.paths.size() - 1);
			// The two characters after the path's 17-character prefix are read as hex and XORed
			// with 109. A code of 1, for example, would be sent as 6C, since 1 ^ 109 = 108.
			assertEquals(CommandType.GetOnlineStatus.getValue(), Integer.parseInt(path.substring(17, 19), 16) ^ 109);
		}
	}

	@Test
	public void probeGivesUpOnASilentDeviceAndReadsOnlyTheStatusFromAChattyOne() throws Exception {
		// The 14-byte status is padded with two zero bytes, so the app receives more than one
		// status frame. The expected type 0x33 shows that the status is still read from the first
		// 14.
		byte[] chattyReply = Arrays.copyOf(mhStatus(0x33, true), 16);
		// These listeners start before the app, so the first probe finds them. The silent ones
		// accept connections but never answer, so those probes must give up on a missing reply,
		// not on a refused connection.
		try (Devices.Tcp silentMh = new Devices.Tcp("127.0.1.8", frame -> null);
			 Devices.Tcp silentLlm = new Devices.Tcp("127.0.1.9", frame -> null);
			 Devices.Tcp chatty = new Devices.Tcp("127.0.1.10", frame -> frame[0] == (byte) 0x81 ? chattyReply : null)) {
			saveAndRestart(controller("MH silent", "127.0.1.8", ControllerType.MH_RGB, 0),
					controller("LLM silent", "127.0.1.9", ControllerType.FLIGHTLIGHT, 0.5f),
					controller("MH chatty", "127.0.1.10", ControllerType.MH_RGB, 0));
			start();
			waitFor(StatusAndScanTest::allProbed);
			assertEquals(OnLineStatus.OffLine, MyApplication.getControllerList().get(0).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OffLine, MyApplication.getControllerList().get(1).getCurrentOnlineStatus());
			assertEquals(OnLineStatus.OnLine, MyApplication.getControllerList().get(2).getCurrentOnlineStatus());
			assertEquals(0x33, MyApplication.getControllerList().get(2).getMhDeviceType());
		}
	}

	private static LLMController byIp(String ip) {
		for (LLMController c : MyApplication.getControllerList())
			if (c.getIpAddress().equals(ip))
				return c;
		return null;
	}

	/**
	 * Sends from the given loopback address on a free port, so the datagram comes from that
	 * device's IP. Its byte count is text.length(), which matches only for one-byte characters.
	 */
	private static void reply(String from, int port, String text) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"), port));
		}
	}

	/** Waits until the scan listens on the port (as /proc/net/udp shows, so as not to take it). */
	private static void waitForScan(int port) {
		// /proc/net/udp shows local ports as four uppercase hex digits after a colon: 48899
		// appears as ":BF03 " and 10002 as ":2712 ". The trailing space keeps the match to the
		// whole port. Without these files the read throws and the test fails.
		String local = String.format(":%04X ", port);
		waitFor(() -> {
			try {
				return new String(Files.readAllBytes(Paths.get("/proc/net/udp")), "US-ASCII").contains(local)
						|| new String(Files.readAllBytes(Paths.get("/proc/net/udp6")), "US-ASCII").contains(local);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void scanAddsEachControllerThatRepliesOnce() throws Exception {
		try (Devices.Tcp mh = new Devices.Tcp("127.0.1.6", frame -> frame[0] == (byte) 0x81 ? mhStatus(0x04, true) : null)) {
			MainActivity activity = start();
			shadowOf(activity).clickMenuItem(R.id.menu_scan_network);
			// Both ports must be listening first, or the replies sent below would arrive before
			// the scan listens.
			waitForScan(48899);
			waitForScan(10002);
			// An MH reply is "ip,MAC,model" on 48899. The LLM reply on 10002 is read as Music Box,
			// version 0.5, as the assertions at the end show.
			reply("127.0.1.6", 48899, "127.0.1.6,ACCF23A1B2C3,HF-LPB100");
			reply("127.0.1.7", 10002, "LLM   M0.5");
			waitFor(() -> MyApplication.getControllerList().size() == 2);
			// A second, identical MH reply must not add a duplicate controller.
			reply("127.0.1.6", 48899, "127.0.1.6,ACCF23A1B2C3,HF-LPB100");
			// neither an LLM nor an MH reply
			reply("127.0.1.8", 10002, "HELLO,WORLD");
			reply("127.0.1.8", 48899, "127.0.1.8,NOTAMAC,HF");
			// The added MH controller is then probed over TCP, and its device type comes from the
			// fake's 0x04 reply.
			waitFor(() -> byIp("127.0.1.6").getMhDeviceType() == 0x04);
			assertEquals(OnLineStatus.OnLine, byIp("127.0.1.6").getCurrentOnlineStatus());
			// Gives late handling of the repeated and malformed replies time to run before the
			// count is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(2, MyApplication.getControllerList().size());
			assertEquals(ControllerType.MH_RGB, byIp("127.0.1.6").getControllerType());
			LLMController found = byIp("127.0.1.7");
			assertEquals(ControllerType.MUSICBOX, found.getControllerType());
			assertEquals(0.5f, found.getVersion(), 0);
			// A controller found by scan is named by its IP.
			assertTrue(rows(activity).contains("127.0.1.7|127.0.1.7|Music Box"));
			waitFor(() -> SettingsHelper.ReadControllerList(activity).size() == 2);
		}
	}
}
