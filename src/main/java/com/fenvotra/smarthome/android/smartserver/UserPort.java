/*
 * Runs a port's work on one background thread and tracks two states: a lifecycle state that drives
 * the loop and a connection state that is reported to observers. start() sets STARTED and launches
 * mainCycle. mainCycle calls the subclass's init() and then repeats runProtected() for as long as
 * the state stays STARTED. An interrupt makes the thread call shutdown() and end. Any other
 * exception, or a subclass call to restart(), moves the port to RESTARTING, waits restartWaitTime
 * and begins another init() pass.
 */
package com.fenvotra.smarthome.android.smartserver;

import com.fenvotra.smarthome.android.common.Observable;

public abstract class UserPort extends Observable{
	private ConnectionState connectionState;

	public enum ConnectionState {
		UNKOWN, CONNECTING, CONNECTED, DISCONNECTED, CONNECTING_STANDBY, CONNECTED_STANDBY, RESTARTING
	}
	public enum UserPortState {
		UNKNOWN, CREATED, STARTED, STOPPED, RESTARTING
	}
	private Thread thread;
	protected UserPortState state;
	public UserPort() {
		state = UserPortState.CREATED;
		connectionState = ConnectionState.DISCONNECTED;
	}
	protected abstract void init();
	protected abstract void shutdown();
	public ConnectionState getConnectionState(){
		return connectionState;
	}
	protected void setConnectionState(ConnectionState _connectionState){
		// Observers are notified only on a change, so setting the same state twice sends one EDIT
		// event.
		if (this.connectionState != _connectionState){
			this.connectionState = _connectionState;
			notifyObservers(NotificationType.EDIT,"ConnectionState", connectionState);
		}
	}
	public UserPortState getUserPortState()
	{
		return state;
	}
	public boolean start() {
		try {
			// A live thread means the port is already running, so a second start() creates no
			// second loop; a finished thread is replaced.
			if (thread != null) {
				if (thread.isAlive())
				{
					return true;
				}
				thread.interrupt();
			}
			state = UserPortState.STARTED;
			thread = new Thread(mainCycle);
			thread.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean stop()
	{
		try {
			// If start() was never called, thread is null, so the interrupt throws and this
			// returns false with the state already STOPPED.
			state = UserPortState.STOPPED;
			thread.interrupt();
			// Closing the port ends a read that blocks, which the interrupt alone does not.
			shutdown();
			thread = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	protected abstract void runProtected() throws InterruptedException;
	private Runnable mainCycle = new Runnable() {
		public void run() {
			while (state != UserPortState.STOPPED){
				init();
				try
				{
					
					// Runs only while STARTED; in RESTARTING the pass goes straight to the wait
					// below.
					while (state == UserPortState.STARTED) {
						runProtected();
					}
				} 
				catch(InterruptedException e) {
					e.printStackTrace();
					shutdown();
					state = UserPortState.STOPPED;
					return;
				}
				catch (Exception e) {
					e.printStackTrace();
					state = UserPortState.RESTARTING;
				}
				if (state == UserPortState.RESTARTING){
					try {
						Thread.sleep(restartWaitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
						shutdown();
						state = UserPortState.STOPPED;
					}
				}
			}
		}
	};
	protected long restartWaitTime = 10*1000;//10 seconds
	protected void restart(Exception e, String additionalInfo) 
	{
		System.out.println(this.getClass().getName() + "::" + e.getClass().getName() + " : " + additionalInfo);
		this.setConnectionState(ConnectionState.RESTARTING);
		this.shutdown();
		// Leaving STARTED ends the inner loop once the current runProtected() returns, so
		// mainCycle then sleeps and calls init() again.
		this.state = UserPortState.RESTARTING;
		this.restartWaitTime = 10 * 1000;// 10 seconds
	}
}
