/*
 * Encodes an id and a value into a fixed 7-byte payload and decodes them again: bytes 0-3 hold the
 * id big-endian, bytes 4-5 hold the value big-endian, and byte 6 is the end flag.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class SetIntegerPdu extends UserPortPdu
{

	public SetIntegerPdu(byte header[], byte data[])
	{
		super(header, data);
	}

	public static SetIntegerPdu Create(long id, int value)
	{

		int staticDataSize = 4 + 2 + 1;

		byte dataSize1 = 0;
		byte dataSize0 = (byte) (staticDataSize & 0xFF);
		byte header[] = new byte[HEADER_EXPECTED_LENGH];
		header[0] = MESSAGE_CONTROL_START_FLAG;
		header[1] = 1;
		header[2] = 0;
		header[3] = MESSAGE_ID_SET_INTEGER_32;
		header[4] = dataSize1;
		header[5] = dataSize0;
		byte data[] = new byte[staticDataSize];

		// Only the low 32 bits of id and the low 16 bits of value are stored; a value of 70000
		// (0x11170) reads back as 4464 (0x1170).
		byte idByte0 = (byte) ((id >> 24) & 0xFF);
		byte idByte1 = (byte) ((id >> 16) & 0xFF);
		byte idByte2 = (byte) ((id >> 8) & 0xFF);
		byte idByte3 = (byte) ((id) & 0xFF);

		data[0] = idByte0;
		data[1] = idByte1;
		data[2] = idByte2;
		data[3] = idByte3;

		byte valueByte1 = (byte) ((value >> 8) & 0xFF);
		byte valueByte0 = (byte) (value & 0xFF);

		data[4] = valueByte1;
		data[5] = valueByte0;
		
		data[6] = MESSAGE_CONTROL_END_DATA_FLAG;

		return new SetIntegerPdu(header, data);
	}

	public long getId()
	{
		long result = 0;
		// Each byte is widened to long before shifting, so byte 0 cannot sign-extend; an id sent
		// as -1 reads back as 4294967295.
		result |= ((long) (data[0] & 0xFF)) << 24;
		result |= ((long) (data[1] & 0xFF)) << 16;
		result |= ((long) (data[2] & 0xFF)) << 8;
		result |= (long) (data[3] & 0xFF);
		return result;
	}

	public int getValue()
	{
		int value = data[4] & 0xFF;
		value = value << 8;
		value |= data[5] & 0xFF;
		return value;
	}
}
