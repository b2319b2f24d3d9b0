/*
 * Builds and parses a message that carries a network configuration and a server name. Create packs
 * four 4-byte addresses, a 16-bit port, a 16-bit name length, the name bytes and the end flag into
 * the payload, and writes the message id and the big-endian payload length into the header. The
 * getters read the same fixed offsets back, so Create and each getter must use matching offsets.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class IpConfigSend extends UserPortPdu 
{
    
    public IpConfigSend(byte header[],byte data[])
    {
        super(header,data);
    }
    
    public static IpConfigSend Create(String ServerName,byte ip[],byte mask[],byte gateway[],byte dns[],int port)
    {
        // The fixed part is 21 bytes: ip at 0-3, mask at 4-7, gateway at 8-11, dns at 12-15, port
        // at 16-17 and name length at 18-19, with the end flag last; the name sits at offset 20,
        // between the length and the flag.
        int staticDataSize=4+4+4+4+2+2+1;
        // getBytes() with no charset argument encodes with the platform default charset.
        byte servernameBytes[]=ServerName.getBytes();
        int dataSize=staticDataSize+servernameBytes.length;
            
        // The payload size is split into two bytes, high byte first; for the name "abc" dataSize
        // is 24, so header[4] is 0, header[5] is 24, and the end flag lands at data[23].
        byte dataSize1 = (byte) ((dataSize >> 8) & 0xFF);
        byte dataSize0 = (byte) (dataSize & 0xFF);
        byte header[]=new byte[HEADER_EXPECTED_LENGH];
        header[0]=MESSAGE_CONTROL_START_FLAG;
        header[1]=1;
        header[2]=0;
        header[3]=MESSAGE_ID_IP_CONFIGS_SEND;
        header[4]=dataSize1;
        header[5]=dataSize0;
        byte data[]=new byte[dataSize];
        // Each address array is expected to hold 4 bytes; a shorter one leaves the rest of its
        // slot zero.
        System.arraycopy(ip,0,data,0,ip.length);
        System.arraycopy(mask,0,data,4,mask.length);
        System.arraycopy(gateway,0,data,8,gateway.length);
        System.arraycopy(dns,0,data,12,dns.length);
        byte portHigh=(byte) ((port >> 8) & 0xFF);
        byte portLow= (byte) (port & 0xFF);
        byte servernameLen1=(byte) ((servernameBytes.length >> 8) & 0xFF);
        byte servernameLen0=(byte) (servernameBytes.length & 0xFF);
        data[16]=portHigh;
        data[17]=portLow;
        data[18]=servernameLen1;
        data[19]=servernameLen0;
        System.arraycopy(servernameBytes, 0,data, 20, servernameBytes.length);
        data[dataSize-1] = MESSAGE_CONTROL_END_DATA_FLAG;
        return new IpConfigSend(header,data);
    }
    
    public String getServerName()
    {
        // A payload with only the 21 fixed bytes has an empty name and is reported as "Invalid
        // Name", as is a stored length that runs past the payload.
        if(data.length>(4+4+4+4+2+2+1))
        {
            int len=data[18];
            len=len<<8;
            len|=data[19]&0xFF;
            if(len>0 && len<=data.length-20)
            {
                byte serverNameData[]=new byte[len];
                System.arraycopy(data, 20, serverNameData, 0, serverNameData.length);
                return new String(serverNameData);
            }
            else
                return "Invalid Name";
        }
        else
            return "Invalid Name";
    }
    
    public byte[] getIp()
    {
        byte ip[]=new byte[4];
        System.arraycopy(data, 0, ip, 0, ip.length);
        return ip;
    }
    
    public byte[] getMask()
    {
        byte mask[]=new byte[4];
        System.arraycopy(data, 4, mask, 0, mask.length);
        return mask;
    }
    
    public byte[] getGateway()
    {
        byte gateway[]=new byte[4];
        System.arraycopy(data, 8, gateway, 0, gateway.length);
        return gateway;
    }
    
    public byte[] getDns()
    {
        byte dns[]=new byte[4];
        System.arraycopy(data, 12, dns, 0, dns.length);
        return dns;
    }
    
    public int getPort()
    {
        // Both bytes are masked, so the port reads back as 0 to 65535.
        int port=data[16]&0xFF;
        port=port<<8;
        port|=data[17]&0xFF;
        return port;
    }
}
