/*
 * Stand-in for the Sentilo server (it can't be had here): an HTTP server on 127.0.0.1:8081 with
 * just the three calls the gateway makes, kept in memory, one printed line a call.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Sentilo's catalog and data of each provider.
 *
 */
public class Sentilo {
	public final Map<String, JSONArray> catalog = new ConcurrentHashMap<String, JSONArray>();	// Sensors of each provider
	public final Map<String, JSONArray> data = new ConcurrentHashMap<String, JSONArray>();	// Observations of each provider/sensor
	private final String token;			// IDENTITY_KEY accepted
	private final HttpServer server;	// Serves the API
	
	/**
	 * Starts the API
	 * @param token	IDENTITY_KEY accepted; any other gets 401
	 * @throws Exception	when the port can't be bound
	 */
	public Sentilo(String token) throws Exception {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	/**
	 * Stops the API
	 */
	public void stop() {
		server.stop(0);
	}
	
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().split("/");
		String query = exchange.getRequestURI().getQuery();
		JSONObject answer = new JSONObject();
		int status = 200;
		try (InputStream in = exchange.getRequestBody()) {
			if (!token.equals(exchange.getRequestHeaders().getFirst("IDENTITY_KEY")))
				throw new SecurityException();
			JSONObject body = method.equals("GET") ? null : new JSONObject(new JSONTokener(in));
			if (method.equals("POST") && path.length == 3 && path[1].equals("catalog")) {
				JSONArray sensors = catalog.computeIfAbsent(path[2], p -> new JSONArray());
				body.getJSONArray("sensors").forEach(sensors::put);
			}
			else if (method.equals("GET") && path.length == 2 && path[1].equals("catalog") && query != null && query.startsWith("component=")) {
				JSONArray providers = new JSONArray();
				catalog.forEach((provider, sensors) -> {
					JSONArray found = new JSONArray();
					for (Object sensor: sensors)
						if (((JSONObject) sensor).optString("component").equals(query.substring(10)))
							found.put(sensor);
					if (!found.isEmpty())
						providers.put(new JSONObject().put("provider", provider).put("sensors", found));
				});
				answer.put("providers", providers);
			}
			else if (method.equals("PUT") && path.length == 4 && path[1].equals("data")) {
				boolean known = false;
				for (Object sensor: catalog.getOrDefault(path[2], new JSONArray()))
					known |= ((JSONObject) sensor).optString("sensor").equals(path[3]);
				if (!known)
					status = 404;
				else if (!body.has("observations"))
					status = 400;
				else
					body.getJSONArray("observations").forEach(data.computeIfAbsent(path[2] + "/" + path[3], k -> new JSONArray())::put);
			}
			else
				status = 404;
		} catch (SecurityException e) {
			status = 401;
		} catch (Exception e) {
			status = 400;
		}
		System.out.println("Sentilo: " + method + " " + exchange.getRequestURI() + " -> " + status);
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
