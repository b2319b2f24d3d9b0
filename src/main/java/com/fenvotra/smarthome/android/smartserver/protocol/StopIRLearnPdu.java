/*
 * Builds and reads a fixed 6-byte request that stops infrared learning: a zero flags byte, the
 * learner resource id as a 4-byte big-endian integer at offsets 1-4, and the end flag at offset 5.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class StopIRLearnPdu extends CommandPdu
{

	public StopIRLearnPdu(byte header[], byte data[])
	{
		super(header, data);
	}

	public static StopIRLearnPdu Create(int irLearnerResourceID)
	{

		// The size is below 256, so the high length byte in the header stays 0.
		int staticDataSize = 1 + 4 + 1;

		byte dataSize1 = 0;
		byte dataSize0 = (byte) (staticDataSize & 0xFF);
		byte header[] = new byte[HEADER_EXPECTED_LENGH];
		header[0] = MESSAGE_CONTROL_START_FLAG;
		header[1] = 1;
		header[2] = 0;
		header[3] = MESSAGE_ID_STOP_IR_LEARN;
		header[4] = dataSize1;
		header[5] = dataSize0;
		byte data[] = new byte[staticDataSize];

		data[0] = 0; // flags;

		data[1] = (byte) ((irLearnerResourceID >> 24) & 0xFF);
		data[2] = (byte) ((irLearnerResourceID >> 16) & 0xFF);
		data[3] = (byte) ((irLearnerResourceID >> 8) & 0xFF);
		data[4] = (byte) ((irLearnerResourceID) & 0xFF);

		data[5] = MESSAGE_CONTROL_END_DATA_FLAG;

		return new StopIRLearnPdu(header, data);
	}

	public int getIRLearnerResourceID()
	{
		int irLearnerResourceIds = 0;

		// The id is rebuilt as a signed int, so an id written as -1 reads back as -1.
		irLearnerResourceIds |= ((data[1] & 0xFF) << 24);
		irLearnerResourceIds |= ((data[2] & 0xFF) << 16);
		irLearnerResourceIds |= ((data[3] & 0xFF) << 8);
		irLearnerResourceIds |= (data[4] & 0xFF);

		return irLearnerResourceIds;
	}
}
