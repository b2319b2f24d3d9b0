/*
 * Builds and parses audio frames. The header holds a start flag, 1 (commented as channel id), 0,
 * the message id and a 16-bit big-endian data size. The data holds the 4-byte audio length, the
 * 4-byte peer count, the audio bytes and one byte per peer id.
 */
package com.fenvotra.smarthome.android.smartserver.protocol;

public class AudioMediaPdu extends UserPortPdu{
	public AudioMediaPdu(byte[] header, byte[] data) {
		super(header, data);
	}

	public static AudioMediaPdu Create(byte[] audioPacket, byte[] peerIds)
	{	
		// Null arguments or empty audio give null instead of a frame.
		if (audioPacket == null || peerIds == null || audioPacket.length == 0)
			return null;
		
		int audioPacketLen = audioPacket.length;
		int resourceIdsLen = peerIds.length;
		int dataSize = 1;
		if (audioPacket != null)
			dataSize = 2*4 + audioPacketLen + resourceIdsLen * 4;//2* because it is a list
		byte dataSizeHigh = (byte) ((dataSize & 0xFF00) >> 8);
		byte dataSizeLow = (byte) (dataSize & 0x00FF);
		byte[] header = new byte[] { 
				MESSAGE_CONTROL_START_FLAG, 
				1/*channel id*/, 
				0, 
				MESSAGE_ID_AUDIO_MEDIA, 
				dataSizeHigh, 
				dataSizeLow 
		};
		
		byte[] data = new byte[dataSize];
		data[0] = (byte) ((audioPacketLen & 0xFF000000) >> 24);
		data[1] = (byte) ((audioPacketLen & 0x00FF0000) >> 16);
		data[2] = (byte) ((audioPacketLen & 0x0000FF00) >> 8);
		data[3] = (byte) (audioPacketLen & 0x000000FF);
		data[4] = (byte) ((resourceIdsLen & 0xFF000000) >> 24);
		data[5] = (byte) ((resourceIdsLen & 0x00FF0000) >> 16);
		data[6] = (byte) ((resourceIdsLen & 0x0000FF00) >> 8);
		data[7] = (byte) (resourceIdsLen & 0x000000FF);
	
		System.arraycopy(audioPacket, 0, data, 8, audioPacketLen);
		System.arraycopy(peerIds, 0, data, 8 + audioPacketLen, resourceIdsLen);
		
		return new AudioMediaPdu(header, data);
	}
	/**
	 * Audio bytes start right after the two 4-byte length fields.
	 */
	public int getAudioDataOffset(){
		//4*2 because it is a list
		return 4*2;
	}
	public int getAudioLenght(){
		// Masking each byte with 0xFF stops sign extension before the big-endian shifts.
		int audioPacketLen = (0xFF & data[0]) << 24;
		audioPacketLen |= (0xFF & data[1]) << 16;
		audioPacketLen |= (0xFF & data[2]) << 8;
		audioPacketLen |= 0xFF & data[3];
		return audioPacketLen;
	}
	public byte[] getAudioPacket()
	{
		if (data.length > 2*4){
			int audioPacketLen = getAudioLenght();
			// Returns null unless the length is positive and fits in the bytes after the two
			// length fields.
			if (audioPacketLen>0 && audioPacketLen <= data.length - 8)
			{
				byte[] audioBytes = new byte[audioPacketLen];
				System.arraycopy(data, 8, audioBytes, 0, audioPacketLen);
				return audioBytes;
			}
		}
		return null;
	}
	public int[] getPeerIds()
	{
		if (data.length > 2*4){
			int audioPacketLen = (0xFF & data[0]) << 24;
			audioPacketLen |= (0xFF & data[1]) << 16;
			audioPacketLen |= (0xFF & data[2]) << 8;
			audioPacketLen |= 0xFF & data[3];
			int resourceIdsLen = (0xFF & data[4]) << 24;
			resourceIdsLen |= (0xFF & data[5]) << 16;
			resourceIdsLen |= (0xFF & data[6]) << 8;
			resourceIdsLen |= 0xFF & data[7];
			// A zero audio length is allowed here, but there must be at least one peer id, and
			// both must fit.
			if (audioPacketLen >= 0 && audioPacketLen <= data.length - 8
					&& resourceIdsLen >= 1 && resourceIdsLen <= data.length - 8 - audioPacketLen)
			{
				byte[] resourceIdsBytes = new byte[resourceIdsLen];
				System.arraycopy(data, 8 + audioPacketLen, resourceIdsBytes, 0, resourceIdsLen);
				int[] resourceIdsBytesInt = new int[resourceIdsLen];
				int index = 0;
				for (byte b: resourceIdsBytes){
					// Each peer byte becomes an unsigned int from 0 to 255.
					resourceIdsBytesInt[index++] = b & 0xFF;
				}
				return resourceIdsBytesInt;
			}
		}
		return null;
	}
}
