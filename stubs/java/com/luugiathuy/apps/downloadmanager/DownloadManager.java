/*
 * Stands in for the download library com.luugiathuy.apps.downloadmanager, which no registry
 * serves. It holds only the members that HUpdater calls; the downloads themselves are real.
 */
package com.luugiathuy.apps.downloadmanager;

import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager
{
	private static final DownloadManager instance = new DownloadManager();
	
	public static DownloadManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns null for anything but a well-formed http or https address.
	 */
	public static URL verifyURL(String fileURL)
	{
		try
		{
			URL url = new URL(fileURL);
			if (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
				return url;
		} catch (MalformedURLException e)
		{
		}
		return null;
	}
	
	/**
	 * The download starts at once, on a thread of its own, into the file named like the URL's last
	 * path segment.
	 */
	public Downloader createDownload(URL url, String outputFolder)
	{
		return new Downloader(url, outputFolder);
	}
}
