/*
 * Models one protocol frame: a 12-byte little-endian header (source, destination, flag, frame id,
 * one-byte packet id, one-byte frame type, payload length) followed by the payload.
 * parseDeviceDataFrame decodes received bytes into a frame, and getBytes serializes a frame once
 * and caches the result. PGPacket wraps both directions with a CRC, optional encoding and
 * escaping.
 */
package com.ixrenia.ptp.protocol;

public class PGDataFrame {
	
	public static final int HOST = 0x5555;
	
	public static final int DEVICE = 0x7979;
	
	public static final int BROADCAST_ADDRESS = 0xcccc;
	
	public static final int FRAME_HEADER_LENGTH = 12;
	
	private int source;
	private int destination;
	private int flag;
	private int frameId;
	private int packetId;
	private int frameType;
	private int dataLength;
	
	private byte[] frameData;
	
	/**
	 * Serialized form cached by getBytes; it stays null until the first call.
	 */
	private byte[] dataFrameBytes = null;
	
	/**
	 * construct a frame object
	 * @param source
	 * @param destination
	 * @param flag
	 * @param frameId
	 * @param packetId
	 */
	public PGDataFrame(int source,
			int destination,
			int flag,
			int frameId,
			int packetId) {
		this.source = source;
		this.destination = destination;
		this.flag = flag;
		this.frameId = frameId;
		this.packetId = packetId;
		// frameData is still null here, so dataLength always starts at 0 and has to be set through
		// setDataLength.
		this.dataLength = this.frameData == null? 0 : frameData.length;
	}
	
	private PGDataFrame() {
		
	}
	
	/**
	 * parse frame payload from a byte array
	 * @param dataFrameBytes bytes received from device
	 * @return A frame object that was composed from given byte array
	 * @throws InvalidDataFormatException
	 */
	public static PGDataFrame parseDeviceDataFrame(byte[] dataFrameBytes) throws InvalidDataFormatException {
		if (dataFrameBytes.length < FRAME_HEADER_LENGTH) {
			throw new InvalidDataFormatException("invalid data frame");
		}
		PGDataFrame frame = new PGDataFrame();
		
		// Each 16-bit field is little-endian, and the mask after shifting drops sign extension, so
		// bytes 0x79, 0x79 give 0x7900 + 0x79 = 0x7979.
		frame.source = ((dataFrameBytes[1] << 8) & 0xffff) + (dataFrameBytes[0] & 0x00ff);
		frame.destination = ((dataFrameBytes[3] << 8) & 0xffff) + (dataFrameBytes[2] & 0x00ff);
		frame.flag = ((dataFrameBytes[5] << 8) & 0xffff)  + (dataFrameBytes[4] & 0x00ff);
		frame.frameId = ((dataFrameBytes[7] << 8) & 0xffff) + (dataFrameBytes[6] & 0x00ff);
		frame.packetId = dataFrameBytes[8] & 0x00ff;
		frame.frameType = dataFrameBytes[9] & 0x00ff;
		frame.dataLength = ((dataFrameBytes[11] << 8) & 0xffff) + (dataFrameBytes[10] & 0x000000ff);
		
		// A header that announces no payload yields null rather than a frame, and PGPacket passes
		// that on as no packet.
		if (frame.dataLength == 0) {
			return null;
		}
		
		// Bytes beyond the payload are accepted, because the caller's buffer also holds the CRC
		// byte that follows it.
		if (frame.dataLength > (dataFrameBytes.length - FRAME_HEADER_LENGTH)) {
			throw new InvalidDataFormatException("data length: " + frame.dataLength + " frame length :" + dataFrameBytes.length);
		}
		
		byte[] tmp = new byte[frame.dataLength];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = dataFrameBytes[i + FRAME_HEADER_LENGTH];
		}
		frame.frameData = tmp;
		
		return frame;
	}
	
	/**
	 * prepare byte array for transmission via USB socket
	 * @return Serialized byte array from this frame
	 */
	public byte[] getBytes() {
		// The array is built only once, so setter changes made after the first call do not alter
		// the returned bytes.
		if (dataFrameBytes == null) {
			int dataObjectLength = frameData == null? 0 : frameData.length;
			dataFrameBytes = new byte[FRAME_HEADER_LENGTH + dataObjectLength];
			
			dataFrameBytes[0] = (byte) (source & 0x00ff);
			dataFrameBytes[1] = (byte) (source >>> 8);
			dataFrameBytes[2] = (byte) (destination & 0x00ff);
			dataFrameBytes[3] = (byte) (destination >>> 8);
			dataFrameBytes[4] = (byte) (flag & 0x00ff);
			dataFrameBytes[5] = (byte) (flag >>> 8);
			dataFrameBytes[6] = (byte) (frameId & 0x00ff);
			dataFrameBytes[7] = (byte) (frameId >>> 8);
			// Only the low eight bits of packetId and frameType are kept.
			dataFrameBytes[8] = (byte) packetId;
			dataFrameBytes[9] = (byte) frameType;
			// The stored dataLength is written, not frameData's length, so the caller must keep
			// the two in agreement.
			dataFrameBytes[10] = (byte) (dataLength & 0x00ff);
			dataFrameBytes[11] = (byte) (dataLength >>> 8);
			
			for (int i = 0; i < dataObjectLength; i++) {
				dataFrameBytes[FRAME_HEADER_LENGTH + i] = frameData[i];
			}
		}
		
		return dataFrameBytes;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public int getFrameType() {
		return frameType;
	}

	/**
	 * set the type of this frame with given FrameType
	 * @param frameType
	 */
	public void setFrameType(FrameType frameType) {
		this.frameType = frameType.getValue();
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public void setFrameData(byte[] frameData) {
		this.frameData = frameData;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < getBytes().length; i++) {
			// OR-ing with 0xffffff00 forces eight hex digits and substring(6) keeps the last two,
			// so byte 0x05 becomes "ffffff05" and then "05".
			sb.append(Integer.toHexString(getBytes()[i] & 0x000000ff | 0xffffff00).substring(6)).append(" ");
		}
		return sb.toString().toUpperCase();
	}
}
