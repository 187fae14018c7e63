package com.obdenor.wsn.components;

import com.obdenor.wsn.gui.MainApp;
import com.obdenor.wsn.utils.Constants;
import com.obdenor.wsn.utils.SentiloApi;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.WebLink;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sensor class that checks if is already registered with Sentilo
 * and registers it if not, also enables observation.
 *
 */
public class Sensor {
	private URI uri;					// URI of the sensor
	private String id;					// ID of the sensor
	private String component;			// Component ID that includes the sensor
	private String type;				// Type of the sensor
	private String title;				// Description of the sensor
	private String location;			// Location of the sensor
	private CoapObserveRelation relation;		// Active CoAP relation to a sensor
	private boolean registered = false;	// If the sensor is registered with Sentilo
	
	static Logger logger;
	
	/**
	 * Constructor of the Sensor class
	 * @param uri	Parent mote URI
	 * @param resource	WebLink resource of the sensor
	 * @param location	Location reported by the mote
	 */
	public Sensor(URI uri, WebLink resource, String location){
		logger = Logger.getLogger(MainApp.class.getName());
		try {
			this.uri = new URI(uri + resource.getURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Drops the first 9 characters of the resource path, so a path of "/sensors/temp" gives
		// the type "temp".
		this.type = resource.getURI().substring(9);
		this.title = resource.getAttributes().getTitle();
		this.location = location;
		
		// Get sensor description
		CoapClient client = new CoapClient(this.uri);
		// Blocking GET at construction; the response is assumed to be JSON with a "sensor" field.
		CoapResponse response = client.get();
		// No answer leaves the ID null, and Mote.discover leaves the sensor out.
		if (response == null){
			logger.warning("Sensor " + this.uri + " did not answer");
			return;
		}
		JSONObject obj = new JSONObject(response.getResponseText());
		this.id = obj.getString("sensor");
		// The component ID is the first 6 characters of the sensor ID, which must therefore be at
		// least 6 long.
		this.component = this.id.substring(0, 6);
	}
	
	/**
	 * Observe value from the sensor and send it to Sentilo
	 */
	public synchronized void doObserve(){
		// Observing starts only after a successful registration and only once; onError clears the
		// relation so a later call can start again.
		if (registered && this.relation == null){ // If has not been observed yet
			CoapClient client = new CoapClient(this.uri);
			//Enable observing
			this.relation = client.observe(new CoapHandler() {
				@Override public void onLoad(CoapResponse cr) {
					
					String value = cr.getResponseText();
					// Responses containing "Added" are skipped and not forwarded; every other
					// notification must be a JSON object.
					if (!value.contains("Added")){
						JSONObject obj = new JSONObject(value);
						
						// Update data of the sensor in Sentilo
						int response = SentiloApi.putData(Constants.SENTILO_DATA_URL + "/" + id, obj);
						if (response != 200){
							logger.info("Sensor id: " + id + " :Response Code: " + response + " - Error Sending Data to API");
						}
						else
							logger.info("Sensor id: " + id  + " Data Sent Succesfully");	
					}
				}
				@Override public void onError() {
					System.out.println("Error Observing Sensor: " + id);
					// Runs on a Californium thread, so it takes the Sensor lock like cancelObserve.
					synchronized (Sensor.this){
						relation = null;
					}
				}
			});
		}
	}
	
	/**
	 * Stop observing the sensor
	 */
	public synchronized void cancelObserve(){
		if (this.relation != null){
			// reactiveCancel ends the observation on the mote's next notification, not at once.
			this.relation.reactiveCancel();
			this.relation = null;
		}
	}
	
	/**
	 * Register the sensor with Sentilo
	 */
	public void registerSensor(){
		// Once registered is true the Sentilo catalog is never queried again for this object.
		if (!this.registered){	
			if (!this.isSentiloRegistered()){
				logger.info("Registering Sensor " + this.id + " ...");
				CoapClient client = new CoapClient(this.uri);
				// A second GET to the mote; its JSON is the base of the registration entry.
				CoapResponse answer = client.get();
				if (answer == null){
					logger.severe("Sensor id: " + id + " - No answer from the sensor, not registered");
					return;
				}
				JSONObject objrec = new JSONObject(answer.getResponseText());
				  
				// Add additional data of the sensor query 
				objrec.put("type", this.type);
				objrec.put("component", this.component);
				objrec.put("componentType", "z1_mote");
				objrec.put("location", this.location);
				   
				// Format sensor registering JSON request
				JSONArray array = new JSONArray().put(objrec);
				JSONObject objsend = new JSONObject().put("sensors", array);
				
				// Send JSON request to Sentilo to register new sensor
				int response = SentiloApi.postData(Constants.SENTILO_CATALOG_URL, objsend);
				if (response == 200){
					this.registered = true;
					logger.info("Sensor id: " + id + " - Sensor Registered");
				}
				else{
					logger.severe("Sensor id: " + id + " :Response Code: " + response + " - Error registering sensor on API");
				}
			}
			else{
				// Already in the Sentilo catalog, so it is marked registered without posting.
				this.registered = true;
			}
		}
	}
	
	/**
	 * Gets the type of the sensor
	 * @return String with the type of the sensor
	 */
	public synchronized String getType(){
		return this.type;
	}
	
	/**
	 * Gets the definition of the sensor
	 * @return String with the definition of the sensor
	 */
	public synchronized String getTitle(){
		return this.title;
	}
	
	/**
	 * Gets the ID of the sensor
	 * @return String with the ID of the sensor
	 */
	public synchronized String getId(){
		return this.id;
	}
	
	/**
	 * Gets the component ID of the sensor.
	 * @return String with the component ID of the sensor
	 */
	public synchronized String getComponent(){
		return this.component;
	}
	
	/**
	 * Checks if the sensor is being observed
	 * @return	true if being observed, false otherwise
	 */
	public synchronized boolean isObserved(){
		return this.relation != null;
	}
	
	/**
	 * Check if is already registered with Sentilo
	 * @return	true if already registered, false otherwise
	 */
	public boolean isSentiloRegistered(){
		 JSONObject catalog_data = SentiloApi.getData(Constants.SENTILO_CATALOG_DATA_URL + "?component=" + component);
		 if (catalog_data != null){
			 // An empty catalog object means the component has no entries.
			 if (catalog_data.length() == 0)
				 return false;
			 
			 JSONArray providersArray = (JSONArray)catalog_data.get("providers");
			 for (int i = 0; i < providersArray.length(); i++){
				 JSONObject provider = (JSONObject) providersArray.get(i);
				 // Only sensors under this application's provider count as registered.
				 if (provider.get("provider").toString().equals(Constants.PROVIDER_ID)){
					 JSONArray sensors = (JSONArray)provider.get("sensors");
					 for (int j = 0; j < sensors.length(); j++){
						 JSONObject sensor = (JSONObject) sensors.get(j);
						 if (sensor.get("sensor").toString().equals(this.id)){
							 return true;
						 }
					 }
				 }
			 }
			 return false;
		 }
		 else return false;
	}
}
