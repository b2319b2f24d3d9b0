/*
 * Wraps a text file as a message payload. Create appends the end flag to the string's bytes and
 * records the total length in the header. getFile and getFileBytes drop that last byte and return
 * the rest, as decoded text or as raw bytes.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class MainConfigFilePdu extends UserPortPdu
{
    public MainConfigFilePdu(byte header[], byte data[])
    {
        super(header, data);
    }
    
    public static MainConfigFilePdu Create(String fileBytes)
    {
	// Encoded with the platform default charset, while getFile decodes as UTF-8.
	byte fileBytesBuffer[] = fileBytes.getBytes();
	int dataSize = fileBytesBuffer.length + 1;
	
	// Only the low 16 bits of dataSize reach the header; a 10-byte file gives dataSize 11, so
	// header[4] is 0 and header[5] is 11.
	byte dataSize1 = (byte) ((dataSize >> 8) & 0xFF);
	byte dataSize0 = (byte) (dataSize & 0xFF);
	byte header[] = new byte[HEADER_EXPECTED_LENGH];
	header[0] = MESSAGE_CONTROL_START_FLAG;
	header[1] = 1;
	header[2] = 0;
	header[3] = MESSAGE_ID_MAIN_CONFIG_FILE;
	header[4] = dataSize1;
	header[5] = dataSize0;
	byte data[] = new byte[dataSize];
	System.arraycopy(fileBytesBuffer, 0, data, 0, fileBytesBuffer.length);
	data[dataSize - 1] = MESSAGE_CONTROL_END_DATA_FLAG;
	return new MainConfigFilePdu(header, data);
    }
    
    public String getFile()
    {
	// A payload that holds only the end flag, or nothing, gives an empty string here and null from
	// getFileBytes.
	if (data.length > 1)
	{
	    int fileBytesLength = data.length - 1;
	    if (fileBytesLength > 0)
	    {
		byte[] fileBytes = new byte[fileBytesLength];
		System.arraycopy(data, 0, fileBytes, 0,
			fileBytes.length);
		String result="";
        try
        {
            result = new String(fileBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            result=new String(fileBytes);
        }        
		return result;
	    } else
		return "";
	} else
	    return "";
    }
    
    public byte[] getFileBytes()
    {
	if (data.length > 1)
	{
	    int fileBytesLength = data.length - 1;
	    if (fileBytesLength > 0)
	    {
		byte[] fileBytes = new byte[fileBytesLength];
		System.arraycopy(data, 0, fileBytes, 0,
			fileBytes.length);
		return fileBytes;
	    } else
		return null;
	} else
	    return null;
    }
}
