package com.obdenor.wsn.components;

import com.obdenor.wsn.gui.MainApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class SensorNetwork
 *
 */
public class SensorNetwork {
	private URL url;							// URL of the network's device list
	private String xml;							// XML of available devices
	private HashMap<String, Mote> motes;		// List of active motes in the network
	
	static Logger logger;
	
	/**
	 * SensorNetwork constructor.
	 * @param url	URL of the network's device list
	 */
	public SensorNetwork(String url){
		logger = Logger.getLogger(MainApp.class.getName());
		this.motes = new HashMap<String, Mote>();
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			logger.severe("Wrong URL:" + url);
		}
		// The constructor blocks on the HTTP fetch, the mote pings and the registrations before
		// returning.
		findMotes();
		registerMotes();
	}
	
	/**
	 * Finds active motes in the network and adds them to the Motes list
	 */
	public synchronized void findMotes(){
		logger.info("Getting XML...");
		xml = getXML();
		logger.info("XML Obtained");
		
		if (xml == null){
			logger.warning("No motes detected in the network");
			return;
		}
		
		logger.info("Parsing XML...");
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setExpandEntityReferences(false);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			
			NodeList moteList = doc.getElementsByTagName("node");
			for (int i = 0; i < moteList.getLength(); i++){
				// A failing entry is logged and skipped, so the remaining motes are still checked.
				try {
					Element mote = (Element) moteList.item(i);
					String ip = mote.getElementsByTagName("ip").item(0).getTextContent();
					String prefix = mote.getElementsByTagName("prefix").item(0).getTextContent();
					String[] list = ip.split(":");
					// The mote ID is the last IPv6 group parsed as hex and printed in decimal, so
					// "fe80::212:7401" gives 29697.
					String id = Long.toString(Long.parseLong(list[list.length - 1], 16)); 
				
					logger.info("Found Mote " + id);	
					// Motes already in the map are skipped, so a refresh only adds newcomers unless
					// the map is cleared first.
					if (!motes.containsKey(id)){
						// Ping mote to ensure it is active
						logger.info("Checking mote..." + id);
						Request request = new Request(null);
						request.setType(CoAP.Type.CON);
						request.setToken(new byte[0]);
						request.setURI("coap://[" + ip + "]");
					
						// Waits at most 3000 ms; a live mote answers the ping with a Reset, which marks the
						// request rejected, or with a response; neither within the wait means it is down.
						Response response = request.send().waitForResponse(3000);
						request.cancel();

						if (response != null || request.isRejected()){
							logger.info("Mote " + id + " is alive");
							logger.info("Adding Mote " + id + "...");
							Mote moteObj = new Mote(id, ip, prefix);	// Add mote
							// Motes whose discovery returns null are not stored.
							if (moteObj.discover()) // If mote is discovered
									motes.put(id, moteObj);		// Add mote to list
						}
						else{
							logger.warning("Mote " + id + " is down");
						}
					}
				}
				catch (Exception e){
					logger.warning("Skipping mote entry " + i + ": " + e);
				}
			}
			
			logger.info("Done.");
		}		
		catch (Exception e){
			logger.severe("Error parsing XML: " + e);
		}
	}
	
	/**
	 * Gets a mote by ID
	 * @param id	ID of the finding motes
	 * @return	Mote object with the corresponding ID, null if not found in the list of motes
	 */
	public synchronized Mote getMote(String id){
		if (motes.containsKey(id))
			return motes.get(id);
		else
			return null;
	}
	
	/**
	 * Gets the list of active motes
	 * @return	HashMap of the active motes in the network
	 */
	public synchronized HashMap<String, Mote> getAllMotes(){	
		return this.motes;	
	}
	
	/**
	 * Gets the XML with devices connected to the network web
	 * @return	String with XML data
	 */
	private synchronized String getXML(){	
		String result = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)this.url.openConnection();		
			conn.setRequestMethod("GET");
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				// readLine strips line breaks, so lines are joined directly; this is fine for XML
				// markup.
				result += line;
			}
			rd.close();
		}
		catch (Exception e){
			// A null return means the list could not be fetched; an empty page returns an empty
			// string.
			return null;
		}
		finally {
			// Releases the connection on every path, a failed read included.
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}
	
	/**
	 * Register all motes
	 */
	public void registerMotes() {
		logger.info("Starting Registering motes...");
		// Not synchronized, so it runs against whatever the map holds at this moment.
		for (Mote m:motes.values()){
			m.registerSensors();
		}
		logger.info("Done.");
	}
	
	/**
	 * Delete all motes
	 */
	public void deleteAllMotes(){
		logger.info("Stopping Observations...");
		for (Mote m:motes.values())
			m.stopObserve();
		logger.info("Deleting Motes...");
		motes.clear();
	}
}
