/*
 * Stands in for the download library com.luugiathuy.apps.downloadmanager, which no registry
 * serves. It holds only the members that HUpdater calls; the transfer is a real HTTP download.
 */
package com.luugiathuy.apps.downloadmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable
{
	// The state numbers HUpdater reads.
	private static final int DOWNLOADING = 0, PAUSED = 1, COMPLETE = 2, CANCELLED = 3, ERROR = 4;
	private static final int BUFFER_SIZE = 8192;
	// A server that stops answering counts as a lost connection.
	private static final int TIMEOUT_MS = 10000;
	
	private final URL url;
	private final File file;
	private volatile int state = DOWNLOADING;
	private volatile int fileSize = -1;
	private volatile int downloaded = 0;
	private volatile String errorInfo;
	private Thread thread;
	
	Downloader(URL url, String outputFolder)
	{
		this.url = url;
		String path = url.getPath();
		file = new File(outputFolder, path.substring(path.lastIndexOf('/') + 1));
		// A fresh download never continues an old file.
		file.delete();
		start();
	}
	
	private synchronized void start()
	{
		thread = new Thread(this, "Downloader " + file.getName());
		thread.start();
	}
	
	/**
	 * Only the newest thread may go on; one left over from before a pause or error stops.
	 */
	private synchronized boolean isCurrent()
	{
		return state == DOWNLOADING && thread == Thread.currentThread();
	}
	
	private synchronized void finish(int newState, String error)
	{
		if (isCurrent())
		{
			errorInfo = error;
			state = newState;
		}
	}
	
	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try
		{
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			long done = file.length();
			if (done > 0)
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			int code = conn.getResponseCode();
			// 200 instead of 206: the server sends the whole file again.
			if (code == HttpURLConnection.HTTP_OK)
				done = 0;
			else if (code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("The server answered " + code + " for " + url);
			
			long length = conn.getContentLengthLong();
			fileSize = length < 0 ? -1 : (int) (done + length);
			downloaded = (int) done;
			
			InputStream in = conn.getInputStream();
			out = new RandomAccessFile(file, "rw");
			out.setLength(done);
			out.seek(done);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while (isCurrent() && (count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				downloaded += count;
			}
			// Closed before the state says complete, so the file is whole when it is read.
			out.close();
			out = null;
			if (fileSize >= 0 && downloaded < fileSize)
				throw new IOException("The connection closed after " + downloaded + " of " + fileSize + " bytes");
			finish(COMPLETE, null);
		} catch (IOException e)
		{
			finish(ERROR, e.toString());
		} finally
		{
			if (out != null)
				try { out.close(); } catch (IOException e) { }
			if (conn != null)
				conn.disconnect();
		}
	}
	
	public int getState()
	{
		return state;
	}
	
	/**
	 * True once the transfer thread has stopped, whatever the reason.
	 */
	public synchronized boolean isHalted()
	{
		return !thread.isAlive();
	}
	
	public synchronized void pause()
	{
		if (state == DOWNLOADING)
			state = PAUSED;
	}
	
	/**
	 * Continues a paused or failed download from the bytes already on disk.
	 */
	public synchronized void resume()
	{
		if (state == PAUSED || state == ERROR)
		{
			state = DOWNLOADING;
			start();
		}
	}
	
	public synchronized void cancel()
	{
		state = CANCELLED;
	}
	
	public int getFileSize()
	{
		return fileSize;
	}
	
	public float getProgress()
	{
		return fileSize <= 0 ? 0 : downloaded * 100f / fileSize;
	}
	
	public String getErrorInfo()
	{
		return errorInfo;
	}
}
