package it.sirius;

import board.Board;
import board.CiaGateway;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * What the tests share: the device stand-ins of stubs/ on this machine, the dialogs the programs
 * open (their messages are kept and they are answered), and waiting on the workers.
 */
public final class Bench {
	/** The board stand-in's serial port: its socat links a pty here. */
	public static final String PORT = System.getProperty("bench.port", "/dev/ttyS50");
	public static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	/** Every message a dialog showed, in order. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/** The file every file chooser picks; null cancels it. */
	public static volatile File file;
	/** The answer to confirm dialogs. */
	public static volatile int confirm = JOptionPane.YES_OPTION;

	static {
		Thread watcher = new Thread(Bench::answerDialogs, "dialogs");
		watcher.setDaemon(true);
		watcher.start();
	}

	private Bench() {
	}

	public static Properties settings() throws Exception {
		return Board.defaults();
	}

	/** A board on PORT. */
	public static Board serialBoard(Properties settings) throws Exception {
		Board board = new Board(settings);
		board.serveSerial(PORT);
		await("socat links " + PORT, () -> new File(PORT).exists(), 5000);
		return board;
	}

	/** A board answering datagrams on 127.0.0.1:port. */
	public static Board udpBoard(Properties settings, int port) throws Exception {
		Board board = new Board(settings);
		board.serveUdp(new DatagramSocket(port, LOCAL));
		return board;
	}

	/**
	 * A CiA gateway on 127.0.0.1:5101, answering discovery on 5199 (ETH_DISCOVERY); the address box
	 * offers 5100 (ETH_SOCKET) before any discovery.
	 */
	public static CiaGateway gateway() throws Exception {
		CiaGateway gateway = new CiaGateway(new Board(settings()).parameters());
		gateway.serve(new ServerSocket(5101, 50, LOCAL));
		gateway.answerDiscovery(new DatagramSocket(5199, LOCAL), 5101);
		return gateway;
	}

	public static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what + "; dialogs: " + messages);
			Thread.sleep(50);
		}
	}

	public static boolean shown(String message) {
		synchronized (messages) {
			return messages.stream().anyMatch(m -> m.contains(message));
		}
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Clicks as the user does, without waiting for what the click starts. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Presses a function key in the window, as its key bindings take it. */
	public static void key(JRootPane root, String key) {
		Action action = root.getActionMap().get(root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key)));
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, key)));
	}

	/** The menu item with this text, anywhere in the bar. */
	public static JMenuItem menuItem(JMenuBar bar, String text) {
		JMenuItem item = find(bar, text);
		if (item == null)
			throw new AssertionError("no menu item " + text);
		return item;
	}

	private static JMenuItem find(MenuElement element, String text) {
		for (MenuElement e : element.getSubElements()) {
			if (e instanceof JMenuItem && ((JMenuItem) e).getText().equals(text))
				return (JMenuItem) e;
			JMenuItem found = find(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A console run of the device loader; returns its exit status, its output in out. */
	public static int console(StringBuilder out, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "it.sirius.DeviceLoader"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		out.append(new String(p.getInputStream().readAllBytes()));
		if (!p.waitFor(120, TimeUnit.SECONDS))
			throw new AssertionError("console run did not end: " + out);
		return p.exitValue();
	}

	private static void answerDialogs() {
		while (true) {
			try {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						SwingUtilities.invokeLater(() -> answer((JDialog) w));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void answer(JDialog dialog) {
		if (!dialog.isShowing())
			return;
		JOptionPane pane = component(dialog, JOptionPane.class);
		JFileChooser chooser = component(dialog, JFileChooser.class);
		if (pane != null) {
			messages.add(String.valueOf(pane.getMessage()));
			pane.setValue(pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : confirm);
		} else if (chooser != null) {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		}
		dialog.dispose();
	}

	private static <T> T component(Container c, Class<T> type) {
		return type.cast(component(c, type::isInstance));
	}

	/** The first component in c that matches. */
	public static Component component(Container c, Predicate<Component> match) {
		for (Component child : c.getComponents()) {
			if (match.test(child))
				return child;
			if (child instanceof Container) {
				Component found = component((Container) child, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
