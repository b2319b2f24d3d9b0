/*
 * Builds a fixed request with no payload: the header declares one data byte, and that byte is the
 * end flag.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class IpConfigAsk extends UserPortPdu{

	public IpConfigAsk(byte[] header, byte[] data) {
		super(header, data);
	}
	public static IpConfigAsk Create()
	{
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_IP_CONFIG_ASK, 
				0, 
				1 
		};
		byte[] data = new byte[] { MESSAGE_CONTROL_END_DATA_FLAG };
		return new IpConfigAsk(header, data);
	}
}
