/*
 * Builds the Swing window that shows every active mote and its sensors, with buttons to refresh
 * the network and to restart or stop each sensor's observation. The logger is set up first; Mote,
 * Sensor and SensorNetwork fetch the same named logger, so the handlers attached here also format
 * their records. Constructing SensorNetwork finds the motes, registers their sensors and starts
 * observing before the frame exists. refreshFrame then rebuilds one panel per mote from the
 * network's map. Refresh clears, finds and registers again; closing the window stops every
 * observation before the JVM exits.
 */
package com.obdenor.wsn.gui;

import com.obdenor.wsn.components.Mote;
import com.obdenor.wsn.components.Sensor;
import com.obdenor.wsn.components.SensorNetwork;
import com.obdenor.wsn.utils.Constants;
import com.obdenor.wsn.utils.MyLogFormatter;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class that creates and handles the application window.
 *
 */
public class MainApp {
	private JFrame frame;						// Main Frame
	private JPanel sensorNetworkPane;			// Panel containing the sensor network tree
	private SensorNetwork wsn;					// Sensor Network data
	public static Logger logger;				// Logger interface
	
	/**
	 * MainApp main method. This method is called to start the application
	 * @param args
	 */
	public static void main(String[] args) {
		// The window and the whole network discovery are built on the event dispatch thread, so
		// nothing is shown until discovery ends.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					MainApp window = new MainApp();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainApp() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Initialize logger
		try {
			logger = Logger.getLogger(MainApp.class.getName());
			logger.setUseParentHandlers(false);
			Handler fileHandler = new FileHandler("WSN.log", true);
			Formatter formatter = new MyLogFormatter();
			fileHandler.setFormatter(formatter);
			logger.addHandler(fileHandler);
					
			ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			logger.addHandler(consoleHandler);
		} catch (Exception e1) {
			// Without WSN.log the records go back to the root handlers, so they still reach the console.
			logger.setUseParentHandlers(true);
			logger.warning("Cannot open WSN.log: " + e1);
		}
		logger.info("Initializing...");
		// Runs findMotes and registerMotes right away, so each unknown mote's ping can hold this
		// thread for up to 3000 ms.
		wsn = new SensorNetwork(Constants.WSN_URI);
		
		frame = new JFrame();
		frame.setMinimumSize(new Dimension(450, 300));
		// Closing only runs windowClosing below, which ends the program with System.exit rather
		// than by disposing the frame.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Every time the window is closed, do some actions before closing
		frame.addWindowListener(new WindowListener(){
			@Override public void windowActivated(WindowEvent arg0) {}
			@Override public void windowClosed(WindowEvent arg0) {}
			@Override public void windowClosing(WindowEvent arg0) {
				// Cancels each sensor's observe relation before the two-second pause and
				// System.exit, which stops every thread.
				wsn.deleteAllMotes();
				logger.info("Closing...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
			@Override public void windowDeactivated(WindowEvent arg0) {}
			@Override public void windowDeiconified(WindowEvent arg0) {}
			@Override public void windowIconified(WindowEvent arg0) {}
			@Override public void windowOpened(WindowEvent arg0) {}
		});
		
		frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
		sensorNetworkPane = new JPanel();
		frame.getContentPane().add(sensorNetworkPane);
		sensorNetworkPane.setLayout(new BoxLayout(sensorNetworkPane, BoxLayout.Y_AXIS));
		
		JPanel panel = new JPanel();
		frame.getContentPane().add(panel);
		
		//Refresh the network on press
		JButton refreshButton = new JButton("Refresh network");
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Clearing comes first because findMotes skips ids already in the map;
				// registerMotes then registers the new sensors and starts observing them.
				wsn.deleteAllMotes();
				wsn.findMotes();
				wsn.registerMotes();
				refreshFrame();
			}
		});
		panel.add(refreshButton);
		frame.setResizable(false);
		
		refreshFrame();
	}
	
	/**
	 * Rebuilds the frame from the current motes in the network
	 */
	public void refreshFrame(){
		// Returns the network's own map, not a copy, so the panels show the motes as they are at
		// this call.
		HashMap<String, Mote> motes = wsn.getAllMotes();
		// Drops the old mote panels so a refresh does not add a second copy of each one.
		sensorNetworkPane.removeAll();
		for (Mote mote: motes.values()){
			JPanel motePane = new JPanel();
			sensorNetworkPane.add(motePane);
			motePane.setLayout(new BoxLayout(motePane, BoxLayout.Y_AXIS));
			motePane.add(Box.createVerticalStrut(20));
			
			JPanel moteTitlePane = new JPanel();
			moteTitlePane.setLayout(new BoxLayout(moteTitlePane, BoxLayout.X_AXIS));
			motePane.add(moteTitlePane);
			
			moteTitlePane.add(Box.createHorizontalGlue());
			
			JLabel moteTitle = new JLabel("Mote " + mote.getId());
			moteTitle.setFont(moteTitle.getFont().deriveFont(20.0f));
			moteTitlePane.add(moteTitle);
			
			moteTitlePane.add(Box.createHorizontalGlue());
			
			ArrayList<Sensor> sensors = mote.getSensors();
			// The final variable lets both button listeners below act on this row's sensor.
			for (final Sensor sensor: sensors){
				JPanel sensorPane = new JPanel();
				motePane.add(sensorPane);
				sensorPane.setLayout(new BoxLayout(sensorPane, BoxLayout.X_AXIS));
				sensorPane.add(Box.createHorizontalStrut(20));
				sensorPane.add(Box.createHorizontalGlue());
				// Every listed sensor has an ID, because Mote.discover leaves out any sensor whose
				// ID stayed null.
				sensorPane.add(new JLabel(sensor.getId()));
				sensorPane.add(Box.createHorizontalStrut(20));
				sensorPane.add(Box.createHorizontalGlue());
				sensorPane.add(new JLabel(sensor.getType()));
				sensorPane.add(Box.createHorizontalStrut(20));
				JButton observe = new JButton("Restart Observe");
				observe.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Cancelling first clears the relation so doObserve's null check passes;
						// registerSensor does nothing once registered, and doObserve observes only
						// after registration succeeds.
						sensor.cancelObserve();
						sensor.registerSensor();
						sensor.doObserve();
					}
				});
				sensorPane.add(observe);
				sensorPane.add(Box.createHorizontalStrut(20));
				
				JButton stopObserve = new JButton("Stop Observe");
				stopObserve.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Only cancels; observation resumes through Restart Observe or a network
						// refresh.
						sensor.cancelObserve();	
					}
				});
				sensorPane.add(stopObserve);
				sensorPane.add(Box.createHorizontalStrut(20));
			}
		}
		// Sizes the frame to the rebuilt panels; it never drops below 450 by 300 and the user
		// cannot resize it.
		frame.pack();
	}
}
