/*
 * Runs the gateway end to end against local mote, node-list and Sentilo servers that each test
 * starts fresh and tears down. Tests build a SensorNetwork or the MainApp window, then check what
 * reaches the recording Sentilo server's catalog and data maps. They also inject per-sensor faults
 * into the motes to check what discovery and registration skip. Readings arrive asynchronously, so
 * checks poll the data map or sleep rather than assert at once.
 */
package com.obdenor.wsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdenor.wsn.components.Mote;
import com.obdenor.wsn.components.Sensor;
import com.obdenor.wsn.components.SensorNetwork;
import com.obdenor.wsn.gui.MainApp;
import com.obdenor.wsn.utils.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Motes;
import stubs.NodeList;
import stubs.Sentilo;

/**
 * The gateway's jobs against the stand-ins of stubs/: motes 2 and 3 alive, mote 4 listed but down.
 *
 */
public class GatewayTest {
	private static final String TEMPERATURE = "Z10002TEMPERATURE";	// A sensor of mote 2
	private Motes motes;				// Motes 2 and 3
	private NodeList nodeList;			// Border router's node list
	private Sentilo sentilo;			// Sentilo, fresh for each test
	private SensorNetwork wsn;			// Network under test
	
	@Before public void startHosts() throws Exception {
		motes = new Motes(2, 3);
		nodeList = new NodeList();
		sentilo = new Sentilo(Constants.AUTH_TOKEN);
	}
	
	/**
	 * wsn stays null when a test only opens the window or its construction threw, so the guard
	 * avoids a NullPointerException that would skip stopping the servers.
	 */
	@After public void stopHosts() {
		if (wsn != null)
			wsn.deleteAllMotes();
		motes.stop();
		nodeList.stop();
		sentilo.stop();
	}
	
	@Test public void discoversLiveMotesWithTheirSensors() {
		wsn = new SensorNetwork(Constants.WSN_URI);
		assertEquals(Set.of("2", "3"), wsn.getAllMotes().keySet());
		assertNull(wsn.getMote("4"));
		Set<String> sensors = new TreeSet<String>();
		for (Sensor sensor: wsn.getMote("2").getSensors())
			sensors.add(sensor.getId() + " " + sensor.getType() + " " + sensor.getComponent());
		assertEquals(Set.of("Z10002BATTERY battery Z10002", TEMPERATURE + " temperature Z10002"), sensors);
	}
	
	@Test public void registersEachSensorOnce() {
		wsn = new SensorNetwork(Constants.WSN_URI);
		JSONArray catalog = sentilo.catalog.get(Constants.PROVIDER_ID);
		// Four entries are two motes times two sensors each.
		assertEquals(4, catalog.length());
		JSONObject entry = catalog.getJSONObject(0);
		assertEquals(entry.getString("sensor").substring(0, 6), entry.getString("component"));
		String mote = entry.getString("component").substring(5);
		// The expected location is built with the same double arithmetic the mote uses, so it
		// matches whatever rounding Java prints, e.g. 41.38 + 2/1000.0 for mote 2.
		assertEquals((41.38 + Integer.parseInt(mote) / 1000.0) + " " + (2.17 + Integer.parseInt(mote) / 1000.0), entry.getString("location"));
		
		wsn.deleteAllMotes();
		wsn.findMotes();
		wsn.registerMotes();
		// The Sentilo server appends every posted sensor, so a length still at four shows that the
		// second registration posted nothing already listed.
		assertEquals(4, catalog.length());
		for (Sensor sensor: wsn.getMote("3").getSensors())
			assertTrue(sensor.isObserved());
	}
	
	@Test public void forwardsReadingsButNotTheObserveAnswer() throws Exception {
		wsn = new SensorNetwork(Constants.WSN_URI);
		waitForReadings(TEMPERATURE, 2);
		for (Object observation: readings(TEMPERATURE))
			Double.parseDouble(((JSONObject) observation).getString("value"));
	}
	
	@Test public void windowListsMotesAndActsOnObservations() throws Exception {
		new MainApp();
		// Takes the most recently created frame, which is the window just opened.
		Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
		assertEquals(List.of("Mote 2", "Mote 3"), moteTitles(frame));
		
		assertTrue(press(frame, TEMPERATURE, "Stop Observe"));
		// Motes notify once a second, so this first wait lets notifications already under way
		// arrive before the count is taken.
		Thread.sleep(2500);
		int stopped = readings(TEMPERATURE).length();
		Thread.sleep(2500);
		// Two and a half seconds with no new reading shows the observation really stopped.
		assertEquals(stopped, readings(TEMPERATURE).length());
		
		assertTrue(press(frame, TEMPERATURE, "Restart Observe"));
		waitForReadings(TEMPERATURE, stopped + 1);
		
		assertTrue(press(frame, TEMPERATURE, "Stop Observe"));
		assertTrue(press(frame, null, "Refresh network"));
		assertEquals(List.of("Mote 2", "Mote 3"), moteTitles(frame));
		// A refresh must restore observation even for the sensor stopped just before it.
		waitForReadings(TEMPERATURE, readings(TEMPERATURE).length() + 1);
	}
	
	@Test public void discoverySkipsOnlyWhatFails() {
		// Nothing listens on port 1, so the node list cannot be read and no mote is found.
		assertTrue(new SensorNetwork("http://127.0.0.1:1/nodes.xml").getAllMotes().isEmpty());
		
		motes.faults.put("2/sensors/temperature", "21.5 C");	// Not JSON: mote 2 is skipped
		motes.faults.put("3/sensors/battery", "");				// No answer: the sensor is left out
		wsn = new SensorNetwork(Constants.WSN_URI);
		assertEquals(Set.of("3"), wsn.getAllMotes().keySet());
		assertEquals(1, wsn.getMote("3").getSensors().size());
		assertEquals("Z10003TEMPERATURE", wsn.getMote("3").getSensors().get(0).getId());
	}
	
	@Test public void registrationFailuresLeaveOnlyThoseSensorsUnregistered() throws Exception {
		// With Sentilo down, registration fails and the sensor must not be marked observed.
		sentilo.stop();
		wsn = new SensorNetwork(Constants.WSN_URI);
		Sensor sensor = wsn.getMote("2").getSensors().get(0);
		assertFalse(sensor.isObserved());
		
		sentilo = new Sentilo("another provider's token");
		// The server answers 401 to the wrong token, so neither registration nor observation may
		// succeed.
		sensor.registerSensor();
		sensor.doObserve();
		assertFalse(sensor.isObserved());
		assertTrue(sentilo.catalog.isEmpty());
		
		sentilo.stop();
		sentilo = new Sentilo(Constants.AUTH_TOKEN);
		motes.faults.put("2/sensors/battery", "");	// Stops answering before its registration
		wsn.registerMotes();
		assertFalse(sensor.isObserved());
		// Three is mote 3's two sensors plus mote 2's temperature, the faulted battery being left
		// out.
		assertEquals(3, sentilo.catalog.get(Constants.PROVIDER_ID).length());
	}
	
	private JSONArray readings(String sensor) {
		// The key matches how the Sentilo server files observations, and the empty default gives
		// length 0 before the first reading.
		return sentilo.data.getOrDefault(Constants.PROVIDER_ID + "/" + sensor, new JSONArray());
	}
	
	private void waitForReadings(String sensor, int count) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, then fails if still short.
		for (int i = 0; i < 100 && readings(sensor).length() < count; i++)
			Thread.sleep(100);
		assertTrue(readings(sensor).length() >= count);
	}
	
	private static List<String> moteTitles(Container container) {
		List<String> titles = new ArrayList<String>();
		for (Component component: container.getComponents()) {
			if (component instanceof JLabel && ((JLabel) component).getText().startsWith("Mote "))
				titles.add(((JLabel) component).getText());
			if (component instanceof Container)
				titles.addAll(moteTitles((Container) component));
		}
		// Sorting makes the result independent of component order in the window.
		titles.sort(null);
		return titles;
	}
	
	/**
	 * Presses the button with the given text in the row of the given sensor, or anywhere for null
	 */
	private static boolean press(Container container, String sensor, String text) {
		// inRow is set only when a label in this same container shows the sensor id, so a button
		// counts only beside its own label.
		boolean inRow = sensor == null;
		// The label is looked for across all children first, since it may come after the button.
		for (Component component: container.getComponents())
			inRow |= component instanceof JLabel && ((JLabel) component).getText().equals(sensor);
		for (Component component: container.getComponents()) {
			if (inRow && component instanceof AbstractButton && ((AbstractButton) component).getText().equals(text)) {
				((AbstractButton) component).doClick();
				return true;
			}
			if (component instanceof Container && press((Container) component, sensor, text))
				return true;
		}
		return false;
	}
}
