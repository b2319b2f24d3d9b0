/*
 * Builds and parses file-transfer frames that carry a UTF-8 name and raw file bytes behind two
 * 4-byte big-endian lengths. Create writes the frame; getFilename and getFiledata re-read the
 * lengths each time and return null when a length does not fit the data.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class FilePdu extends UserPortPdu {
	public FilePdu(byte[] header, byte[] data) {
		super(header, data);
	}

	/**
	 * Returns null for null arguments. Layout: 4-byte name length, 4-byte file length, a 0x1 byte,
	 * name bytes, file bytes; no end flag. A frame past the header's 16-bit size is null too.
	 */
	public static FilePdu Create(String filename, byte[] filedata)
	{	
		if (filename == null || filedata == null)
			return null;
		
		byte[] filenameBytes = filename.getBytes(Charset.forName("UTF-8"));
		int filenameLen = filenameBytes.length;
		int filedataLen = filedata.length;
		int dataSize = 1;
		if (filedata != null)
			dataSize = 2*4 + 1 + filenameLen + filedataLen;//2* because it is a list
		// Example: a 10-byte name needs 9+10 bytes of overhead, so a file of 65516 bytes fits
		// (65535) and 65517 bytes gives null.
		if (dataSize > 0xFFFF)
			return null;
		byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
		byte dataSizeLow = (byte) (dataSize & 0x00FF);
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_USER_FILE, 
				dataSizeHigh, 
				dataSizeLow 
		};
		
		byte[] data = new byte[dataSize];
		data[0] = (byte) ((filenameLen & 0xFF000000) >> 24);
		data[1] = (byte) ((filenameLen & 0x00FF0000) >> 16);
		data[2] = (byte) ((filenameLen & 0x0000FF00) >> 8);
		data[3] = (byte) (filenameLen & 0x000000FF);
		data[4] = (byte) ((filedataLen & 0xFF000000) >> 24);
		data[5] = (byte) ((filedataLen & 0x00FF0000) >> 16);
		data[6] = (byte) ((filedataLen & 0x0000FF00) >> 8);
		data[7] = (byte) (filedataLen & 0x000000FF);
		data[8] = 0x1;
		System.arraycopy(filenameBytes, 0, data, 9, filenameLen);
		System.arraycopy(filedata, 0, data, 9 + filenameLen, filedataLen);
		
		return new FilePdu(header, data);
	}
	public String getFilename()
	{
		if (data.length > 9){
			int filenameLen = (0xFF & data[0]) << 24;
			filenameLen |= (0xFF & data[1]) << 16;
			filenameLen |= (0xFF & data[2]) << 8;
			filenameLen |= 0xFF & data[3];
			// The name must be non-empty and fit after the 9 leading bytes.
			if (filenameLen >0 && filenameLen <= data.length - 9)
			{
				byte[] filenameBytes = new byte[filenameLen];
				System.arraycopy(data, 9, filenameBytes, 0, filenameLen);
				try {
					return new String(filenameBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// The fallback decodes with the platform default charset.
					return new String(filenameBytes);
				}
			}
		}
		return null;
	}
	public byte[] getFiledata()
	{
		if (data.length > 9){
			int filenameLen = (0xFF & data[0]) << 24;
			filenameLen |= (0xFF & data[1]) << 16;
			filenameLen |= (0xFF & data[2]) << 8;
			filenameLen |= 0xFF & data[3];
			int filedataLen = (0xFF & data[4]) << 24;
			filedataLen |= (0xFF & data[5]) << 16;
			filedataLen |= (0xFF & data[6]) << 8;
			filedataLen |= 0xFF & data[7];
			// Here a zero name length is accepted, but the file must be non-empty and fit after
			// the name.
			if (filenameLen >= 0 && filenameLen <= data.length - 9
					&& filedataLen > 0 && filedataLen <= data.length - 9 - filenameLen)
			{
				byte[] fileBytes = new byte[filedataLen];
				// The 0x1 byte at index 8 is skipped and never checked.
				System.arraycopy(data, 9 + filenameLen, fileBytes, 0, filedataLen);
				return fileBytes;
			}
		}
		return null;
	}
}
