/*
 * Builds and parses the command that deletes an IR device, using a 6-byte payload: the EXECUTE
 * state, a 4-byte big-endian id and the end flag.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class DeleteIRDevicePdu extends CommandPdu {

	public DeleteIRDevicePdu(byte[] header, byte[] data) {
		super(header, data);
	}
	
	public static DeleteIRDevicePdu Create(int id)
	{
		// The header size bytes are therefore 0 and 6.
		int dataSize = 1 + 4 + 1;
		byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
		byte dataSizeLow = (byte) (dataSize & 0x00FF);
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_DELETE_IR_DEVICE, 
				dataSizeHigh, 
				dataSizeLow 
		};
		
		byte[] data = new byte[dataSize];
		data[0] = CommandPdu.EXECUTE;
		data[1] = (byte) ((id & 0xFF000000) >> 24);
		data[2] = (byte) ((id & 0x00FF0000) >> 16);
		data[3] = (byte) ((id & 0x0000FF00) >> 8);
		data[4] = (byte) (id & 0x000000FF);

		data[dataSize-1] = MESSAGE_CONTROL_END_DATA_FLAG;
		return new DeleteIRDevicePdu(header, data);
	}
	/**
	 * Reads back the id that Create wrote in bytes 1 to 4.
	 */
	public int getId()
	{
		int res = (0xFF & data[1]) << 24;
		res |= (0xFF & data[2]) << 16;
		res |= (0xFF & data[3]) << 8;
		res |= 0xFF & data[4];
		return res;
	}
}
