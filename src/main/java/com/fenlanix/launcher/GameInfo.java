/*
 * Reads the game's title and bundle id from the first two lines of the classpath resource
 * /bundle/info; a missing resource throws RuntimeException.
 */
package com.fenlanix.launcher;

import java.io.InputStream;
import java.util.Scanner;

public class GameInfo
{
	public final String gameTitle;
	public final String bundleId;
	
	public GameInfo()
	{
		InputStream file = getClass().getResourceAsStream("/bundle/info");
		if (file == null)
			throw new RuntimeException("/bundle/info was not included in the launcher!");
		
		Scanner s = new Scanner(file);
		gameTitle = s.nextLine();
		bundleId = s.nextLine();
		s.close();
	}
}
