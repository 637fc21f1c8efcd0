/*
 * Drives the Swing launcher from a test thread. find polls every showing window on the event
 * thread until a component of a given type, and optionally with given text, appears; click, answer
 * and choose then act on what it returns. Every wait goes through waitFor, which polls every 50 ms
 * and fails after TIMEOUT_MS. Fixtures come from here too: a game.jar compiled once and cached,
 * bundle zips and installed game folders. Flows that end in System.exit are run through main in a
 * child JVM.
 */
package com.fenlanix.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/**
 * Plays the user from a test thread: finds what is showing, presses it, answers dialogs.
 */
public class Ui
{
	/**
	 * One minute bounds each single wait; child allows twice that for a whole child JVM run.
	 */
	static final long TIMEOUT_MS = 60000;
	
	/**
	 * Filled at most once by gameJar, under the class lock.
	 */
	private static byte[] gameJar;
	
	/**
	 * Unlike Supplier, ok may throw, so a check can call onEdt or file reads directly.
	 */
	interface Check
	{
		boolean ok() throws Exception;
	}
	
	static void waitFor(String what, Check check) throws Exception
	{
		// The deadline is fixed once, and the check runs before any sleep, so a condition that
		// already holds returns at once.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
	
	static <T> T onEdt(Callable<T> task) throws Exception
	{
		FutureTask<T> future = new FutureTask<T>(task);
		// invokeAndWait blocks until the task has run on the event thread; get then returns its
		// result or throws ExecutionException wrapping its exception. Calling this from the event
		// thread itself throws an Error.
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}
	
	/**
	 * Waits for a showing component of the type, with the given text unless that is null.
	 */
	static <T extends Component> T find(final Class<T> type, final String text) throws Exception
	{
		// A one-element array lets the lambda hand the component out, since captured locals must
		// be effectively final.
		final Object[] found = new Object[1];
		waitFor(type.getSimpleName() + " " + text, () -> (found[0] = onEdt(() -> {
			for (Window w : Window.getWindows())
			{
				// Disposed or hidden windows stay in Window.getWindows, so they are skipped here.
				Component c = w.isShowing() ? search(w, type, text) : null;
				if (c != null)
					return c;
			}
			return null;
		})) != null);
		return type.cast(found[0]);
	}
	
	private static Component search(Container parent, Class<?> type, String text)
	{
		for (Component c : parent.getComponents())
		{
			// Only buttons and labels supply text; any other component has null text and so
			// matches only a null text argument.
			String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
					: c instanceof JLabel ? ((JLabel) c).getText() : null;
			// Depth-first: each child is tested before its own children, and the first match in
			// component order wins.
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(t)))
				return c;
			Component inner = c instanceof Container ? search((Container) c, type, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
	
	/**
	 * Presses an enabled button later on the event thread, as it may open a modal dialog.
	 */
	static void click(String text) throws Exception
	{
		final AbstractButton button = find(AbstractButton.class, text);
		// A disabled button's doClick fires no action, so a click made too early would be lost.
		waitFor(text + " enabled", () -> button.isEnabled());
		// click returns before the action runs, so callers confirm its effect with a later find,
		// answer or waitFor.
		SwingUtilities.invokeLater(() -> button.doClick());
	}
	
	/**
	 * Answers the showing option pane and returns its message.
	 */
	static String answer(final int option) throws Exception
	{
		final JOptionPane pane = find(JOptionPane.class, null);
		return onEdt(() -> {
			// Setting the value of a pane shown in a dialog closes that dialog, and the value
			// becomes the option the code waiting on it reads. OK_OPTION and YES_OPTION are both
			// 0, NO_OPTION is 1.
			pane.setValue(option);
			return String.valueOf(pane.getMessage());
		});
	}
	
	/**
	 * Clicks the directory in the showing chooser, then approves or cancels.
	 */
	static void choose(final File dir, final boolean approve) throws Exception
	{
		final JFileChooser chooser = find(JFileChooser.class, null);
		onEdt(() -> {
			// Approving makes the chooser return APPROVE_OPTION with this file; cancelling returns
			// CANCEL_OPTION, and the selected file is then ignored.
			chooser.setSelectedFile(dir);
			if (approve)
				chooser.approveSelection();
			else
				chooser.cancelSelection();
			return null;
		});
	}
	
	static Frame frame() throws Exception
	{
		final Frame[] found = new Frame[1];
		// found[0] is only ever set, never cleared. When several showing frames match the title
		// prefix, the last one in getFrames order is kept.
		waitFor("the launcher window", () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().startsWith("Hubolauncher"))
					found[0] = f;
			return found[0] != null;
		});
		return found[0];
	}
	
	static Object clipboard() throws Exception
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Returns null when the clipboard holds no text.
		return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) ? clipboard.getData(DataFlavor.stringFlavor) : null;
	}
	
	static HUpdater open(File dir) throws Exception
	{
		final FenlanixSystem sys = new FenlanixSystem();
		sys.prefs.put("directory", dir.getPath());
		// HUpdater is built on the event thread, as Swing requires, with its own FenlanixSystem
		// pointing at dir.
		return onEdt(() -> new HUpdater(sys));
	}
	
	static void closeAll(final HUpdater updater) throws Exception
	{
		onEdt(() -> {
			if (updater != null)
				updater.dispose(false);
			// Also disposes dialogs and windows left open by a failed test, so the next test
			// starts with nothing showing.
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}
	
	static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port. The socket is closed on return, so afterwards
		// nothing listens there until someone binds it.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
	
	/**
	 * A game.jar whose Main-Class sets the property game.ran; compiled once, here.
	 */
	static synchronized byte[] gameJar() throws Exception
	{
		if (gameJar == null)
		{
			File src = Files.createTempDirectory("game").toFile();
			Files.write(new File(src, "Game.java").toPath(),
				"public class Game { public static void main(String[] a) { System.setProperty(\"game.ran\", \"yes\"); } }".getBytes());
			// Writes Game.class next to Game.java in the same temporary folder, where the jar step
			// reads it.
			ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), new File(src, "Game.java").getPath());
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Main-Class lets java -jar, or a launcher reading the manifest, start Game. Game has
			// no package, so its entry sits at the jar root.
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Game");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (JarOutputStream jar = new JarOutputStream(bytes, manifest))
			{
				jar.putNextEntry(new ZipEntry("Game.class"));
				jar.write(Files.readAllBytes(new File(src, "Game.class").toPath()));
			}
			gameJar = bytes.toByteArray();
		}
		return gameJar;
	}
	
	/**
	 * A bundle zip with game.jar and, given data, a file data.bin.
	 */
	static byte[] bundle(byte[] data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// game.jar always comes first. A null data gives a bundle holding game.jar only.
			zip.putNextEntry(new ZipEntry("game.jar"));
			zip.write(gameJar());
			if (data != null)
			{
				zip.putNextEntry(new ZipEntry("data.bin"));
				zip.write(data);
			}
		}
		return bytes.toByteArray();
	}
	
	static void installGame(File dir, String version) throws Exception
	{
		// Same layout that Patcher produces: a "hubol" folder with game.jar and the version as
		// text, for example "1.0".
		File game = new File(dir, "hubol");
		game.mkdirs();
		Files.write(new File(game, "game.jar").toPath(), gameJar());
		Files.write(new File(game, "version.txt").toPath(), version.getBytes());
	}
	
	/**
	 * Runs main below in a JVM of its own, for the paths that end in System.exit; returns its
	 * output once it has exited with 0.
	 */
	static String child(String... args) throws Exception
	{
		// The child gets this JVM's classpath, preferences root and user.home, so it sees the
		// preferences the test just flushed. Its HTTP proxy is whichever port this JVM's
		// http.proxyPort currently names.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"),
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
			"-Duser.home=" + System.getProperty("user.home"),
			"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
			Ui.class.getName()));
		command.addAll(Arrays.asList(args));
		File output = File.createTempFile("child", ".log");
		// stderr is merged into the log, so a failure message carries everything the child
		// printed.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// After 120 s the child is killed. A killed JVM exits non-zero, so the check below reports
		// it together with its output.
		if (!p.waitFor(TIMEOUT_MS * 2, TimeUnit.MILLISECONDS))
			p.destroyForcibly();
		String text = new String(Files.readAllBytes(output.toPath()));
		if (p.waitFor() != 0)
			throw new AssertionError("The child JVM exited with " + p.exitValue() + ":\n" + text);
		return text;
	}
	
	/**
	 * The user in the child JVM: each path ends when the launcher exits.
	 */
	public static void main(String[] args) throws Exception
	{
		// Read in this JVM, where the launcher left it.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
			"directory=" + Preferences.userRoot().node("fenlanix").get("directory", null))));
		// The launcher's main returns while its windows stay up, and this thread then plays the
		// user chosen by args[0].
		Hubolauncher.main(args);
		// A user who clicked a folder and then cancelled.
		File clicked = new File(System.getProperty("user.home"));
		// "cancel" cancels the first chooser and prints the message that follows, which
		// UpdaterTest checks.
		if (args[0].equals("cancel"))
		{
			choose(clicked, false);
			System.out.println(answer(JOptionPane.OK_OPTION));
		}
		else if (args[0].equals("forget"))
		{
			// Dismisses the failed-check message, confirms the uninstall, and says Yes to choosing
			// another directory (the question UpdaterTest answers No). It then cancels that
			// chooser and dismisses the final message.
			answer(JOptionPane.OK_OPTION);
			click("Uninstall");
			answer(JOptionPane.YES_OPTION);
			answer(JOptionPane.OK_OPTION);
			answer(JOptionPane.YES_OPTION);
			choose(clicked, false);
			answer(JOptionPane.OK_OPTION);
		}
		else if (args[0].equals("close"))
		{
			final File dir = new File(args[1]);
			// "close" approves dir as the directory, dismisses the first-download message, and
			// closes the window once the download has written bytes.
			choose(dir, true);
			answer(JOptionPane.OK_OPTION);
			waitFor("the download", () -> new File(dir, "hubol.zip").length() > 0);
			final Frame frame = frame();
			// WINDOW_CLOSING goes through the frame's listeners just as the title bar's close
			// button would.
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		}
		// A launcher that has not exited within a minute makes the child exit with 2, which child
		// reports as a failure. Any exit still runs the shutdown hook that prints the directory.
		Thread.sleep(TIMEOUT_MS);
		System.exit(2);
	}
}
