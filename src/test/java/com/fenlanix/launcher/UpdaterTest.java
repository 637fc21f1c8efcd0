/*
 * Runs the launcher with no update server. The proxy points at a loopback port nothing listens on,
 * so every update check fails with a "could not connect" message that each test dismisses first.
 * The tests cover choosing a directory on first start, the updater's labels and icon, launching,
 * uninstalling, copying the server URL and the Installer log window. Paths that end in System.exit
 * run in a child JVM via Ui.child.
 */
package com.fenlanix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher with no update server: the proxy points at a loopback port where nothing listens,
 * or, once, where nothing answers.
 */
public class UpdaterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File dir;
	private HUpdater updater;
	
	@BeforeClass
	public static void noServer() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// freePort closes its socket, so connections to this port are refused at once.
		System.setProperty("http.proxyPort", String.valueOf(Ui.freePort()));
	}
	
	@Before
	public void setUp() throws Exception
	{
		dir = tmp.newFolder();
		// Cleared so only a launch in this test can set it.
		System.clearProperty("game.ran");
	}
	
	@After
	public void tearDown() throws Exception
	{
		Ui.closeAll(updater);
	}
	
	@Test
	public void firstStartChoosesDirectoryAndOpensUpdater() throws Exception
	{
		// With no directory stored, Hubolauncher opens the chooser. The approved folder is stored
		// as its absolute path.
		new FenlanixSystem().unsetFenlanixDir();
		new Hubolauncher();
		Ui.choose(dir, true);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not connect"));
		assertEquals("Hubolauncher: HUBOLHUBOLHUBOL", Ui.frame().getTitle());
		assertEquals(dir.getAbsolutePath(), new FenlanixSystem().getFenlanixDir());
	}
	
	@Test
	public void cancellingTheFirstChooserExits() throws Exception
	{
		FenlanixSystem sys = new FenlanixSystem();
		sys.unsetFenlanixDir();
		// Flushed so the child JVM sees no stored directory.
		sys.prefs.flush();
		assertTrue(Ui.child("cancel").contains("Cannot run the game without an installation directory."));
	}
	
	@Test
	public void updaterShowsInstalledVersionAndFailedCheck() throws Exception
	{
		Ui.installGame(dir, "1.0");
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.find(JLabel.class, "Update check failed.");
		Ui.find(JLabel.class, "Current version: 1.0");
		assertEquals("Hubolauncher: HUBOLHUBOLHUBOL", Ui.frame().getTitle());
		assertNotNull(Ui.frame().getIconImage());
	}
	
	@Test
	public void launchRunsTheGameAndClosesTheWindow() throws Exception
	{
		Ui.installGame(dir, "1.0");
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		Frame frame = Ui.frame();
		Ui.click("Launch Game");
		Ui.waitFor("the game", () -> "yes".equals(System.getProperty("game.ran")));
		// Not displayable means the frame was disposed after the launch.
		assertFalse(Ui.onEdt(() -> frame.isDisplayable()));
	}
	
	@Test
	public void launchWorksWhileTheCheckWaits() throws Exception
	{
		Ui.installGame(dir, "1.0");
		// This socket accepts connections into its backlog but never reads or replies, so the
		// check keeps waiting while Launch Game is used.
		try (ServerSocket silent = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			updater = Ui.open(dir);
			Ui.find(JLabel.class, "Checking for update...");
			Ui.click("Launch Game");
			Ui.waitFor("the game", () -> "yes".equals(System.getProperty("game.ran")));
		}
		// Closing the port ends the check.
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not connect"));
	}
	
	@Test
	public void uninstallDeletesTheGameAndOffersAnotherDirectory() throws Exception
	{
		Ui.installGame(dir, "1.0");
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.click("Uninstall");
		Ui.answer(JOptionPane.YES_OPTION);
		Ui.answer(JOptionPane.OK_OPTION);
		assertFalse(new File(dir, "hubol").exists());
		// Answering No keeps the current directory, and the version label falls back to "?".
		assertTrue(Ui.answer(JOptionPane.NO_OPTION).contains("change your NORTHWIND directory"));
		Ui.find(JLabel.class, "Current version: ?");
		
		Ui.click("Uninstall");
		Ui.answer(JOptionPane.YES_OPTION);
		// A second uninstall finds no game folder and reports that instead.
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("already been uninstalled"));
		Ui.answer(JOptionPane.NO_OPTION);
	}
	
	@Test
	public void cancellingAnotherDirectoryForgetsItAndExits() throws Exception
	{
		Ui.installGame(dir, "1.0");
		FenlanixSystem sys = new FenlanixSystem();
		sys.prefs.put("directory", dir.getPath());
		sys.prefs.flush();
		// The child's shutdown hook prints the stored directory. "directory=null" shows that
		// cancelling the new chooser removed it.
		assertTrue(Ui.child("forget").contains("directory=null"));
		assertFalse(new File(dir, "hubol").exists());
	}
	
	@Test
	public void copiesTheServerUrl() throws Exception
	{
		updater = Ui.open(dir);
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.click("?");
		Ui.click("Copy server URL");
		// The server URL is known even though no info file was ever read.
		Ui.waitFor("the clipboard", () -> "http://www.northwind.example/VER/hubol.info".equals(Ui.clipboard()));
	}
	
	@Test
	public void installerShowsEachLineNewestInView() throws Exception
	{
		final Installer installer = Ui.onEdt(() -> new Installer("Installing", new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), FenlanixSystem.font));
		Ui.onEdt(() -> {
			// Thirty lines are more than the text area shows, so it has to scroll.
			for (int i = 1; i <= 30; i++)
				installer.display("line " + i);
			return null;
		});
		JTextArea text = Ui.find(JTextArea.class, null);
		assertTrue(text.getText().startsWith("line 1\nline 2\n"));
		assertTrue(text.getText().endsWith("line 30\n"));
		assertEquals("Installing", installer.getTitle());
		final JScrollBar bar = Ui.find(JScrollBar.class, null);
		// At the bottom, value plus visible amount equals the maximum; value > 0 rules out a view
		// with nothing to scroll. It is polled because scrolling can settle after layout.
		Ui.waitFor("the newest line in view", () -> Ui.onEdt(() -> bar.getValue() > 0 && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum()));
	}
}
