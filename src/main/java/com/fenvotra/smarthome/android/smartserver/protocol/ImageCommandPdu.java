/*
 * Builds and parses image notification frames. A frame holds a 4-byte name length, the name, a
 * 4-byte image length, the image and the end flag, with lengths big-endian. The getters walk the
 * same layout from the start and check each length against the bytes left.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class ImageCommandPdu extends UserPortPdu{
	public ImageCommandPdu(byte[] header, byte[] data) {
		super(header, data);
	}
	
	public static ImageCommandPdu Create(String notificationName, byte[] notificationImage)
	{
		// A null name or image throws here; the name uses the platform default charset.
		byte[] notificationNameBytes = notificationName.getBytes();
		// Example: a 5-byte name and a 1000-byte image give 4+5+4+1000+1 = 1014, header size 0x03
		// 0xF6.
		int dataSize = 4 + notificationNameBytes.length + 4 + notificationImage.length + 1;
		byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
		byte dataSizeLow = (byte) (dataSize & 0x00FF);
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_IMAGE_NOTIFICATION, 
				dataSizeHigh, 
				dataSizeLow 
		};
		
		byte[] data = new byte[dataSize];
		int dataindex = 0;
		data[dataindex++] = (byte) ((notificationNameBytes.length & 0xFF000000) >> 24);
		data[dataindex++] = (byte) ((notificationNameBytes.length & 0x00FF0000) >> 16);
		data[dataindex++] = (byte) ((notificationNameBytes.length & 0x0000FF00) >> 8);
		data[dataindex++] = (byte) (notificationNameBytes.length & 0x000000FF);
		System.arraycopy(notificationNameBytes, 0, data, dataindex, notificationNameBytes.length);
		dataindex += notificationNameBytes.length;
		data[dataindex++] = (byte) ((notificationImage.length & 0xFF000000) >> 24);
		data[dataindex++] = (byte) ((notificationImage.length & 0x00FF0000) >> 16);
		data[dataindex++] = (byte) ((notificationImage.length & 0x0000FF00) >> 8);
		data[dataindex++] = (byte) (notificationImage.length & 0x000000FF);
		System.arraycopy(notificationImage, 0, data, dataindex, notificationImage.length);
		data[dataSize-1] = MESSAGE_CONTROL_END_DATA_FLAG;
		return new ImageCommandPdu(header, data);
	}
	public String getNotificationName()
	{
		if (data.length >= 4){
			int dataindex = 0;
			int notificationNameLength = (0xFF & data[dataindex++]) << 24;
			notificationNameLength |= (0xFF & data[dataindex++]) << 16;
			notificationNameLength |= (0xFF & data[dataindex++]) << 8;
			notificationNameLength |= 0xFF & data[dataindex++];
			// An empty or overrunning name gives "" instead of null.
			if (notificationNameLength >0 && notificationNameLength <= data.length - dataindex)
			{
				byte[] notificationNameBytes = new byte[notificationNameLength];
				System.arraycopy(data, dataindex++, notificationNameBytes, 0, notificationNameBytes.length);
				try 
				{
					return new String(notificationNameBytes, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return new String(notificationNameBytes);
				}
			}
		}
		return "";
	}
	public byte[] getNotificationImage()
	{
		if (data.length >= 4){
			int dataindex = 0;
			int notificationNameLength = (0xFF & data[dataindex++]) << 24;
			notificationNameLength |= (0xFF & data[dataindex++]) << 16;
			notificationNameLength |= (0xFF & data[dataindex++]) << 8;
			notificationNameLength |= 0xFF & data[dataindex++];
			// Subtracting another 4 ensures the image length field fits after the name before it
			// is read.
			if (notificationNameLength >0 && notificationNameLength <= data.length - dataindex - 4)
			{
				dataindex += notificationNameLength;
				int notificationDataLength = (0xFF & data[dataindex++]) << 24;
				notificationDataLength |= (0xFF & data[dataindex++]) << 16;
				notificationDataLength |= (0xFF & data[dataindex++]) << 8;
				notificationDataLength |= 0xFF & data[dataindex++];
				// A zero image length gives an empty array; a negative or overrunning one gives
				// null.
				if (notificationDataLength < 0 || notificationDataLength > data.length - dataindex)
					return null;
				byte[] notificationDataBytes = new byte[notificationDataLength];
				System.arraycopy(data, dataindex++, notificationDataBytes, 0, notificationDataBytes.length);
				return notificationDataBytes;
			}
		}
		return null;
	}
}
