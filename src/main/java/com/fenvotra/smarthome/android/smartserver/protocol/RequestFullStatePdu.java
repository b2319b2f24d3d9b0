/*
 * Builds a full-state request: the header carries the get-full-state id and length 1, and the
 * payload holds only the end flag.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class RequestFullStatePdu extends UserPortPdu
{
    
    public RequestFullStatePdu(byte header[], byte data[])
    {
	super(header, data);
    }
    
    public static RequestFullStatePdu Create()
    {
	byte dataSize1 = 0;
	byte dataSize0 = 1;
	byte header[] = new byte[HEADER_EXPECTED_LENGH];
	header[0] = MESSAGE_CONTROL_START_FLAG;
	header[1] = 1;
	header[2] = 0;
	header[3] = MESSAGE_ID_GET_FULL_STATE;
	header[4] = dataSize1;
	header[5] = dataSize0;
	byte data[] = new byte[1];
	data[0] = MESSAGE_CONTROL_END_DATA_FLAG;
	return new RequestFullStatePdu(header, data);
    }
}
