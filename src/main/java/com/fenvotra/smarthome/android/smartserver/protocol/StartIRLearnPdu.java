/*
 * Builds and parses a request to start learning an infrared command. The payload holds a flags
 * byte, a learner resource id and a device id (each a 4-byte big-endian integer), a one-byte name
 * length, the UTF-8 command name and the end flag. Create returns null only when UTF-8 encoding
 * throws. getCommandName decodes the name once and keeps it in a field for later calls.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class StartIRLearnPdu extends UserPortPdu
{

	public StartIRLearnPdu(byte header[], byte data[])
	{
		super(header, data);
	}

	public static StartIRLearnPdu Create(int irLearnerResourceID,
			int deviceID, String commandName)
	{
		try
		{
			byte commandNameBuffer[];
			commandNameBuffer = commandName.getBytes("UTF-8");
			// The length field is one byte, so only the low 8 bits are kept: a 300-byte name is
			// recorded as 44, and only its first 44 bytes are copied.
			int commandNameBufferLength = commandNameBuffer.length & 0xFF;

			// flags, resource id, device id, name length, name, end flag
			int dataSize = 9 + 1 + commandNameBufferLength + 1;

			// For the name "Power" the payload is 16 bytes, with the name at offsets 10-14 and the
			// end flag at 15.
			byte dataSize1 = (byte) ((dataSize >> 8) & 0xFF);
			byte dataSize0 = (byte) (dataSize & 0xFF);
			byte header[] = new byte[HEADER_EXPECTED_LENGH];
			header[0] = MESSAGE_CONTROL_START_FLAG;
			header[1] = 1;
			header[2] = 0;
			header[3] = MESSAGE_ID_START_IR_LEARN;
			header[4] = dataSize1;
			header[5] = dataSize0;
			byte data[] = new byte[dataSize];

			data[0] = 0; // flags;

			data[1] = (byte) ((irLearnerResourceID >> 24) & 0xFF);
			data[2] = (byte) ((irLearnerResourceID >> 16) & 0xFF);
			data[3] = (byte) ((irLearnerResourceID >> 8) & 0xFF);
			data[4] = (byte) ((irLearnerResourceID) & 0xFF);

			data[5] = (byte) ((deviceID >> 24) & 0xFF);
			data[6] = (byte) ((deviceID >> 16) & 0xFF);
			data[7] = (byte) ((deviceID >> 8) & 0xFF);
			data[8] = (byte) ((deviceID) & 0xFF);

			data[9] = (byte) commandNameBufferLength;

			System.arraycopy(commandNameBuffer, 0, data,
					10, commandNameBufferLength);

			data[dataSize - 1] = MESSAGE_CONTROL_END_DATA_FLAG;

			return new StartIRLearnPdu(header, data);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public int getIRLearnerResourceId()
	{
		int irLearnerResourceIds = 0;

		irLearnerResourceIds |= ((data[1] & 0xFF) << 24);
		irLearnerResourceIds |= ((data[2] & 0xFF) << 16);
		irLearnerResourceIds |= ((data[3] & 0xFF) << 8);
		irLearnerResourceIds |= (data[4] & 0xFF);

		return irLearnerResourceIds;
	}

	public int getDeviceId()
	{
		int deviceIds = 0;

		deviceIds |= ((data[5] & 0xFF) << 24);
		deviceIds |= ((data[6] & 0xFF) << 16);
		deviceIds |= ((data[7] & 0xFF) << 8);
		deviceIds |= (data[8] & 0xFF);

		return deviceIds;
	}

	/**
	 * Cache for getCommandName; an empty string marks it as not yet decoded, so a name that
	 * decodes to "" is decoded again on every call.
	 */
	private String commandName = "";

	public String getCommandName()
	{
		if (commandName.equals(""))
		{
			int commandNamePropertyDataIndex = 9;
			int commandNameLength = data[commandNamePropertyDataIndex] & 0xFF;
			byte[] commandNameData = new byte[commandNameLength];
			int commandNameDataIndex = commandNamePropertyDataIndex + 1;
			System.arraycopy(data, commandNameDataIndex, commandNameData, 0,
					commandNameData.length);
			try
			{
				commandName = new String(commandNameData, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				// If decoding fails, the cache stays empty and an empty string is returned.
				e.printStackTrace();
			}

		}
		return commandName;
	}
}
