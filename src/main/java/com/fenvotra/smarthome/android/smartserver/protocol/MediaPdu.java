/*
 * Packs a named binary blob into a message and reads it back. The payload starts with the name
 * length and the data length, each a 4-byte big-endian integer, then a byte set to 1, then the
 * UTF-8 name, then the data. Create returns null when either argument is null. Both getters
 * recompute the offsets from the stored lengths and return null when the payload is too short or a
 * length is out of range.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class MediaPdu extends UserPortPdu
{
    public MediaPdu(byte header[], byte data[])
    {
        super(header, data);
    }
    
    public static MediaPdu Create(String name, byte mediadata[])
    {
	if (name != null)
	{
	    if (mediadata != null)
	    {
		byte nameBuffer[] = name.getBytes(Charset.forName("UTF-8"));
		int mediaNameBufferLength = nameBuffer.length;
		int mediaDataLength = mediadata.length;
		
		// The 9 covers the two 4-byte lengths plus the byte at offset 8; no end flag is appended.
		// For the name "a.png" and 100 data bytes, dataSize is 114, the name fills offsets 9-13
		// and the data fills 14-113.
		int dataSize = 9 + mediaNameBufferLength + mediaDataLength;
		
		// Only the low 16 bits of dataSize reach the header, while the length fields inside the
		// payload use the full 32 bits.
		byte dataSize1 = (byte) ((dataSize >> 8) & 0xFF);
		byte dataSize0 = (byte) (dataSize & 0xFF);
		byte header[] = new byte[HEADER_EXPECTED_LENGH];
		header[0] = MESSAGE_CONTROL_START_FLAG;
		header[1] = 1;
		header[2] = 0;
		header[3] = MESSAGE_ID_USER_FILE;
		header[4] = dataSize1;
		header[5] = dataSize0;
		byte data[] = new byte[dataSize];
		data[0] = (byte) ((mediaNameBufferLength >> 24) & 0xFF);
		data[1] = (byte) ((mediaNameBufferLength >> 16) & 0xFF);
		data[2] = (byte) ((mediaNameBufferLength >> 8) & 0xFF);
		data[3] = (byte) (mediaNameBufferLength & 0xFF);
		data[4] = (byte) ((mediaDataLength >> 24) & 0xFF);
		data[5] = (byte) ((mediaDataLength >> 16) & 0xFF);
		data[6] = (byte) ((mediaDataLength >> 8) & 0xFF);
		data[7] = (byte) (mediaDataLength & 0xFF);
		data[8] = 1;
		System.arraycopy(nameBuffer, 0, data, 9,
			mediaNameBufferLength);
		System.arraycopy(mediadata, 0, data,
			9 + mediaNameBufferLength, mediaDataLength);
		
		return new MediaPdu(header, data);
	    } else
		return null;
	} else
	    return null;
    }
    
    public byte[] getMediadata()
    {
	if (data.length > 9)
	{
	    int mediaFileNameLength = 0;
	    
	    mediaFileNameLength |= (data[0] & 0xFF) << 24;
	    mediaFileNameLength |= (data[1] & 0xFF) << 16;
	    mediaFileNameLength |= (data[2] & 0xFF) << 8;
	    mediaFileNameLength |= (data[3] & 0xFF);
	    
	    int mediaFileDataLength = 0;
	    
	    mediaFileDataLength |= (data[4] & 0xFF) << 24;
	    mediaFileDataLength |= (data[5] & 0xFF) << 16;
	    mediaFileDataLength |= (data[6] & 0xFF) << 8;
	    mediaFileDataLength |= (data[7] & 0xFF);
	    
	    // The sum is taken as a long, so two large lengths cannot wrap to a negative int and pass
	    // the bound check; an empty blob is treated as invalid.
	    if (mediaFileDataLength > 0 && mediaFileNameLength >= 0
		    && 9L + mediaFileNameLength + mediaFileDataLength <= data.length)
	    {
		byte mediaFileDataBuffer[] = new byte[mediaFileDataLength];
		
		System.arraycopy(data, 9 + mediaFileNameLength,
			mediaFileDataBuffer, 0, mediaFileDataBuffer.length);
		return mediaFileDataBuffer;
		
	    } else
		return null;
	    
	} else
	    return null;
    }
    
    public String getMedianame()
    {
	if (data.length > 9)
	{
	    int mediaFileNameLength = 0;
	    
	    mediaFileNameLength |= (data[0] & 0xFF) << 24;
	    mediaFileNameLength |= (data[1] & 0xFF) << 16;
	    mediaFileNameLength |= (data[2] & 0xFF) << 8;
	    mediaFileNameLength |= (data[3] & 0xFF);
	    
	    // A zero name length gives null, as does a length longer than the bytes after offset 9.
	    if (mediaFileNameLength > 0 && mediaFileNameLength <= data.length - 9)
	    {
		byte mediaFileNameBuffer[] = new byte[mediaFileNameLength];
		System.arraycopy(data, 9, mediaFileNameBuffer, 0,
			mediaFileNameLength);
		String result = "";
		try
		{
		    result = new String(mediaFileNameBuffer, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
		    e.printStackTrace();
		    result = new String(mediaFileNameBuffer);
		}
		return result;
		
	    } else
		return null;
	} else
	    return null;
    }
}
