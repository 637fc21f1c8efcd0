package com.fenlanix.launcher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class Patcher
{

  /**
   * Progress text is posted to the event dispatch thread, so this may run off it. The fenlanix
   * directory must already be set.
   */
  public static void install(FenlanixSystem system, InputStream zipFile,
    GameInfo gameInfo, double newVersion, JProgressBar progressBar) throws IOException
  {
    if (zipFile == null)
        throw new FileNotFoundException("Error: Bundle zip file missing...");
    
    extractZipTo(zipFile, getOutputDir(system, gameInfo), gameInfo, newVersion, progressBar);
    
    // Only reached if the extraction did not throw.
    system.writeInstalledVersion(gameInfo.bundleId, newVersion);
  }
  
  private static File getOutputDir(FenlanixSystem system, GameInfo gameInfo)
  {
    return new File(system.getFenlanixDir(), gameInfo.bundleId);
  }
  
  public static void uninstall(FenlanixSystem system, GameInfo gameInfo) throws IOException
  {
    File outdir = getOutputDir(system, gameInfo);
    if (!outdir.exists())
    	throw new FileNotFoundException("The game directory " + outdir + " does not exist...");
    
    ArrayList<String> errorFiles = new ArrayList<String>();
    deleteAll(outdir, errorFiles);
    // deleteAll collects failures instead of throwing, so one locked file does not stop the rest
    // being removed.
    if (!errorFiles.isEmpty())
    	throw new IOException("The directory " + outdir + " could not be deleted.\n"
    		+ "If this persists, please restart your system.\n"
    		+ "The following files caused the problem:" + errorFiles);
  }
  
  /**
   * For example, /games/foo/game.jar gives game.jar.
   */
  public static String deriveFileName(File file){
	  //Returns the last component of the absolute path.
	  String[] split = file.getAbsolutePath().replace('\\', '/').split("/");
	  return split[split.length-1];
  }
  
  //(Recursively) deletes all files inside a directory and the directory itself.
  public static boolean deleteAll(File f, ArrayList<String> errorFiles, String... exemptions)
  {
	  //Exempt files with given suffixes from being wiped.
	  for (String exemption : exemptions){
		  // An exempt file returns false, which also keeps every directory above it.
		  if (f.getName().endsWith(exemption)){
			  System.out.println("Skip: " + f.getName());
			  return false;
		  }
	  }
	  
	  boolean canDeleteMyself = true;
	  
    if (f.isDirectory())
    {
      for (File child: f.listFiles())
      {
        // &= still visits every child; one kept or undeletable child keeps this directory.
        canDeleteMyself &= deleteAll(child, errorFiles, exemptions);
      }
    }

   
    if (canDeleteMyself)
    {
      if (f.delete())
        return true;
      
      // Only the name is recorded, not the full path.
      errorFiles.add(f.getName());
    }
    
    return false;
  }
  
  //InputStream loads a zip file, and extracts files to a given output file location.
  public static void extractZipTo(InputStream zipFile, File outputDir, 
    final GameInfo gameInfo, final double newVersion, final JProgressBar progressBar) throws IOException {
	  
    //(Re)display text for progress bar.
	SwingUtilities.invokeLater(new Runnable()
	{
		@Override
		public void run()
		{
			progressBar.setString("Installing " + gameInfo.gameTitle + " Version " + newVersion + "...");
		}
	});
	  
		ArrayList<String> errorFiles = new ArrayList<String>();
		// Files ending in these suffixes survive the wipe, e.g. version.txt, unless the zip
		// overwrites them.
		if (outputDir.exists())
			deleteAll(outputDir, errorFiles, ".cum", ".dongs", ".piss", ".cock", ".ily", ".ass", ".hema", ".txt", ".bogus");
		if (!errorFiles.isEmpty())
			System.err.println("Warning: the following files could not be deleted for an unknown reason: " + errorFiles);
		
    // mkdir, not mkdirs: the fenlanix directory itself must already exist.
    outputDir.mkdir();
    
    ZipInputStream zipStream = null;
    BufferedOutputStream bos = null;
    try
    {
      zipStream = new ZipInputStream(zipFile);      
      // Every entry is checked against the game directory, resolved once.
      final Path gameDir = outputDir.getCanonicalFile().toPath();

      ZipEntry entry = null;
      while ((entry = zipStream.getNextEntry()) != null)
      {
        final File destinationPath = new File(outputDir, entry.getName());
        // An entry must stay inside the game directory; a name such as ../x would leave it.
        if (!destinationPath.getCanonicalFile().toPath().startsWith(gameDir))
          throw new IOException("The entry " + entry.getName() + " lies outside " + outputDir);
        
        // Parents are made for every entry, so files extract even when the zip has no directory
        // entries.
        destinationPath.getParentFile().mkdirs();
        
        if (entry.isDirectory())
            continue;
        else
        {
        	//Update the progress bar on the event dispatch thread.
        	SwingUtilities.invokeLater(new Runnable()
          	{
          		@Override
          		public void run()
          		{
          			progressBar.setString("Extracting file: " + deriveFileName(destinationPath));
          		}
          	});
          
        }

        int count;
        byte data[] = new byte[1024];
        FileOutputStream fos = new FileOutputStream(destinationPath);
        bos = new BufferedOutputStream(fos, 1024);
        // read returns -1 at the end of the current entry, not of the whole zip.
        while ((count = zipStream.read(data, 0, 1024)) != -1)
        {
          bos.write(data, 0, count);
        }
        bos.close();
        // Cleared so the finally block does not close it a second time.
        bos = null;
      }
      zipStream.close();
      zipStream = null;
      
    }
    catch (IOException ioe)
    {
      // A failure here can leave a partly extracted game; the version file is then not rewritten.
      throw new IOException("Patching error: ", ioe);
    }
    finally
    {
      if (bos != null)
        try { bos.close(); } catch (IOException e) { }
      
      if (zipStream != null)
        try { zipStream.close(); } catch (IOException e) { }

    }
  }
}
