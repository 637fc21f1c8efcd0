/*
 * Keeps the launcher's shared state. The installation directory is stored under the key
 * "directory" in a per-user Preferences node and cached in a field. A frame carries the icon and
 * serves as the parent of dialogs, and a font is applied to file choosers. chooseFenlanixDir lets
 * the user pick the directory and stores it. The other path methods then build paths of the form
 * directory/bundleId/… and need the directory to be set first.
 */
package com.fenlanix.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class FenlanixSystem {
	public static Font font = new Font("Courier New", Font.PLAIN, 12);
	
	public final Preferences prefs = Preferences.userRoot().node("fenlanix");
	public final JFrame frameWithIcon = generateFrame();
	
	private String fenlanixDirCached;
	
	public String getFenlanixDir()
	{
		if (fenlanixDirCached == null)
			fenlanixDirCached = prefs.get("directory", null);
		
		return fenlanixDirCached;
	}
	
	private void setFenlanixDir(String newDir)
	{
		fenlanixDirCached = newDir;
		prefs.put("directory", newDir);
	}
	
	void chooseFenlanixDir(Runnable onCompleteAction, Runnable onCancelAction)
	{
		String OS = (System.getProperty("os.name")).toUpperCase();
		File defaultDirectory;
		// On Windows the default becomes, for example, C:/Users/name/AppData/Roaming/fenlanix,
		// with the backslashes from user.home turned into slashes; on other systems it is
		// home/fenlanix.
		if (OS.contains("WIN"))
			defaultDirectory = new File(System.getProperty("user.home").replace(
				"\\", "/")
				+ "/AppData/Roaming/fenlanix");
		else
			defaultDirectory = new File(System.getProperty("user.home").replace(
				"\\", "/")
				+ "/fenlanix");
		defaultDirectory.mkdirs();
		
		JFileChooser fc = new JFileChooser(defaultDirectory);
		setFileChooserFont(fc.getComponents());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveButtonText("Select");
		fc.setDialogTitle("Select a directory for HUBOLHUBOLHUBOL game installation");
		fc.setToolTipText("Select");
		int choice = fc.showDialog(frameWithIcon, null);
		// Cancelling, even with a folder clicked, or a null selection counts as cancellation;
		// either callback may be null and is then skipped.
		if (choice == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
		{
			File file = fc.getSelectedFile();
			
			// When another folder is picked, the default folder made above is removed again;
			// File.delete only removes an empty directory, so a default folder that already holds
			// content stays.
			if (!file.toString().equals(defaultDirectory.toString()))
				defaultDirectory.delete();
			
			file.mkdirs();
			
			String newDir = file.getAbsolutePath().replace("\\", "/");
			setFenlanixDir(newDir);
			
			if (onCompleteAction != null)
				onCompleteAction.run();
		}
		else
		{
			if (onCancelAction != null)
				onCancelAction.run();
		}
	}
	
	/**
	 * If the icon resource is missing or unreadable, an error is printed and the frame gets a null
	 * icon instead of construction failing.
	 */
	private JFrame generateFrame()
	{
		InputStream stream = getClass().getResourceAsStream("/bundle/icon.png");
		
		ImageIcon icon = null;
		try
		{
			if (stream == null)
				throw new FileNotFoundException(
					"/bundle/icon.png does not exist.");
			
			icon = new ImageIcon(ImageIO.read(stream));
		} catch (IOException e)
		{
			System.err.println("Error: Missing image: icon.png");
			e.printStackTrace();
		} finally
		{
			// ImageIO.read leaves the stream open.
			if (stream != null) try { stream.close(); } catch (IOException e) { }
		}
		
		JFrame f = new JFrame();
		f.setIconImage(icon == null ? null : icon.getImage());
		return f;
	}
	
	/**
	 * Returns the number on the first line of directory/bundleId/version.txt, so "1.5" gives 1.5.
	 * It returns null when version.txt or game.jar is absent, when the file is empty, or when the
	 * line is not a number.
	 */
	public Double readInstalledVersion(String bundleId)
	{
		File ver = new File(getFenlanixDir() + "/" + bundleId + "/version.txt");
		File jar = new File(getFenlanixDir() + "/" + bundleId + "/game.jar");
		
		if (!ver.exists() || !jar.exists())
			return null;
		
		Scanner s = null;
		try
		{
			s = new Scanner(ver);
			return Double.parseDouble(s.nextLine());
		} catch (IOException | NoSuchElementException | NumberFormatException e)
		{
			System.err
					.println("Error: Game was marked as installed but the version string could not be read:");
			e.printStackTrace();
			return null;
		} finally
		{
			if (s != null) s.close();
		}
	}
	
	/**
	 * Writes String.valueOf(newVersion), so 1.5 is stored as "1.5" and parses back. A null version
	 * is stored as "null" and reads back as null. PrintWriter does not create the bundle folder,
	 * so that folder must already exist.
	 */
	public void writeInstalledVersion(String bundleId, Double newVersion)
			throws IOException
	{
		PrintWriter w = null;
		try
		{
			File ver = new File(getFenlanixDir() + "/" + bundleId + "/version.txt");
			w = new PrintWriter(ver);
			w.write(String.valueOf(newVersion));
		} catch (IOException e)
		{
			throw new IOException("Error: Could not write version string: "
					+ e.getMessage(), e);
		} finally
		{
			if (w != null) w.close();
		}
	}
	
	void runUpdater()
	{
		new HUpdater(this);
	}
	
	/**
	 * Walks the component tree depth first, setting the font on nested children before their
	 * parent; any exception from setFont is swallowed so the walk continues.
	 */
	public void setFileChooserFont(Component[] comp)
	{
		for (int x = 0; x < comp.length; x++)
		{
			if (comp[x] instanceof Container) setFileChooserFont(((Container) comp[x])
					.getComponents());
			try
			{
				comp[x].setFont(font);
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Only subdirectories count as installed games, so a folder holding only plain files is
	 * reported empty. A missing path also gives true, because listFiles returns null. The
	 * directory must be set, since new File(null) throws NullPointerException.
	 */
	public boolean isFenlanixDirEmpty()
	{
		File[] games = new File(getFenlanixDir()).listFiles();
		if (games == null) return true;
		
		for (File game : games)
		{
			if (game.isDirectory()) return false;
		}
		
		return true;
	}
	
	public void unsetFenlanixDir()
	{
		fenlanixDirCached = null;
		prefs.remove("directory");
	}
}
