/*
 * A plain stand-in for the game's update server, which can't be had here: it serves the files of
 * a folder over HTTP on 127.0.0.1, also to requests in proxy form, so the launcher reaches it
 * through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Start: java stubs/UpdateServer.java <port> <folder> [bytesPerSecond]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class UpdateServer
{
	public static void main(String[] args) throws IOException
	{
		final File folder = new File(args[1]);
		final long rate = args.length > 2 ? Long.parseLong(args[2]) : 0;
		
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> serve(exchange, folder, rate));
		// A slow download must not hold up the update check.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " on " + server.getAddress());
	}
	
	private static void serve(HttpExchange exchange, File folder, long rate) throws IOException
	{
		// In proxy form the request names the whole URL; its path alone names the file.
		File file = new File(folder, exchange.getRequestURI().getPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		
		long length = file.length();
		long start = 0;
		if (range != null && range.matches("bytes=\\d+-"))
			start = Math.min(length, Long.parseLong(range.substring(6, range.length() - 1)));
		if (start > 0)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		// -1 tells the server there is no body at all.
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == start ? -1 : length - start);
		
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
		{
			in.seek(start);
			// Ten chunks a second keep to the given rate.
			byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, rate / 10) : 65536];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				out.flush();
				if (rate > 0)
					Thread.sleep(100);
			}
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		exchange.close();
	}
}
