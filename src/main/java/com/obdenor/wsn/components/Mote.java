package com.obdenor.wsn.components;

import com.obdenor.wsn.gui.MainApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.WebLink;
import org.json.JSONObject;

/**
 * Each mote connected to the network
 *
 */
public final class Mote {
	private String id;												// Mote ID
	private URI uri;												// Mote URI
	private String ip;												// Mote IP
	private String prefix;											// Mote prefix
	private String location;										// Mote location
	private Set<WebLink> resources;									// Mote resources
	private ArrayList<Sensor> sensors;								// Active sensors in mote
	
	/**
	 * Shared by every instance; each constructor reassigns it to the logger that MainApp
	 * configures.
	 */
	static Logger logger;
	
	/**
	 * Mote constructor 
	 * @param id	Mote ID
	 * @param ip	Mote IP
	 * @param prefix	Mote prefix
	 */
	public Mote(String id, String ip, String prefix) {
		logger = Logger.getLogger(MainApp.class.getName());
		this.ip = ip;
		this.prefix = prefix;
		this.id = id;
		
		this.sensors = new ArrayList<Sensor>();
		try {
			// Brackets wrap the IPv6 literal so its colons are not read as a port separator; 5683
			// is the default CoAP port.
			uri = new URI("coap://[" + ip + "]:5683");
		} catch (URISyntaxException e) {}
		
		// Get location of the mote
		CoapClient client = new CoapClient(uri.toString() + "/location");
		// A blocking GET, so constructing a Mote waits on the network; a null response leaves
		// location empty.
		CoapResponse response = client.get();
		if (response != null && response.isSuccess()){
			JSONObject obj = new JSONObject(response.getResponseText());
			this.location = obj.getString("location");
		}
		else{
			this.location = "";
		}
	}
	
	/**
	 * Gets the IP address of this mote
	 * @return	IP
	 */
	public String getIp(){
		return this.ip;
	}
	
	/**
	 * Gets the prefix address of this mote
	 * @return	prefix
	 */
	public String getPrefix(){
		return this.prefix;
	}
	
	/**
	 * Gets the ID of this mote
	 * @return	ID
	 */
	public String getId(){
		return this.id;
	}
	
	/**
	 * Discovers the resources of the mote and
	 * creates a Sensor for each sensor resource.
	 * @return true if the discovery returned resources, false otherwise
	 */
	public boolean discover() {
		CoapClient client = new CoapClient(this.uri);		
		resources = client.discover();
		if (resources != null){	
			for (WebLink resource: resources){
				// Only links whose path contains "sensors" become Sensor objects; other resources
				// stay in the resources set only.
				if (resource.getURI().contains("sensors")){
					// Location is passed in here, so it must be fetched before discover runs.
					Sensor sensor = new Sensor(this.uri, resource, this.location);
					if (sensor.getId() != null)	// Left out when it did not answer
						this.sensors.add(sensor);
				}
			}
			// Returns true even when the set is empty or holds no sensor links.
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the resources of the mote
	 * @return set of WebLinks
	 */
	public Set<WebLink> getResources(){
		return this.resources;
	}
	
	/**
	 * Gets the sensors of the mote
	 * @return list of sensors
	 */
	public ArrayList<Sensor> getSensors(){
		return this.sensors;
	}

	/**
	 * Registers every Sensor with Sentilo
	 */
	public void registerSensors() {
		for(Sensor sensor: this.sensors){
			sensor.registerSensor();
			sensor.doObserve();
		}
	}
	
	/**
	 * Stops all sensor's observe relations
	 */
	public void stopObserve(){
		for (Sensor sensor: this.sensors)
			sensor.cancelObserve();
	}
}
