/*
 * Stand-in for the CoAP sensor motes (devices that can't be had here): one Californium server per
 * mote on port 5683 of the loopback address 127.0.0.N, which the gateway reaches as ::ffff:7f00:N.
 */
package stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.observe.ObserveRelation;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Motes serving their location and two observable sensors, with a reading that changes every second.
 *
 */
public class Motes {
	private final List<CoapServer> servers = new ArrayList<CoapServer>();	// One server a mote
	private final Timer timer = new Timer("motes", true);					// Drives the notifications
	public final Map<String, String> faults = new ConcurrentHashMap<String, String>();	// "N/sensors/type" answering a GET with this text, or not at all for ""
	
	/**
	 * Starts one mote per id
	 * @param ids	Mote ids N, served on 127.0.0.N:5683
	 */
	public Motes(int... ids) {
		for (int id: ids) {
			CoapServer server = new CoapServer();
			server.addEndpoint(new CoapEndpoint(new InetSocketAddress("127.0.0." + id, 5683)));
			server.add(new CoapResource("location") {
				@Override public void handleGET(CoapExchange exchange) {
					exchange.respond(new JSONObject().put("location", (41.38 + id / 1000.0) + " " + (2.17 + id / 1000.0)).toString());
				}
			});
			CoapResource sensors = new CoapResource("sensors");
			sensors.setVisible(false);	// Only the sensors themselves are listed
			sensors.add(new SensorResource(id, "temperature", "C", 20));
			sensors.add(new SensorResource(id, "battery", "V", 3));
			server.add(sensors);
			server.start();
			servers.add(server);
		}
	}
	
	/**
	 * Stops every mote
	 */
	public void stop() {
		timer.cancel();
		for (CoapServer server: servers)
			server.destroy();
	}
	
	/**
	 * An observable sensor: a plain GET gives its description, an observe registration "Added",
	 * and each notification a Sentilo observation.
	 */
	private class SensorResource extends CoapResource {
		private final JSONObject description;	// Sentilo description of the sensor
		private final double base;				// Reading at start
		private int count;						// Notifications so far
		private final String name;				// "N/sensors/type", as in faults
		
		SensorResource(int mote, String type, String unit, double base) {
			super(type);
			this.base = base;
			this.name = mote + "/sensors/" + type;
			getAttributes().setTitle(type + " of mote " + mote);
			getAttributes().setObservable();
			setObservable(true);
			description = new JSONObject().put("sensor", String.format("Z1%04d", mote) + type.toUpperCase())
					.put("description", type + " of mote " + mote).put("unit", unit).put("dataType", "NUMBER");
			timer.schedule(new TimerTask() {
				@Override public void run() {
					count++;
					changed();
				}
			}, 1000, 1000);
		}
		
		@Override public void handleGET(CoapExchange exchange) {
			ObserveRelation relation = exchange.advanced().getRelation();
			String fault = faults.get(name);
			if (fault != null && fault.isEmpty())
				exchange.reject();
			else if (fault != null)
				exchange.respond(fault);
			else if (relation == null)
				exchange.respond(ResponseCode.CONTENT, description.toString(), MediaTypeRegistry.APPLICATION_JSON);
			else if (!relation.isEstablished())
				exchange.respond("Added observer of " + getURI());
			else {
				String value = String.format("%.2f", base + (count % 10) / 10.0);
				exchange.respond(new JSONObject().put("observations", new JSONArray().put(new JSONObject().put("value", value))).toString());
			}
		}
	}
}
