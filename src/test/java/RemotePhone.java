import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

/**
 * Test helper: the other phone of a Bluetooth test, the game in MicroEmulator in a JVM of its own
 * on the same emulated Bluetooth stack. It reads one command a line and answers each with one
 * line starting with "> ": key CODE, select ID, game COLUMNS ROWS STYLE RULE TYPES (as Phone.newGame),
 * begin (OK on the waiting list until the board shows), quit, draw, get QUERY, wait QUERY VALUE.
 */
public final class RemotePhone implements AutoCloseable {

	private final Process process;
	private final PrintWriter commands;
	private final BufferedReader answers;

	/** Starts the other phone on the emulator server at the given port and waits for its main menu. */
	public RemotePhone(int port) throws Exception {
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--patch-module", "java.base=" + new File("target/classes").getAbsolutePath(), "-Djava.awt.headless=true",
			"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
			"-cp", System.getProperty("java.class.path"), "RemotePhone")
			.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/remote-phone.log"))).start();
		commands = new PrintWriter(new OutputStreamWriter(process.getOutputStream()), true);
		answers = new BufferedReader(new InputStreamReader(process.getInputStream()));
		send("get screen");
	}

	public String send(String command) throws Exception {
		commands.println(command);
		for (String line; (line = answers.readLine()) != null;) {
			if (line.startsWith("> ")) {
				if (line.startsWith("> error")) {
					throw new AssertionError("other phone: " + command + ": " + line);
				}
				return line.substring(2);
			}
		}
		throw new AssertionError("the other phone ended");
	}

	public String get(String query) throws Exception {
		return send("get " + query);
	}

	/** Ends the other phone's JVM (SIGTERM, so that its Bluetooth stack leaves the emulator server). */
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	private static String query(String[] w) throws Exception {
		final DotsAndBoxesCanvas canvas = Phone.canvas();
		switch (w[1]) {
			case "screen":
				return String.valueOf(DotsAndBoxesCanvas.screen);
			case "dialog":
				return String.valueOf(DotsAndBoxesCanvas.dialogOpen);
			case "right":
				return String.valueOf(DotsAndBoxesCanvas.rightMessage);
			case "address":
				return LocalDevice.getLocalDevice().getBluetoothAddress();
			case "inquiring":
				return String.valueOf(canvas.bluetooth.isInquiring());
			case "device": {
				final Vector devices = canvas.bluetooth.getDevices();
				for (int i = 0; i < devices.size(); i++) {
					if (((RemoteDevice) devices.elementAt(i)).getBluetoothAddress().equals(w[2])) {
						return String.valueOf(i);
					}
				}
				return "-1";
			}
			case "turn": {
				final GameBoard game = canvas.game;
				return String.valueOf(game != null && !DotsAndBoxesCanvas.dialogOpen && game.state == 1 && game.board.mode == 0
					&& game.getCurrentPlayer().type == 4);
			}
			case "state":
				return String.valueOf(canvas.game == null ? -1 : canvas.game.state);
			case "marks":
				return Phone.marks(canvas.game.board);
			case "grid":
				return String.valueOf(DotsAndBoxesCanvas.showGrid);
			default:
				throw new IllegalArgumentException(w[1]);
		}
	}

	public static void main(String[] args) throws Exception {
		Phone.startToMenu();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			final String[] w = line.split(" ");
			String answer = "ok";
			try {
				if (w[0].equals("key")) {
					Phone.key(Integer.parseInt(w[1]));
				} else if (w[0].equals("select")) {
					Phone.select(Integer.parseInt(w[1]));
				} else if (w[0].equals("game")) {
					final int[] n = new int[w.length - 1];
					for (int i = 0; i < n.length; i++) {
						n[i] = Integer.parseInt(w[i + 1]);
					}
					final int[] types = new int[n.length - 4];
					System.arraycopy(n, 4, types, 0, types.length);
					Phone.newGame(n[0], n[1], n[2], n[3], types);
				} else if (w[0].equals("begin")) {
					while (DotsAndBoxesCanvas.screen != 2000) {
						Phone.key(DotsAndBoxesCanvas.dialogOpen ? Phone.FIRE : Phone.LEFT_SOFT);
					}
				} else if (w[0].equals("quit")) {
					Phone.quitGame();
				} else if (w[0].equals("draw")) {
					Phone.drawAnySide(Phone.canvas().game.board);
				} else if (w[0].equals("get")) {
					answer = query(w);
				} else if (w[0].equals("wait")) {
					final String value = w[w.length - 1];
					Phone.waitFor(line, () -> {
						try {
							return query(w).equals(value);
						} catch (Exception e) {
							return false;
						}
					});
				}
			} catch (Throwable e) {
				answer = "error " + e;
			}
			System.out.println("> " + answer);
		}
		System.exit(0);
	}
}
