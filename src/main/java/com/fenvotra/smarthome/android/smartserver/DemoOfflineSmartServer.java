package com.fenvotra.smarthome.android.smartserver;

/**
 * The Offline Demo Mode entry of the server list: a SmartServer with the isOffLineDemo variable
 * set to true.
 */
public class DemoOfflineSmartServer extends SmartServer {

	public DemoOfflineSmartServer(){
		super("Offline Demo");
		// The manager's server list tests this flag to tell the demo entry apart.
		setIsOffLineDemoMode(true);
	}
}
