/*
 * Frames and parses user port messages: a six-byte header (start flag, protocol version, two-byte
 * big-endian message id, two-byte big-endian data length) followed by that many data bytes. The
 * two createFromPacket methods read a frame from a byte array or a stream, check the start flag
 * and length, split header from data and pass both to createPduFromRawBytes, which picks a
 * subclass by message id. Instances keep the header and data arrays, decode fields from the header
 * on demand and rebuild the frame with getRawBytes.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Classe pái
 */
public class UserPortPdu {

    /**
     * Only the start flag is checked when reading; the end flag is neither checked on input nor
     * appended by getRawBytes.
     */
    public static byte MESSAGE_CONTROL_START_FLAG        = (byte)0xfa;
    public static byte MESSAGE_CONTROL_END_DATA_FLAG     = (byte)0xab;

    /**
     * Ids are compared against the 16-bit id from header bytes 2 and 3; every constant here fits
     * in the low byte, so a match needs byte 2 to be zero.
     */
    public static byte MESSAGE_ID_KEEPALIVE              = (byte)0x00;
    public static byte MESSAGE_ID_SET_PIN                = (byte)0x01;
    public static byte MESSAGE_ID_ASK_PIN                = (byte)0x02;
    public static byte MESSAGE_ID_PIN_VALUE_NOTIFY       = (byte)0x03;
    public static byte MESSAGE_ID_PIN_PROGRESS_NOTIFY    = (byte)0x04;
    
    public static byte MESSAGE_ID_GET_FULL_STATE         = (byte)0x06;

    public static byte MESSAGE_ID_SEND_FILE              = (byte)0x10;
    public static byte MESSAGE_ID_GET_FILE               = (byte)0x11;
    public static byte MESSAGE_ID_FILE_NOTIFY            = (byte)0x12;

    public static byte MESSAGE_ID_SEND_SMS               = (byte)0x20;
    public static byte MESSAGE_ID_SEND_SMS_REPORT        = (byte)0x21;

    public static byte MESSAGE_ID_IP_CONFIG_ASK          = (byte)0x30;
    public static byte MESSAGE_ID_IP_CONFIGS_SEND        = (byte)0x31;
    public static byte MESSAGE_ID_IP_CONFIGS_SET         = (byte)0x32;

    public static byte MESSAGE_ID_MAIN_CONFIG_FILE_ASK   = (byte)0x40;
    public static byte MESSAGE_ID_MAIN_CONFIG_FILE       = (byte)0x41;

    public static byte MESSAGE_ID_SET_INTEGER_32         = (byte)0x42;

    public static byte MESSAGE_ID_RESOURCES_PARTIAL_CHANGE = (byte)0x43;
    public static byte MESSAGE_ID_STRING_NOTIFICATION      = (byte)0x44;
    public static byte MESSAGE_ID_IMAGE_NOTIFICATION       = (byte)0x45;

    public static byte MESSAGE_ID_GET_IMAGE                = (byte)0x46;
    public static byte MESSAGE_ID_MEDIA_PDU                = (byte)0x47;

    public static byte MESSAGE_ID_USER_FILE                = (byte)0x50;
    public static byte MESSAGE_ID_FILE_ASK                 = (byte)0x51;

    public static byte MESSAGE_ID_AUDIO_BROADCAST          = (byte)0x52;
    public static byte MESSAGE_ID_AUDIO_MEDIA              = (byte)0x53;
    public static byte MESSAGE_ID_VIDEO_MEDIA              = (byte)0x54;

    public static byte MESSAGE_ID_CREATE_IR_DEVICE         = (byte)0x60;
    public static byte MESSAGE_ID_DELETE_IR_DEVICE         = (byte)0x61;
    public static byte MESSAGE_ID_START_IR_LEARN           = (byte)0x62;
    public static byte MESSAGE_ID_STOP_IR_LEARN            = (byte)0x63;
    public static byte MESSAGE_ID_IR_LEARN_SUCCESS         = (byte)0x64;
    public static byte MESSAGE_ID_IR_LEARN_FAIL            = (byte)0x65;    


    /**
     * Bytes 0 to 5 of each frame; createFromPacket copies exactly this many before the data.
     */
    public static int HEADER_EXPECTED_LENGH                = 6;

    protected byte [] header;
    protected byte [] data;

    /**
     * Both arrays are kept by reference, and getHeader and getData return those same arrays, so a
     * change made through either is seen by this object.
     */
    public UserPortPdu(byte [] header, byte [] data)
    {
        this.header = header;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public byte [] getHeader(){
        return header;
    }

    public int getProtocolVersion(){
        return header[1];
    }

    public int getMessageID(){
        int ret;

        // Big-endian: header bytes 0x00 and 0x62 give 98, the start-IR-learn id; masking with 0xff
        // keeps bytes of 0x80 and above from turning negative.
        ret = header[2] & 0xff;
        ret = ret << 8;
        ret = ret | (header[3] & 0xff);

        return ret;
    }

    public int getDataLenght(){
        int messageDataLen;

        // Same big-endian decode for the data length, giving 0 to 65535; bytes 0x01 and 0x00 give
        // 256.
        messageDataLen = header[4] & 0xff;
        messageDataLen = messageDataLen << 8;
        messageDataLen = messageDataLen | (header[5] & 0xff);

        return messageDataLen;
    }

    public byte [] getRawBytes()
    {
        // Rebuilds the frame as the header followed directly by the data, with nothing between or
        // after them.
        byte [] rawBytes = new byte[ header.length + data.length];

        System.arraycopy(header, 0, rawBytes, 0, header.length);
        System.arraycopy(data, 0, rawBytes, header.length, data.length);

        return rawBytes;
    }

    public static UserPortPdu createPduFromRawBytes(byte[] header, byte [] data)
    {
        int messageId = header[2] & 0xff;
        messageId = messageId << 8;
        messageId = messageId | (header[3] & 0xff);

        // Each byte constant widens to its positive int, so header bytes 0x00 0x42 give 66 and
        // select SetIntegerPdu; header and data pass to the subclass unchanged, except for
        // keepalive, which builds its own.
        if(messageId == MESSAGE_ID_KEEPALIVE) {
            return KeepAlivePdu.Create();
        }
        else if(messageId == MESSAGE_ID_IP_CONFIG_ASK) {
            return new IpConfigAsk(header, data);
        }
        else if(messageId == MESSAGE_ID_IP_CONFIGS_SEND) {
            return new IpConfigSend(header, data);
        }
        else if(messageId == MESSAGE_ID_IP_CONFIGS_SET) {
            return new IpConfigSet(header, data);
        }
        else if(messageId == MESSAGE_ID_MAIN_CONFIG_FILE_ASK) {
            return new MainConfigFilePduAsk(header, data);
        }
        else if(messageId == MESSAGE_ID_MAIN_CONFIG_FILE) {
            return new MainConfigFilePdu(header, data);
        }
        else if(messageId == MESSAGE_ID_SET_INTEGER_32) {
            return new SetIntegerPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_STRING_NOTIFICATION) {
            return new StringCommandPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_IMAGE_NOTIFICATION) {
            return new ImageCommandPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_START_IR_LEARN) {
            return new StartIRLearnPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_STOP_IR_LEARN) {
            return new StopIRLearnPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_CREATE_IR_DEVICE) {
            return new CreateIRDevicePdu(header, data);
        }
        else if(messageId == MESSAGE_ID_DELETE_IR_DEVICE) {
            return new DeleteIRDevicePdu(header, data);
        }
        else if(messageId == MESSAGE_ID_USER_FILE) {
            return new FilePdu(header, data);
        }
        else if(messageId == MESSAGE_ID_MEDIA_PDU) {
            return new MediaPdu(header, data);
        }
        else if(messageId == MESSAGE_ID_AUDIO_MEDIA) {
            return new AudioMediaPdu(header, data);
        }

        // Ids without a branch, including declared ones such as MESSAGE_ID_SET_PIN and any id with
        // a nonzero high byte, are logged and answered with a keepalive rather than null.
        System.out.println("UserPortPdu::createPduFromRawBytes:: Warning: MESSAGEID do not FOUND: " + messageId);

        //TODO: definir
        return KeepAlivePdu.Create();
    }

    

    /**
     * The packet must hold the six header bytes plus the declared data length, or the array reads
     * and arraycopy throw; bytes beyond that are ignored.
     */
    public static UserPortPdu createFromPacket(byte [] packet){
        int messageDataLen;

        //header
        if(packet[0] != MESSAGE_CONTROL_START_FLAG){
            return null;
        }

        messageDataLen = packet[4] & 0xff;
        messageDataLen = messageDataLen << 8;
        messageDataLen = messageDataLen | (packet[5] & 0xff);

        // Two bytes can only give 0 to 65535, so a frame declaring zero data bytes is the one
        // refused here.
        if((messageDataLen <=0) || (messageDataLen > 0xffff))
        {
            System.out.println("ERROR: createFromPacket: invalid data lenght");
            return null;
        }

        byte [] header = new byte[HEADER_EXPECTED_LENGH];
        byte [] data = new byte[messageDataLen];

        System.arraycopy(packet, 0, header, 0, header.length);
        System.arraycopy(packet, header.length, data, 0, messageDataLen);

        return createPduFromRawBytes(header, data);

    }

    public static UserPortPdu createFromPacket(InputStream inputStream) throws IOException {
        int messageDataLen;

        //header
        byte [] header = new byte[HEADER_EXPECTED_LENGH];

        // A first byte that is not the start flag is already consumed when null is returned, so
        // calling again tries the next byte; at end of stream read gives -1, which becomes 0xff
        // and also yields null.
        header[0] = (byte)(inputStream.read() & 0xff);
        if(header[0] != MESSAGE_CONTROL_START_FLAG){
            return null;
        }
        
        for (int i=1; i<header.length; i++){
            header[i] = (byte) inputStream.read();
        }

        messageDataLen = header[4] & 0xff;
        messageDataLen = messageDataLen << 8;
        messageDataLen = messageDataLen | (header[5] & 0xff);

        if((messageDataLen <=0) || (messageDataLen > 0xffff))
        {
            System.out.println("ERROR: createFromPacket: invalid data lenght");
            return null;
        }

        byte [] data = new byte[messageDataLen];

        // Exactly the declared length is read, leaving the stream at the start of the next frame.
        for (int i=0; i<data.length; i++){
            data[i] = (byte) inputStream.read();
        }

        return createPduFromRawBytes(header, data);
    }

}
