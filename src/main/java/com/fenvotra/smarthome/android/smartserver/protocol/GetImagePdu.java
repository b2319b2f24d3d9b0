/*
 * Builds and parses the request for an image by name: a 4-byte big-endian name length, the name
 * bytes and the end flag.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class GetImagePdu extends UserPortPdu{

	public GetImagePdu(byte[] header, byte[] data) {
		super(header, data);
	}
	
	public static GetImagePdu Create(String imageName)
	{
		// getBytes() without a charset encodes with the platform default, while getImageName
		// decodes with UTF-8.
		byte[] imageNameBytes = imageName.getBytes();
		// Example: the name "cam.png" (7 bytes) gives 4+7+1 = 12 data bytes.
		int dataSize = 4 + imageNameBytes.length + 1;
		byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
		byte dataSizeLow = (byte) (dataSize & 0x00FF);
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_GET_IMAGE, 
				dataSizeHigh, 
				dataSizeLow 
		};
		
		byte[] data = new byte[dataSize];
		int dataindex = 0;
		data[dataindex++] = (byte) ((imageNameBytes.length & 0xFF000000) >> 24);
		data[dataindex++] = (byte) ((imageNameBytes.length & 0x00FF0000) >> 16);
		data[dataindex++] = (byte) ((imageNameBytes.length & 0x0000FF00) >> 8);
		data[dataindex++] = (byte) (imageNameBytes.length & 0x000000FF);

		System.arraycopy(imageNameBytes, 0, data, dataindex, imageNameBytes.length);
		data[dataSize-1] = MESSAGE_CONTROL_END_DATA_FLAG;
		
		return new GetImagePdu(header, data);
	}
	public String getImageName()
	{
		if (data.length >= 4){
			int dataindex = 0;
			int imageNameLength = (0xFF & data[dataindex++]) << 24;
			imageNameLength |= (0xFF & data[dataindex++]) << 16;
			imageNameLength |= (0xFF & data[dataindex++]) << 8;
			imageNameLength |= 0xFF & data[dataindex++];
			// After the length is read, dataindex is 4, where the name starts; a bad length gives
			// "" rather than null.
			if (imageNameLength >0 && imageNameLength <= data.length - dataindex)
			{
				byte[] imageNameBytes = new byte[imageNameLength];
				System.arraycopy(data, dataindex++, imageNameBytes, 0, imageNameBytes.length);
				try 
				{
					return new String(imageNameBytes, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return new String(imageNameBytes);
				}
			}
		}
		return "";
	}

}
