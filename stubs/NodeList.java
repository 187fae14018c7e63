/*
 * Stand-in for the border router's node list: an HTTP server on 127.0.0.1:8080 serving /nodes.xml
 * from the file stubs/nodes.xml, read afresh at each request.
 */
package stubs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * The border router's list of motes.
 *
 */
public class NodeList {
	private final HttpServer server;	// Serves /nodes.xml
	
	/**
	 * Starts serving the node list
	 * @throws Exception	when the port can't be bound
	 */
	public NodeList() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/nodes.xml", exchange -> {
			byte[] xml = Files.readAllBytes(Paths.get("stubs", "nodes.xml"));
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		server.start();
	}
	
	/**
	 * Stops serving the node list
	 */
	public void stop() {
		server.stop(0);
	}
}
