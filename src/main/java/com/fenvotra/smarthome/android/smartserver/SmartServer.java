/*
 * Models one gateway connection: start opens a UserInterfacePort to the stored address and port,
 * observes it, and relays its events to this object's own observers. A CONNECTED ConnectionState
 * event marks the server connected, sends the SetUsername command and a main config file request,
 * then is forwarded; other connection states only clear the connected flag. The send methods write
 * through that port, so start must have run first.
 */
package com.fenvotra.smarthome.android.smartserver;

import com.fenvotra.smarthome.android.common.Observable;
import com.fenvotra.smarthome.android.common.Observer;
import com.fenvotra.smarthome.android.smartserver.protocol.GetImagePdu;
import com.fenvotra.smarthome.android.smartserver.protocol.ImageCommandPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.MainConfigFilePduAsk;
import com.fenvotra.smarthome.android.smartserver.protocol.SetIntegerPdu;
import com.fenvotra.smarthome.android.smartserver.protocol.StringCommandPdu;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent a SmartServer or the Offline Demo Mode if the isOffLineDemo variable is true
 * 
 */
public class SmartServer extends Observable implements Observer {

	// #region SmartGatewayState
	public static enum SmartGatewayState { UNKNOWN, CREATED, STARTED, STOPPED, STARTED_STANDBY };
	
	// #region Attributes
	private boolean isOffLineDemo = false;
	private String _name = "UnkownName";
	private byte[] _ipAddress = null;
	public String ipAddressString = "";
	private byte[] _mask;
	private byte[] _routerGateway;
	private int _port;	
	private UserInterfacePort userInterfacePort;
	private boolean _isConnected = false;

	protected SmartGatewayState gatewayState;
	// #endregion

	public SmartServer(String name){
		setName(name);
		gatewayState = SmartGatewayState.CREATED;
	}

	/**
	 * Returns the manager's active server, which is a DemoOfflineSmartServer until another is made
	 * active, rather than creating an instance.
	 */
	public static SmartServer getInstance(){
		return SmartServerManager.getInstance().getActiveSmartServer();
	}

	public boolean start(){

		// Stopping and detaching the previous port first keeps two ports from delivering events to
		// this server after a restart.
		if (userInterfacePort != null){
			userInterfacePort.removeAllObservers();
			userInterfacePort.stop();
		}

		// The state becomes STARTED before any connection exists; start returns true without
		// waiting, and isConnected turns true only when the CONNECTED event arrives.
		gatewayState = SmartGatewayState.STARTED;

		userInterfacePort = new UserInterfacePort(getIpAddressString(), getPort());
		userInterfacePort.addObserver(this);
		userInterfacePort.start();

		return true;
	}

	public boolean stop(){

		gatewayState = SmartGatewayState.STOPPED;
		_isConnected = false;

		// Observers are removed before stopping so the closing port no longer reaches this server;
		// the port field itself is kept.
		if (userInterfacePort != null){
			userInterfacePort.removeAllObservers();
			userInterfacePort.stop();
		}

		return true;
	}

	public void startStandby(){
		gatewayState = SmartGatewayState.STARTED_STANDBY;
	}

	public void stopStandby(){
		gatewayState = SmartGatewayState.STARTED;
	}

	/**
	 * Each field below 10 gets one leading zero, so month 3 becomes "03" while 12 stays "12"; the
	 * year is used as given and seconds are always "00".
	 */
	public void setDateTime(int year, int month,
			int day, int hour,
			int minute) {

		String monthString;
		String dayString;
		String hourString;
		String minuteString;

		if (month < 10)
			monthString = "0"+month;
		else
			monthString = ""+month;

		if (day < 10)
			dayString = "0"+day;
		else
			dayString = ""+day;

		if (hour < 10)
			hourString = "0"+hour;
		else
			hourString = ""+hour;

		if (minute < 10)
			minuteString = "0"+minute;
		else
			minuteString = ""+minute;

		// Format is YYYYMMDD.HHMMSS
		String commandDate = year+monthString+dayString+"."+hourString+minuteString+"00";

		sendCommandDataString("SetDateTime", commandDate);

	}

	/**
	 * Set the int value of an ID.
	 * 
	 * @param idName
	 *                The idName to set the int value in the smart gateway
	 * @param value
	 *                The new value in int type
	 */
	public void setInt(String idName, int value) {
		// NORMAL COMMANDS
		System.out.println("id:" + idName + " = " + value);
		// idName must parse as a long; a name such as "Lamp" throws NumberFormatException, and a
		// call before start fails on the null port, both caught and printed with nothing sent.
		try {
			long id = Long.parseLong(idName);
			userInterfacePort.sendPdu(SetIntegerPdu.Create(id, value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setString(String idName, String value) {
		// NORMAL COMMANDS
		System.out.println("id:" + idName + " = " + value);
	}

	/**
	 * Unlike setInt, this has no catch, so calling it before start throws NullPointerException to
	 * the caller.
	 */
	public void sendCommandDataString(String commandName, String commandData) {
		StringCommandPdu pdu = StringCommandPdu.Create(commandName,
				commandData);
		userInterfacePort.sendPdu(pdu);
	}

	public void sendCommandDataImage(String commandName, byte[] commandData) {
		ImageCommandPdu pdu = ImageCommandPdu.Create(commandName, commandData);
		userInterfacePort.sendPdu(pdu);
	}

	@Override
	public void notifyChange(String idname, int oldValue, int newValue) {
		notifyObservers(idname, oldValue, newValue);
	}

	private List<String> iTachList = new ArrayList<String>();

	/**
	 * Returns the internal list itself, so changes made by the caller are seen here.
	 */
	public List<String> getKnownITachHardwareName() {
		return iTachList;
	}

	@Override
	public void notifyChange(Observable.NotificationType notifType, String idname, Object value) {
		// The username command goes out before the config request, and both precede forwarding, so
		// observers receive CONNECTED only after the requests are sent.
		if (idname.equals("ConnectionState")){
			if (value == UserPort.ConnectionState.CONNECTED){
				_isConnected = true;
				sendCommandDataString("SetUsername", "SDK");
				userInterfacePort.sendPdu(MainConfigFilePduAsk.Create());
				notifyObservers(notifType, idname, value);
			}
			else{
				_isConnected = false;
			}

		}
		else
		{
			notifyObservers(notifType, idname, value);
		}
	}

	// #region Getters and Setters
	public boolean isOffLineDemoMode() {
		return isOffLineDemo;
	}

	public void setIsOffLineDemoMode(boolean value) {
		isOffLineDemo = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public byte[] getIpAddress() {
		return _ipAddress;
	}
	
	/**
	 * Uses the byte array only when it has exactly four bytes; otherwise the public
	 * ipAddressString field is returned as set.
	 */
	public String getIpAddressString(){
		if (_ipAddress == null || _ipAddress.length != 4){
			return ipAddressString;
		}
		return ""+unsignedByteToInt(_ipAddress[0])+"."+
				unsignedByteToInt(_ipAddress[1])+"."+
				unsignedByteToInt(_ipAddress[2])+"."+
				unsignedByteToInt(_ipAddress[3]);
	}
	
	/**
	 * Masks off sign extension, so a byte stored as -56 yields 200 rather than -56.
	 */
	private static int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	}

	public void setIpAddress(byte[] ipAddress) {
		this._ipAddress = ipAddress;
	}

	public byte[] getMask() {
		return _mask;
	}

	public void setMask(byte[] mask) {
		this._mask = mask;
	}

	public byte[] getRouterGateway() {
		return _routerGateway;
	}

	public void setRouterGateway(byte[] routerGateway) {
		this._routerGateway = routerGateway;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		this._port = port;
	}

	public boolean isConnected(){
		return _isConnected;
	}

	public void requestImage(String imageFileName) {
		GetImagePdu pdu = GetImagePdu.Create(imageFileName);
		userInterfacePort.sendPdu(pdu);
	}

	public void requestService(String serviceName){
		StringCommandPdu pdu = StringCommandPdu.Create("RequestService", serviceName);
		userInterfacePort.sendPdu(pdu);
	}

	public void unrequestService(String serviceName){
		StringCommandPdu pdu = StringCommandPdu.Create("UnrequestService", serviceName);
		userInterfacePort.sendPdu(pdu);
	}
	// #endregion
}
