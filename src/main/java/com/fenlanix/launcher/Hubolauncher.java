/*
 * Entry point: builds a FenlanixSystem, then runs the rest on the Swing event thread. If a
 * directory is stored and holds at least one subfolder, it runs the updater directly. Otherwise it
 * asks for a directory, running the updater once one is chosen, or showing a notice and exiting
 * with status 0 on cancel.
 */
package com.fenlanix.launcher;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Hubolauncher
{
	public static void main(String[] args)
	{
		new Hubolauncher();
	}
	
	public Hubolauncher()
	{
		final FenlanixSystem sys = new FenlanixSystem();
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				String fenlanixDir = sys.getFenlanixDir();
				
				if (fenlanixDir == null || sys.isFenlanixDirEmpty())
				{
					sys.chooseFenlanixDir(new Runnable()
					{
						@Override
						public void run()
						{
							sys.runUpdater();
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(sys.frameWithIcon,
								"Cannot run the game without an installation directory.\n"
										+ "Launcher will now close.",
								"Canceled", JOptionPane.INFORMATION_MESSAGE);
							
							System.exit(0);
						}
					});
				}
				else
					sys.runUpdater();
			}
		});
	}
}
