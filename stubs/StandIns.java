/*
 * Starts the stand-ins of the hosts the gateway needs: motes 2 and 3, the border router's node
 * list and Sentilo; runs until stopped.
 */
package stubs;

import com.obdenor.wsn.utils.PropertiesCache;

/**
 * Starts every stand-in.
 *
 */
public class StandIns {
	
	/**
	 * Starts the motes, the node list and Sentilo
	 * @param args	unused
	 * @throws Exception	when a port can't be bound
	 */
	public static void main(String[] args) throws Exception {
		new Motes(2, 3);
		new NodeList();
		new Sentilo(PropertiesCache.getInstance().getProperty("auth_token"));
		System.out.println("Stand-ins started: motes 2 and 3, node list on 8080, Sentilo on 8081");
	}
}
