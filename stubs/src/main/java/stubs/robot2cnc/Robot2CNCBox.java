/*
 * Stand-in for the Robot2CNC box, a device that is not to be had here. It listens on
 * 127.0.0.1:9002 and answers one command a connection, each ending in ';', from its own state:
 * the settings it is started with, a simulated CNC and the mill panel's plainly wired I/O.
 */
package stubs.robot2cnc;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Robot2CNCBox implements Closeable {
	private static final List<String> OUTPUTS = Arrays.asList("VISE_1_OPEN", "VISE_1_CLOSE",
			"VISE_2_OPEN", "VISE_2_CLOSE", "VERSABLAST", "DOOR_OPEN", "DOOR_CLOSE");
	private static final long RUN_MILLIS = 2000;

	/** edition, version, and each configuration value as FILE.KEY (settings.json.cnc, ...). */
	private final Properties settings;
	private final Map<String, String> inputs = new LinkedHashMap<>();
	private final ServerSocket server;
	private final Thread listener;
	private String cncState = "IDLE";
	private long completeAt;

	public Robot2CNCBox(Properties settings) throws IOException {
		this.settings = settings;
		for (String input : new String[] {"VISE_1_SENSOR", "VISE_2_SENSOR", "DOOR_OPEN_SENSOR", "DOOR_CLOSE_SENSOR"}) {
			inputs.put(input, "OFF");
		}
		server = new ServerSocket(9002, 50, InetAddress.getByName("127.0.0.1"));
		listener = new Thread(this::serve);
		listener.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> talk(socket)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void talk(Socket socket) {
		try (Socket s = socket) {
			StringBuilder command = new StringBuilder();
			InputStream in = s.getInputStream();
			for (int c = in.read(); c != -1 && c != ';'; c = in.read()) {
				command.append((char) c);
			}
			s.getOutputStream().write((answer(command.toString()) + ";").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the client went away
		}
	}

	public synchronized String answer(String command) {
		String[] f = command.split(",");
		switch (f[0]) {
		case "VERSION":
			return command + "," + settings.getProperty("version");
		case "GET_EDITION":
			return command + "," + settings.getProperty("edition");
		case "GET_CONF":
			String value = f.length == 3 ? settings.getProperty(f[1] + "." + f[2]) : null;
			return value == null ? "ERROR,unknown key" : command + "," + value;
		case "SET_CONF":
			if (f.length != 5 || !settings.containsKey(f[1] + "." + f[2])) {
				return "ERROR,unknown key";
			}
			settings.setProperty(f[1] + "." + f[2], f[4]);
			return command;
		case "PING":
			return command + "," + (f.length == 3 && reachable(f[1], f[2]) ? "Reachable" : "Unreachable");
		case "CNC_STATUS":
			if (cncState.equals("RUNNING") && System.currentTimeMillis() >= completeAt) {
				cncState = "COMPLETE";
			}
			return command + "," + cncState;
		case "RUN_PROGRAM":
			cncState = "RUNNING";
			completeAt = System.currentTimeMillis() + RUN_MILLIS;
			return command;
		case "RESET_CNC":
			cncState = "IDLE";
			return command;
		case "SET_DO":
			if (f.length != 3 || !OUTPUTS.contains(f[1]) || !f[2].matches("ON|OFF")) {
				return "ERROR,unknown output or value";
			}
			if (f[2].equals("ON") && f[1].startsWith("VISE")) {
				inputs.put(f[1].substring(0, 6) + "_SENSOR", f[1].endsWith("CLOSE") ? "ON" : "OFF");
			} else if (f[2].equals("ON") && f[1].startsWith("DOOR")) {
				boolean open = f[1].equals("DOOR_OPEN");
				inputs.put("DOOR_OPEN_SENSOR", open ? "ON" : "OFF");
				inputs.put("DOOR_CLOSE_SENSOR", open ? "OFF" : "ON");
			}
			return command;
		case "GET_DI":
			return f.length == 2 && inputs.containsKey(f[1]) ? command + "," + inputs.get(f[1]) : "ERROR,unknown input";
		case "LIST_DIGITAL_OUTPUTS":
			return command + "," + String.join(",", OUTPUTS);
		case "LIST_DIGITAL_INPUTS":
			return command + "," + String.join(",", inputs.keySet());
		case "RESTART":
		case "TOGGLE_REMOTE_SUPPORT":
			return command;
		default:
			return "ERROR,unknown command";
		}
	}

	private static boolean reachable(String host, String port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 500);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			// The port is free only once the listening thread has left accept.
			listener.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		new Robot2CNCBox(settings);
		System.out.println("Robot2CNC stand-in listening on 127.0.0.1:9002");
	}
}
