package com.lanvenix.ilightr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the case update server, which can't be had: a static file server on this machine's
 * loopback address. It serves a folder (stubs/case-server: the update list and the case packs it
 * names) at the port of the app's case_update_url string. Started by the tests, or on its own:
 * java -cp target/test-classes com.lanvenix.ilightr.stubs.CaseServer [folder] [port]
 */
public final class CaseServer
{
	public static final int PORT = 8642;

	private final HttpServer server;

	private CaseServer(HttpServer server)
	{
		this.server = server;
	}

	public static CaseServer start(final File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile() && !exchange.getRequestURI().getPath().contains("..");
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new CaseServer(server);
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		File folder = new File(args.length > 0 ? args[0] : "stubs/case-server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(folder, port);
		System.out.println("Case server: serving " + folder + " at http://localhost:" + port + "/");
	}
}
