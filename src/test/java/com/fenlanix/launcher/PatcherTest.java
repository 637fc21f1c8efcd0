/*
 * Tests Patcher's install and uninstall and FenlanixSystem.readInstalledVersion against a fresh
 * temporary folder, which each test sets as the "directory" preference. Install gets a zip built
 * in memory by Ui.bundle, so no network is used. The game lands in the folder's "hubol" child,
 * where the tests check the files and the version that are left behind.
 */
package com.fenlanix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private FenlanixSystem sys;
	private File game;
	
	@Before
	public void setUp() throws Exception
	{
		sys = new FenlanixSystem();
		// The preference and the game File must name the same root, since Patcher finds the
		// install target through sys and the assertions find it through game.
		sys.prefs.put("directory", tmp.getRoot().getPath());
		game = new File(tmp.getRoot(), "hubol");
	}
	
	private void install(byte[] data, double version) throws Exception
	{
		// Wraps the raw bytes into a bundle holding game.jar and, if data is non-null, data.bin,
		// and installs it with a default GameInfo and a progress bar that is never shown.
		Patcher.install(sys, new ByteArrayInputStream(Ui.bundle(data)), new GameInfo(), version, new JProgressBar());
	}
	
	@Test
	public void installWritesGameAndVersion() throws Exception
	{
		install(new byte[] { 1, 2, 3 }, 1.5);
		assertArrayEquals(Ui.gameJar(), Files.readAllBytes(new File(game, "game.jar").toPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(game, "data.bin").toPath()));
		// A delta of 0 asks for an exact match, which 1.5 allows because it is exactly
		// representable as a double.
		assertEquals(1.5, sys.readInstalledVersion("hubol"), 0);
	}
	
	@Test
	public void reinstallKeepsExemptFilesAndReplacesTheRest() throws Exception
	{
		// installGame writes game.jar plus version.txt "1.0". The test then adds save.txt and
		// old.dat, and expects only save.txt to survive a reinstall from a bundle with no
		// data.bin.
		Ui.installGame(tmp.getRoot(), "1.0");
		Files.write(new File(game, "save.txt").toPath(), "progress".getBytes());
		Files.write(new File(game, "old.dat").toPath(), "old".getBytes());
		install(null, 2.0);
		assertEquals("progress", new String(Files.readAllBytes(new File(game, "save.txt").toPath())));
		assertFalse(new File(game, "old.dat").exists());
		assertTrue(new File(game, "game.jar").exists());
		assertEquals(2.0, sys.readInstalledVersion("hubol"), 0);
	}
	
	@Test
	public void entryOutsideTheGameDirectoryFailsTheInstall() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// The entry name climbs one level above the game folder. The test expects the whole
			// install to throw and nothing to appear at the root.
			zip.putNextEntry(new ZipEntry("../outside.bin"));
			zip.write(1);
		}
		assertThrows(IOException.class, () -> Patcher.install(sys, new ByteArrayInputStream(bytes.toByteArray()), new GameInfo(), 1.0, new JProgressBar()));
		assertFalse(new File(tmp.getRoot(), "outside.bin").exists());
	}
	
	@Test(expected = FileNotFoundException.class)
	public void uninstallingAMissingGameThrows() throws Exception
	{
		// A fresh temporary root has no "hubol" folder at all.
		Patcher.uninstall(sys, new GameInfo());
	}
	
	@Test
	public void versionWithoutGameJarIsNull() throws Exception
	{
		Ui.installGame(tmp.getRoot(), "1.0");
		// version.txt still says 1.0, yet with game.jar gone the reader must report no installed
		// version.
		new File(game, "game.jar").delete();
		assertNull(sys.readInstalledVersion("hubol"));
	}
}
