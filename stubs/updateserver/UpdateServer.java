// Stand-in for the vendor's update server, which can't be had here: an HTTP server on this machine
// that answers each request with the update info ("key value" lines) published in a folder under
// the last part of the request's path (package.language.versionCode), and 404 where there is none.
// Start: java stubs/updateserver/UpdateServer.java FOLDER PORT
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
	public static HttpServer Start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				boolean found = file.isFile();
				byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(found ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = Start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/update");
	}
}
