/*
 * Builds and parses the command that creates an IR device. Create packs an emitter id, a type and
 * a name into one EXECUTE frame. The getters read the id back directly and decode the two strings
 * lazily, caching each one.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class CreateIRDevicePdu extends CommandPdu {

	public CreateIRDevicePdu(byte[] header, byte[] data) {
		super(header, data);
	}
	
	/**
	 * Layout: state, 4-byte emitter id, type length, type bytes, name length, name bytes, end
	 * flag. Lengths are UTF-8 byte counts cut to one byte.
	 */
	public static CreateIRDevicePdu Create(int irEmmiterResourceID, String devType, String deviceName)
	{
		try
		{			
			// A null type or name throws here; only an encoding failure is caught, and it gives
			// null.
			byte[] devTypeBytes = devType.getBytes("UTF-8");
			byte[] deviceNameBytes = deviceName.getBytes("UTF-8");
			// The mask keeps the low byte, so a 300-byte type becomes length 44 and only its first
			// 44 bytes are copied.
			int devTypeLen = devTypeBytes.length & 0x0ff;
			int deviceNameLen = deviceNameBytes.length & 0x0ff;
			// Example: type "TV" and name "Lamp" give 1+4+1+2+1+4+1 = 14 data bytes.
			int dataSize = 1 + 4 + 1 + devTypeLen + 1 + deviceNameLen + 1;
			byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
			byte dataSizeLow = (byte) (dataSize & 0x00FF);
			byte[] header = new byte[] { 
					MESSAGE_CONTROL_START_FLAG, 
					1/*channel id*/, 
					0, 
					MESSAGE_ID_CREATE_IR_DEVICE, 
					dataSizeHigh, 
					dataSizeLow 
			};
			
			byte[] data = new byte[dataSize];
			data[0] = CommandPdu.EXECUTE;
			// The emitter id is stored big-endian in bytes 1 to 4, which getId() reads back.
			data[1] = (byte) ((irEmmiterResourceID & 0xFF000000) >> 24);
			data[2] = (byte) ((irEmmiterResourceID & 0x00FF0000) >> 16);
			data[3] = (byte) ((irEmmiterResourceID & 0x0000FF00) >> 8);
			data[4] = (byte) (irEmmiterResourceID & 0x000000FF);
			
			data[5] = (byte) devTypeLen;
			System.arraycopy(devTypeBytes, 0, data, 6, devTypeLen);
			int deviceNameDataIndex = 6 + devTypeLen;
			data[deviceNameDataIndex] = (byte) deviceNameLen;
			System.arraycopy(deviceNameBytes, 0, data, deviceNameDataIndex+1, deviceNameLen);

			data[dataSize-1] = MESSAGE_CONTROL_END_DATA_FLAG;
			return new CreateIRDevicePdu(header, data);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	public int getId()
	{
		int res = (0xFF & data[1]) << 24;
		res |= (0xFF & data[2]) << 16;
		res |= (0xFF & data[3]) << 8;
		res |= 0xFF & data[4];
		return res;
	}
	private String devType="";
	public String getDevType()
	{
		// An empty string also marks the value as not yet decoded, so an empty type is parsed
		// again on each call.
		if (this.devType.equals("") && data.length > 5){
			int devTypeLength = data[5] & 0xFF;
			// A length byte that claims more bytes than remain gives "" and caches nothing.
			if (devTypeLength > data.length - 6)
				return this.devType;
			byte[] devTypeBytes = new byte[devTypeLength];
			System.arraycopy(data, 6, devTypeBytes, 0, devTypeLength);
			try {
				this.devType = new String(devTypeBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return this.devType;
	}
	private String deviceName="";
	public String getDeviceName()
	{
		if (this.deviceName.equals("") && data.length > 5){
			int devTypeLength = data[5] & 0xFF;
			// The name's length byte sits right after the type bytes, at index 6 plus the type
			// length.
			int deviceNameDataIndex = 6 + devTypeLength;
			if (deviceNameDataIndex >= data.length)
				return this.deviceName;
			int deviceNameLen = data[deviceNameDataIndex] & 0xFF;
			if (deviceNameLen > data.length - deviceNameDataIndex - 1)
				return this.deviceName;
			byte[] deviceNameBytes = new byte[deviceNameLen];
			System.arraycopy(data, deviceNameDataIndex+1, deviceNameBytes, 0, deviceNameLen);
			try {
				this.deviceName = new String(deviceNameBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return this.deviceName;
	}
}
