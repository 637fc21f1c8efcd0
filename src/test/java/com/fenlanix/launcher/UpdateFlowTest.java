/*
 * Runs the update flow against stubs/UpdateServer.java, started as a separate JVM that serves a
 * temporary folder over HTTP on loopback. The http.proxy properties send the launcher's requests
 * there. Each test writes VER/hubol.info (a version line, then a name line) and sometimes
 * GAMES/hubol.zip, opens HUpdater on a fresh directory and drives it through Ui. The server sends
 * RATE bytes per second, so a large bundle is still arriving while a test pauses, restarts or cuts
 * the connection.
 */
package com.fenlanix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update flow against the update server's stand-in, reached through the proxy settings.
 */
public class UpdateFlowTest
{
	// Slow enough that a large bundle can be paused, fast enough for a small one to arrive at once.
	private static final int RATE = 100 * 1024;
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Shared by all tests. lostConnectionResumesWhereItStopped replaces server with a new process,
	 * and stopServer stops whichever is current.
	 */
	private static File served;
	private static int port;
	private static Process server;
	
	private File dir;
	private FenlanixSystem sys;
	private HUpdater updater;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// The copied URLs below show the paths the launcher asks for: /VER/hubol.info for the
		// check and /GAMES/hubol.zip for the bundle.
		served = Files.createTempDirectory("served").toFile();
		new File(served, "VER").mkdir();
		new File(served, "GAMES").mkdir();
		port = Ui.freePort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		serverUp();
	}
	
	private static void serverUp() throws Exception
	{
		// Source-file mode runs the server with no build step. Its request log, including any
		// Range header, goes to target/update-server.log, which the lost-connection test reads.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
			String.valueOf(port), served.getPath(), String.valueOf(RATE)).redirectErrorStream(true)
			.redirectOutput(new File("target/update-server.log")).start();
		// The server counts as up once a plain TCP connect succeeds.
		Ui.waitFor("the update server", () -> {
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}
	
	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}
	
	@Before
	public void setUp() throws Exception
	{
		// A new folder per test keeps downloads and installs apart. game.ran is cleared so that a
		// launch from an earlier test does not count.
		dir = tmp.newFolder();
		sys = new FenlanixSystem();
		sys.prefs.put("directory", dir.getPath());
		System.clearProperty("game.ran");
	}
	
	@After
	public void tearDown() throws Exception
	{
		Ui.closeAll(updater);
	}
	
	private static void serve(String info, byte[] bundle) throws Exception
	{
		Files.write(new File(served, "VER/hubol.info").toPath(), info.getBytes());
		// A null bundle leaves whatever GAMES/hubol.zip an earlier test wrote, since served lives
		// for the whole class.
		if (bundle != null)
			Files.write(new File(served, "GAMES/hubol.zip").toPath(), bundle);
	}
	
	private static byte[] bigData()
	{
		// Random bytes from a fixed seed barely compress, so the bundle stays near 600 KiB, about
		// 6 s at RATE, which is long enough to pause mid-transfer.
		byte[] data = new byte[600 * 1024];
		new Random(7).nextBytes(data);
		return data;
	}
	
	private Double installed()
	{
		return sys.readInstalledVersion("hubol");
	}
	
	private long downloaded()
	{
		// The length is 0 while the file does not exist.
		return new File(dir, "hubol.zip").length();
	}
	
	@Test
	public void checkTellsNewUpToDateAndFailed() throws Exception
	{
		Ui.installGame(dir, "1.0");
		// 1.5 against the installed 1.0 reads as new; 1.0 then reads as up to date; an empty info
		// file reads as a failed check.
		serve("1.5\nnorthwind\n", null);
		updater = Ui.open(dir);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("A new version of HUBOLHUBOLHUBOL is available."));
		Ui.find(JLabel.class, "New version available!");
		Ui.find(JLabel.class, "Latest version: 1.5");
		
		serve("1.0\nnorthwind\n", null);
		Ui.click("Check for update now");
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("is up to date!"));
		Ui.find(JLabel.class, "Version up to date!");
		
		serve("", null);
		Ui.click("Check for update now");
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("The update info file was empty!"));
		Ui.find(JLabel.class, "Update check failed.");
	}
	
	@Test
	public void firstStartDownloadsInstallsAndLaunches() throws Exception
	{
		serve("1.0\nnorthwind\n", Ui.bundle(null));
		updater = Ui.open(dir);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("will now download and install"));
		// The property is seen here, so the downloaded game's main ran inside this JVM.
		Ui.waitFor("the game", () -> "yes".equals(System.getProperty("game.ran")));
		assertEquals(1.0, installed(), 0);
		// The downloaded zip is deleted once installed.
		assertFalse(new File(dir, "hubol.zip").exists());
	}
	
	@Test
	public void updateNowInstallsAndStopHaltsTheCountdown() throws Exception
	{
		Ui.installGame(dir, "1.0");
		serve("1.5\nnorthwind\n", Ui.bundle(new byte[] { 4 }));
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.click("Update now");
		Ui.click("Stop");
		Ui.find(JLabel.class, "Version up to date!");
		Ui.find(JLabel.class, "Current version: 1.5");
		assertEquals(1.5, installed(), 0);
		// With the countdown stopped, the game must still not have run 4 s later.
		Thread.sleep(4000);
		assertNull(System.getProperty("game.ran"));
	}
	
	@Test
	public void pauseResumeAndRestart() throws Exception
	{
		serve("1.0\nnorthwind\n", Ui.bundle(bigData()));
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		final JProgressBar bar = Ui.find(JProgressBar.class, null);
		// Needs at least 1%, for example "12% (73/600KiB)", so some bytes have arrived before the
		// pause.
		Ui.waitFor("progress", () -> Ui.onEdt(() -> bar.getString().matches("[1-9]\\d*% \\(\\d+/\\d+KiB\\)")));
		
		Ui.click("Pause");
		Ui.find(JLabel.class, "Download Paused.");
		Ui.find(JButton.class, "Resume");
		long paused = downloaded();
		Thread.sleep(1000);
		// An unchanged length over a full second shows the transfer really stopped.
		assertEquals(paused, downloaded());
		
		Ui.click("Resume");
		Ui.waitFor("more bytes", () -> downloaded() > paused);
		Ui.click("Restart");
		assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("reset the download progress"));
		// Restarting deletes the partial file and starts over, so it becomes shorter than at the
		// pause.
		Ui.waitFor("a fresh start", () -> downloaded() < paused);
		Ui.click("Stop");
		assertEquals(1.0, installed(), 0);
	}
	
	@Test
	public void lostConnectionResumesWhereItStopped() throws Exception
	{
		byte[] data = bigData();
		serve("1.0\nnorthwind\n", Ui.bundle(data));
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		// More than 100 KiB on disk but not the whole bundle, so the server is killed
		// mid-transfer.
		Ui.waitFor("part of the bundle", () -> downloaded() > 100 * 1024);
		server.destroy();
		server.waitFor();
		Ui.find(JLabel.class, "Connection lost. Retry in 3s");
		// Measured after the lost-connection label appears, once the failed transfer has stopped
		// writing.
		long kept = downloaded();
		serverUp();
		Ui.waitFor("the installed game", () -> installed() != null);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "hubol/data.bin").toPath()));
		// The log must show a Range request starting exactly at the kept length, so the download
		// resumed rather than starting from zero.
		assertTrue(Files.readString(new File("target/update-server.log").toPath()).contains("bytes=" + kept + "-"));
	}
	
	@Test
	public void patchingErrorAndRetry() throws Exception
	{
		byte[] bundle = Ui.bundle(null);
		// Half a zip downloads cleanly but fails to install. The whole bundle is then written over
		// the local hubol.zip, so Retry patches it without downloading again.
		serve("1.0\nnorthwind\n", Arrays.copyOf(bundle, bundle.length / 2));
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("Patching failed!"));
		Ui.find(JLabel.class, "Patching Error.");
		Files.write(new File(dir, "hubol.zip").toPath(), bundle);
		Ui.click("Retry");
		Ui.click("Stop");
		assertEquals(1.0, installed(), 0);
	}
	
	@Test
	public void copiesTheDownloadUrlOnceKnown() throws Exception
	{
		Ui.installGame(dir, "1.0");
		serve("1.0\nnorthwind\n", null);
		updater = Ui.open(dir);
		Ui.find(JLabel.class, "Version up to date!");
		Ui.click("?");
		Ui.click("Copy download URL");
		// The download URL is built from the info file's second line, "northwind".
		Ui.waitFor("the clipboard", () -> "http://www.northwind.example/GAMES/hubol.zip".equals(Ui.clipboard()));
	}
	
	@Test
	public void closingDuringADownloadExits() throws Exception
	{
		// Flushed so the child JVM, which shares this preferences root, starts with no directory
		// and shows the chooser.
		sys.unsetFenlanixDir();
		sys.prefs.flush();
		byte[] bundle = Ui.bundle(bigData());
		serve("1.0\nnorthwind\n", bundle);
		Ui.child("close", dir.getPath());
		long left = downloaded();
		// Shorter than the bundle, so the window closed mid-download; the unchanged length a
		// second later shows the download ended with the child.
		assertTrue(left < bundle.length);
		Thread.sleep(1000);
		assertEquals(left, downloaded());
	}
}
