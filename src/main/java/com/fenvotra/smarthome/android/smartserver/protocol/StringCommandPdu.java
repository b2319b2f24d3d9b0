/*
 * Carries a named string notification. The payload holds the name length as a 4-byte big-endian
 * integer, the name bytes, the data length in the same form, the data bytes and the end flag.
 * Create encodes both strings with the platform default charset, while the getters decode as
 * UTF-8. Each getter walks the payload from offset 0, rereading the name length, and returns an
 * empty string when a stored length does not fit what remains.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.UnsupportedEncodingException;

public class StringCommandPdu extends UserPortPdu
{
    public StringCommandPdu(byte header[], byte data[])
    {
        super(header, data);
    }

    public static StringCommandPdu Create(String notificationName,
            String notificationData)
    {
        byte notificationNameBuffer[] = notificationName.getBytes();
        byte notificationDataBuffer[] = notificationData.getBytes();
        // The extra 9 bytes are the two length fields and the end flag. For name "scene" and data
        // "on", dataSize is 16: the name sits at 4-8, the data length at 9-12, the data at 13-14
        // and the flag at 15.
        int dataSize=4+notificationNameBuffer.length+4+notificationDataBuffer.length+1;
        
        // Only the low 16 bits of dataSize reach the header, though the length fields inside the
        // payload are 32-bit.
        byte dataSize1 = (byte) ((dataSize >> 8) & 0xFF);
        byte dataSize0 = (byte) (dataSize & 0xFF); 
        byte header[] = new byte[HEADER_EXPECTED_LENGH];
        header[0] = MESSAGE_CONTROL_START_FLAG;
        header[1] = 1;
        header[2] = 0;
        header[3] = MESSAGE_ID_STRING_NOTIFICATION;
        header[4] = dataSize1;
        header[5] = dataSize0;
        
        byte data[]=new byte[dataSize];
        // dataindex moves past each field as it is written, so the data length directly follows
        // the name.
        int dataindex=0;
        data[dataindex++]=(byte) ((notificationNameBuffer.length >> 24) & 0xFF);
        data[dataindex++]=(byte) ((notificationNameBuffer.length >> 16) & 0xFF);
        data[dataindex++]=(byte) ((notificationNameBuffer.length >> 8) & 0xFF);
        data[dataindex++]=(byte) ((notificationNameBuffer.length) & 0xFF);
        System.arraycopy(notificationNameBuffer,0,data,dataindex,notificationNameBuffer.length);
        dataindex+=notificationNameBuffer.length;
        data[dataindex++]=(byte) ((notificationDataBuffer.length >> 24) & 0xFF);
        data[dataindex++]=(byte) ((notificationDataBuffer.length >> 16) & 0xFF);
        data[dataindex++]=(byte) ((notificationDataBuffer.length >> 8) & 0xFF);
        data[dataindex++]=(byte) ((notificationDataBuffer.length) & 0xFF);
        System.arraycopy(notificationDataBuffer,0,data,dataindex,notificationDataBuffer.length);
        data[dataSize - 1] = MESSAGE_CONTROL_END_DATA_FLAG;
        
        return new StringCommandPdu(header,data);
    }
    
    public String getNotificationName()
    {
        if (data.length > 4)
        {
            int dataindex=0;
            int notificationNameBufferLength=0;
            notificationNameBufferLength |= (data[dataindex] & 0xFF) << 24;
            notificationNameBufferLength |= ((data[++dataindex] & 0xFF) << 16);
            notificationNameBufferLength |= ((data[++dataindex] & 0xFF) << 8);
            notificationNameBufferLength |= (data[++dataindex] & 0xFF);
            // A zero or negative name length, or one longer than the bytes after the first length
            // field, gives "".
            if (notificationNameBufferLength > 0
                    && notificationNameBufferLength <= data.length - 4)
            {
                byte notificationNameBuffer[] = new byte[notificationNameBufferLength];
                // The pre-increment moves dataindex from 3 to 4, the first name byte.
                System.arraycopy(data,++dataindex,
                        notificationNameBuffer, 0,
                        notificationNameBuffer.length);
                String result="";
                try
                {
                    result = new String(notificationNameBuffer, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    result=new String(notificationNameBuffer);
                }                    
                return result;
            } else
                return "";
        } else
            return "";
    }

    public String getNotificationData()
    {
        if(data.length>4)
        {
            int dataindex=0;
            int notificationNameBufferLength=0;
            notificationNameBufferLength |= (data[dataindex] & 0xFF) << 24;
            notificationNameBufferLength |= ((data[++dataindex] & 0xFF) << 16);
            notificationNameBufferLength |= ((data[++dataindex] & 0xFF) << 8);
            notificationNameBufferLength |= (data[++dataindex] & 0xFF);
            // The bound data.length-8 leaves room for the second 4-byte length field after the
            // name; a zero name length also gives "", so the data of a message with an empty name
            // cannot be read.
            if(notificationNameBufferLength>0 && notificationNameBufferLength<=data.length-8)
            {
                // dataindex is 3 here, so adding 1 plus the name length lands on the data length
                // field; with a 5-byte name it moves to 9.
                dataindex+=1+notificationNameBufferLength;
                int notificationDataBufferLength=0;
                notificationDataBufferLength |= (data[dataindex] & 0xFF) << 24;
                notificationDataBufferLength |= ((data[++dataindex] & 0xFF) << 16);
                notificationDataBufferLength |= ((data[++dataindex] & 0xFF) << 8);
                notificationDataBufferLength |= (data[++dataindex] & 0xFF);
                // After the reads, dataindex points at the last length byte, so
                // data.length-dataindex-1 counts the bytes after the field, end flag included; in
                // the example that is 16-12-1=3, so a data length of 2 passes.
                if(notificationDataBufferLength<0 || notificationDataBufferLength>data.length-dataindex-1)
                    return "";
                byte notificationDataBuffer[] = new byte[notificationDataBufferLength];
                // The pre-increment moves to the first data byte, offset 13 in the example.
                System.arraycopy(data,++dataindex,
                        notificationDataBuffer, 0,
                        notificationDataBuffer.length);
                String result="";
                try
                {
                    result = new String(notificationDataBuffer, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    result=new String(notificationDataBuffer);
                }                    
                return result;
            }
            else
                return "";
        }
        else
            return "";
    }
}
