/*
 * Base for command messages whose first data byte holds the command state (EXECUTE, SUCCESS or
 * FAIL), read and overwritten in place.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class CommandPdu extends UserPortPdu{
	public static final byte SUCCESS = 1;
	public static final byte FAIL = 2;
	public static final byte EXECUTE = 0;

	public CommandPdu(byte[] header, byte[] data) {
		super(header, data);
	}
	public byte getCommandState()
	{
		return data[0];
	}
	public void setCommandState(byte commandState)
	{
		data[0] = commandState;
	}
}
