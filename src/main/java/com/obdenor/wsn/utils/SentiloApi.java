package com.obdenor.wsn.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls to the Sentilo API; each sends the provider's token in the IDENTITY_KEY header.
 *
 */
public class SentiloApi {
	
	/**
	 * Opens a connection to Sentilo with the provider's token
	 * @param url	URL to call
	 * @param method	HTTP method
	 * @return	the connection
	 */
	private static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// Every call carries Constants.AUTH_TOKEN; a server that rejects it shows up as null from
		// getData or as the status from sendData.
		conn.setRequestProperty("IDENTITY_KEY", Constants.AUTH_TOKEN);
		return conn;
	}
	
	/**
	 * Gets JSON data from Sentilo
	 * @param url	URL to query
	 * @return	the answer, null when the call fails or the answer is not 200
	 */
	public static JSONObject getData(String url) {
		try {
			HttpURLConnection conn = open(url, "GET");
			// Any status but 200, other 2xx included, gives null; getInputStream would throw on
			// error statuses anyway.
			if (conn.getResponseCode() != 200)
				return null;
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			// readLine drops the line breaks; JSON needs none between tokens, so the joined text
			// still parses.
			while ((line = rd.readLine()) != null)
				result.append(line);
			rd.close();
			// An answer that is not a JSON object throws here and ends as null.
			return new JSONObject(result.toString());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Sends JSON data to Sentilo
	 * @param url	URL to call
	 * @param method	POST or PUT
	 * @param body	JSON to send
	 * @return	HTTP status, -1 when the server cannot be reached
	 */
	private static int sendData(String url, String method, JSONObject body) {
		try {
			HttpURLConnection conn = open(url, method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// Reading the status completes the exchange; error statuses come back as values, and
			// only exceptions (no server, or a null body) give -1.
			return conn.getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Posts JSON data to Sentilo
	 * @param url	URL to call
	 * @param body	JSON to send
	 * @return	HTTP status, -1 when the server cannot be reached
	 */
	public static int postData(String url, JSONObject body) {
		return sendData(url, "POST", body);
	}
	
	/**
	 * Puts JSON data to Sentilo
	 * @param url	URL to call
	 * @param body	JSON to send
	 * @return	HTTP status, -1 when the server cannot be reached
	 */
	public static int putData(String url, JSONObject body) {
		return sendData(url, "PUT", body);
	}
}
