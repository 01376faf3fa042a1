/*
 * A plain stand-in for the LED devices that the app drives; not a device, nor the devices' own code.
 * It plays three controllers on loopback addresses, each keeping its own state, and prints what it
 * takes:
 *  - an MH controller: TCP 5577, checksummed frames (0x81 status, 0x10 clock, 0x71 power, 0x31 levels);
 *  - an LLM controller of version 0.5: TCP 5577, frames {code, 2} or {code, 5, r, g, b};
 *  - an old LLM controller (version 0.3): HTTP port 80, GET /arduino/digital/..., plain or XOR-encoded;
 *  - discovery: while the app's scan listens on UDP 48899 or 10002, it sends each controller's reply there.
 * Run: java stubs/LedDevices.java [mhIp] [llmIp] [oldLlmIp] [mhDeviceType]
 * (defaults 127.0.0.2 127.0.0.3 127.0.0.4 0x25). Port 80 needs root.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class LedDevices {
	// The LLM command codes, as the README lists them (CommandType in the app).
	static final String[] LLM_COMMANDS = {"?", "GetOnlineStatus", "RefreshStatus", "LightOn", "LightOff", "Rainbow",
			"RainbowWithGlitter", "Confetti", "Sinelon", "Juggle", "BPM", "MusicOn", "EqualizerColorOn"};
	static final int LIGHT_ON = 3, LIGHT_OFF = 4, EQUALIZER_COLOR_ON = 12;
	static final int XOR_VALUE = 109;

	public static void main(String[] args) throws Exception {
		String mhIp = args.length > 0 ? args[0] : "127.0.0.2";
		String llmIp = args.length > 1 ? args[1] : "127.0.0.3";
		String oldIp = args.length > 2 ? args[2] : "127.0.0.4";
		int mhType = Integer.decode(args.length > 3 ? args[3] : "0x25");

		MhDevice mh = new MhDevice(mhType);
		LlmDevice llm = new LlmDevice("0.5");
		LlmDevice old = new LlmDevice("0.3");
		serveTcp(mhIp, mh::serve);
		serveTcp(llmIp, llm::serve);
		serveHttp(oldIp, old);
		watchScan(48899, new String[]{mhIp}, new byte[][]{(mhIp + ",ACCF23000001,HF-LPB100").getBytes(StandardCharsets.US_ASCII)});
		watchScan(10002, new String[]{llmIp, oldIp}, new byte[][]{
				"LLM   M0.5          A1B2C3".getBytes(StandardCharsets.US_ASCII),
				"LLM   L0.3".getBytes(StandardCharsets.US_ASCII)});
		System.out.printf("MH (type 0x%02X) at %s:5577, LLM 0.5 (Music Box) at %s:5577, LLM 0.3 (Flight Light) at http://%s/%n",
				mhType, mhIp, llmIp, oldIp);
	}

	interface Connection {
		void serve(DataInputStream in, OutputStream out) throws Exception;
	}

	static void serveTcp(String ip, Connection connection) throws Exception {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, 5577));
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (Socket s = socket) {
							connection.serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
						} catch (EOFException closed) {
						} catch (Exception e) {
							System.out.println(ip + ": " + e);
						}
					}).start();
				} catch (Exception e) {
					System.out.println(ip + ": " + e);
					return;
				}
			}
		}).start();
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x ", b));
		return sb.toString().trim();
	}

	/** The MH controller: its state is what the app last set. */
	static class MhDevice {
		final int type;
		boolean on = true;
		int red = 255, green = 255, blue = 255, warmWhite, coolWhite;

		MhDevice(int type) {
			this.type = type;
		}

		int frameLength(int command) {
			switch (command) {
				case 0x81: return 4;
				case 0x71: return 4;
				case 0x10: return 12;
				case 0x31: return type == 0x25 ? 9 : 8;
				default: return 0;
			}
		}

		void serve(DataInputStream in, OutputStream out) throws Exception {
			while (true) {
				int command = in.readUnsignedByte();
				int length = frameLength(command);
				if (length == 0) {
					System.out.printf("[MH] unknown frame start 0x%02x, dropped%n", command);
					continue;
				}
				byte[] frame = new byte[length];
				frame[0] = (byte) command;
				in.readFully(frame, 1, length - 1);
				int sum = 0;
				for (int i = 0; i < length - 1; i++)
					sum += frame[i];
				if ((byte) sum != frame[length - 1]) {
					System.out.println("[MH] bad checksum, ignored: " + hex(frame));
					continue;
				}
				synchronized (this) {
					apply(frame, out);
				}
			}
		}

		void apply(byte[] f, OutputStream out) throws Exception {
			switch (f[0] & 0xFF) {
				case 0x81:
					byte[] status = {(byte) 0x81, (byte) type, (byte) (on ? 0x23 : 0x24), 0x61, 0x01, 0x10,
							(byte) red, (byte) green, (byte) blue, (byte) warmWhite, 0x03, (byte) coolWhite, 0x00, 0};
					int sum = 0;
					for (int i = 0; i < 13; i++)
						sum += status[i];
					status[13] = (byte) sum;
					out.write(status);
					System.out.printf("[MH] status asked: %s, rgb %d %d %d, warm %d, cool %d%n", on ? "on" : "off", red, green, blue, warmWhite, coolWhite);
					break;
				case 0x10:
					System.out.printf("[MH] clock set: 20%02d-%02d-%02d %02d:%02d:%02d, day of week %d%n",
							f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
					break;
				case 0x71:
					on = f[1] == 0x23;
					System.out.println("[MH] power " + (on ? "on" : "off"));
					break;
				case 0x31:
					red = f[1] & 0xFF;
					green = f[2] & 0xFF;
					blue = f[3] & 0xFF;
					warmWhite = f[4] & 0xFF;
					if (f.length == 9)
						coolWhite = f[5] & 0xFF;
					System.out.printf("[MH] levels: rgb %d %d %d, warm %d, cool %d (%s)%n", red, green, blue, warmWhite, coolWhite, hex(f));
					break;
			}
		}
	}

	/** An LLM controller: mode and colour are what the app last set. */
	static class LlmDevice {
		final String version;
		int mode = LIGHT_ON, red = 255, green = 255, blue = 255;

		LlmDevice(String version) {
			this.version = version;
		}

		static String name(int code) {
			return code > 0 && code < LLM_COMMANDS.length ? LLM_COMMANDS[code] : "unknown " + code;
		}

		synchronized void apply(int code, int[] rgb, String how) {
			if (code == LIGHT_ON || code == EQUALIZER_COLOR_ON) {
				mode = code;
				red = rgb[0];
				green = rgb[1];
				blue = rgb[2];
				System.out.printf("[LLM %s] %s %s: %d %d %d%n", version, how, name(code), red, green, blue);
			} else {
				if (code > 2)
					mode = code;
				System.out.printf("[LLM %s] %s %s%n", version, how, name(code));
			}
		}

		void serve(DataInputStream in, OutputStream out) throws Exception {
			while (true) {
				int code = in.readUnsignedByte();
				int length = in.readUnsignedByte();
				int[] rgb = new int[3];
				if (length == 5)
					for (int i = 0; i < 3; i++)
						rgb[i] = in.readUnsignedByte();
				apply(code, rgb, "TCP");
				if (code == 1 || code == 2) {
					byte[] status = (version + "A1B2C3").getBytes(StandardCharsets.US_ASCII);
					status = Arrays.copyOf(status, 13);
					synchronized (this) {
						status[9] = (byte) mode;
						status[10] = (byte) red;
						status[11] = (byte) green;
						status[12] = (byte) blue;
					}
					out.write(status);
				} else {
					out.write(code);
				}
			}
		}
	}

	/** The old LLM controller: GET /arduino/digital/v1/v2/... or, with security, hex pairs XORed. */
	static void serveHttp(String ip, LlmDevice device) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 80), 0);
		server.createContext("/arduino/digital/", exchange -> {
			String command = exchange.getRequestURI().getPath().substring("/arduino/digital/".length());
			int[] values;
			String how;
			if (command.length() == 8 && command.matches("[0-9A-Fa-f]+")) {
				values = new int[4];
				for (int i = 0; i < 4; i++)
					values[i] = Integer.parseInt(command.substring(i * 2, i * 2 + 2), 16) ^ XOR_VALUE;
				how = "HTTP (XOR)";
			} else {
				values = Arrays.stream(command.split("/")).mapToInt(Integer::parseInt).toArray();
				how = "HTTP";
			}
			device.apply(values[0], values.length >= 4 ? Arrays.copyOfRange(values, 1, 4) : new int[3], how);
			byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** True while something else holds the UDP port (as /proc/net/udp shows, or a bind that fails). */
	static boolean portTaken(int port) {
		String local = String.format(":%04X ", port);
		try {
			return new String(Files.readAllBytes(Paths.get("/proc/net/udp")), StandardCharsets.US_ASCII).contains(local)
					|| new String(Files.readAllBytes(Paths.get("/proc/net/udp6")), StandardCharsets.US_ASCII).contains(local);
		} catch (Exception noProc) {
			try (DatagramSocket probe = new DatagramSocket(port)) {
				return false;
			} catch (Exception inUse) {
				return true;
			}
		}
	}

	/** Each time a scan starts listening on the port, each controller replies to it from its own address. */
	static void watchScan(int port, String[] from, byte[][] replies) {
		new Thread(() -> {
			boolean listening = false;
			while (true) {
				boolean taken = portTaken(port);
				if (taken && !listening) {
					for (int i = 0; i < from.length; i++) {
						try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from[i], 0))) {
							socket.send(new DatagramPacket(replies[i], replies[i].length, InetAddress.getByName("127.0.0.1"), port));
							System.out.printf("[scan %d] replied from %s%n", port, from[i]);
						} catch (Exception e) {
							System.out.println("[scan " + port + "] " + e);
						}
					}
				}
				listening = taken;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}
}
