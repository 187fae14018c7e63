/*
 * Holds server and Sentilo settings, read once from PropertiesCache when the interface
 * initializes, and builds Sentilo URLs on port 8081 from them.
 */
package com.obdenor.wsn.utils;

public interface Constants {
	
	/*server*/
	static final String WSN_URI                          = PropertiesCache.getInstance().getProperty("wsn_uri");
	static final String PROVIDER_ID                      = PropertiesCache.getInstance().getProperty("provider_id");
	static final String AUTH_TOKEN                       = PropertiesCache.getInstance().getProperty("auth_token");
	
    /*sentilo*/
    static final String SENTILO_SERVER_IP                = PropertiesCache.getInstance().getProperty("sentilo_server_ip");
    /**
     * Interface fields initialize in textual order, so SENTILO_SERVER_IP and PROVIDER_ID must stay
     * declared above these URLs.
     */
    static final String SENTILO_CATALOG_URL 			 = "http://"+SENTILO_SERVER_IP+":8081/catalog/"+PROVIDER_ID;
    static final String SENTILO_DATA_URL 			     = "http://"+SENTILO_SERVER_IP+":8081/data/"+PROVIDER_ID;
    /**
     * Unlike its neighbours, this ends at catalog/ without the provider id.
     */
    static final String SENTILO_CATALOG_DATA_URL 		 = "http://"+SENTILO_SERVER_IP+":8081/catalog/";
    static final String SENTILO_ALERT_URL                = "http://"+SENTILO_SERVER_IP+":8081/catalog/alert/"+PROVIDER_ID;
}
