/*
 * Holds the lazily created single instance that tracks known gateways and which one is active,
 * starting with a DemoOfflineSmartServer as both. start opens a UDP discovery port and observes
 * it; each IpConfigSend result becomes a SmartServer inserted at the front of the list and
 * announced as a NEW "SmartServer" event. Changing the active server raises a flag that callers
 * read and then clear.
 */
package com.fenvotra.smarthome.android.smartserver;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.common.Observer;
import com.fenvotra.smarthome.android.smartserver.protocol.IpConfigSend;

import java.util.ArrayList;
import java.util.List;

public class SmartServerManager extends Observable implements Observer{

	private static SmartServerManager instance;
	private List<SmartServer> smartServerList;
	private SmartServer currentActiveSmartServer;
	private UserDiscoveryPort discoveryPort = null;
	private boolean wasTheServerChanged = false;


	private SmartServerManager(){
		currentActiveSmartServer = new DemoOfflineSmartServer();
		smartServerList = new ArrayList<SmartServer>();
		smartServerList.add(currentActiveSmartServer);
	}

	public static SmartServerManager getInstance(){
		if (instance == null){
			instance = new SmartServerManager();
		}

		return instance;
	}

	public boolean wasTheServerChanged(){
		return wasTheServerChanged;
	}

	public void wasTheServerChangedClearFlag(){
		wasTheServerChanged = false;
	}
	
	public boolean start(){
		try{
		
			// A port not in STARTED state, such as one RESTARTING after a socket error, is
			// discarded and replaced; a STARTED one is reused, so repeated start calls keep a
			// single socket.
			if (discoveryPort != null && discoveryPort.getUserPortState() != UserPort.UserPortState.STARTED){
				discoveryPort.stop();
				discoveryPort = null;
			}

			if (discoveryPort == null){
				// 27101 is the gateways' discovery port, where UserDiscoveryPort's broadcast goes.
				discoveryPort = new UserDiscoveryPort(27101);
				discoveryPort.addObserver(this);
				discoveryPort.start();
			}
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public boolean stop(){

		if (discoveryPort != null){
			discoveryPort.stop();
			discoveryPort.removeObserver(this);
			discoveryPort = null;
		}

		return true;
	}

	/**
	 * Leaves one fresh demo entry, a different object from the demo server the constructor made
	 * active.
	 */
	public void removeKnownSmartServers (){
		smartServerList.clear();
		smartServerList.add(new DemoOfflineSmartServer());
	}

	public List<SmartServer> getKnownSmartServers(){
		return smartServerList;
	}

	public void SearchSmartGateways(){
		System.out.println("SmartServerManager::Search for new SmartServers");
		// Should empty the list before doing a new search!
		removeKnownSmartServers ();        

		// Without a started discovery port the list is still cleared but no search goes out;
		// replies arrive later through notifyChange.
		if (discoveryPort != null){
			// The local copy keeps the thread on this port even if stop nulls the field meanwhile.
			final UserDiscoveryPort port = discoveryPort;

			new Thread(new Runnable() {
				@Override
				public void run() {
					port.SendSearchBroadcast();
				}
			}).start();		
		}
	}

	public SmartServer getActiveSmartServer(){
		return currentActiveSmartServer;
	}

	public void setActiveSmartServer(SmartServer active){
		// Only stop the smartserver that we are leaving, don't stop the Demo one
		if (currentActiveSmartServer != null && !(currentActiveSmartServer instanceof DemoOfflineSmartServer)){
			currentActiveSmartServer.stop();
		}

		// The new server is not started here, and the flag is set even when the same server is
		// passed again.
		currentActiveSmartServer = active;
		wasTheServerChanged = true;
	}

	// #region IObserver
	@Override
	public void notifyChange(String idname, int oldValue, int newValue) {

	}

	@Override
	public void notifyChange(NotificationType notifType,
			String idname, Object value) {

		if (idname.equalsIgnoreCase("SearchSmartServerResult") && value instanceof IpConfigSend){
			SmartServer newServer = new SmartServer(((IpConfigSend)value).getServerName());

			newServer.setIpAddress(((IpConfigSend)value).getIp());
			newServer.setMask(((IpConfigSend)value).getMask());
			newServer.setRouterGateway(((IpConfigSend)value).getGateway());
			newServer.setPort(((IpConfigSend)value).getPort());
			// Index 0 keeps the newest results first and the demo entry last; repeated replies
			// from one gateway add separate entries.
			smartServerList.add(0,newServer);

			notifyObservers(Observable.NotificationType.NEW, "SmartServer", newServer);
		}
	}

	// #endregion
}
