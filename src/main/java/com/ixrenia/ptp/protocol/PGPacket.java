package com.ixrenia.ptp.protocol;

import java.util.logging.Logger;

public class PGPacket {
	
	private static Logger log = Logger.getLogger(PGPacket.class.getName());
	private static final int BLANK_PACKET_LENGTH = 4;
	
	// data escape forbidden bytes
	private static final int PACKET_HEADER = 0xfa;
	private static final int PACKET_FOOTER = 0xf5;
	private static final byte HEADER_ESC = (byte) 0xfa;
    private static final byte FOOTER_ESC = (byte) 0xf5;
	private static final byte ESC_MARK = (byte) 0xfc;
	private static final byte ESC_MASK = 0x20;
	
	private byte header;
	private int encode;
	private PGDataFrame dataFrame;
	private byte CRC;
	private byte footer;
	
	/**
	 * pack a PGDataFrame, optionally encrypted
	 * @param dataFrame
	 * @param encode
	 */
	public PGPacket(PGDataFrame dataFrame, boolean encode) {
		// Sent unescaped as the second byte of the packet; only 0x00 and 0x01 occur, so it never
		// collides with a marker byte.
		if (encode)
			this.encode = 0x01;
		else
			this.encode = 0x00;
		this.dataFrame = dataFrame;
	}
	
	/**
	 * Used only by parsePacket, which fills the fields from the received bytes.
	 */
	private PGPacket() {
		
	}
	
	/**
	 * key used by the keyless getBytes()/parsePacket(byte[]) below; all zero (as FVDevice starts)
	 * until PigeonClock.setKey installs the session key of the handshake
	 */
	private static byte[] defaultKey = new byte[8];
	
	public static void setDefaultKey(byte[] key) {
		defaultKey = key;
	}
	
	public byte[] getBytes() {
		return getBytes(defaultKey);
	}
	
	public static PGPacket parsePacket(byte[] bytes) throws InvalidDataFormatException {
		return parsePacket(bytes, defaultKey);
	}
	
	/**
	 * get this packet as byte array and encode with given default key
	 * @param defaultKey key used for encryption
	 * @return escaped packet bytes
	 */
	public byte[] getBytes(byte[] defaultKey) {
		int pos = 0;
		byte[] data = dataFrame.getBytes();
		for (int i = 0; i < data.length; i++) {
			System.out.printf("%02X ", data[i]);
		}
		System.out.println();
		// The CRC is computed over the frame only and is appended directly after it, the same
		// place parsePacket reads it from.
		byte[] tmp = new byte[data.length + 1];
		for (int i = 0; i < data.length; i++)
			tmp[pos++] = data[i];
		tmp[pos++] = BinaryUtil.calculateCRC(data);
		
		if ((encode & 0x000000ff) == 0x01) {
			// Padding is added after the CRC, so it is encrypted along with the frame.
			tmp = adjustByteArray(tmp);
			log.fine("REQ: " + BinaryUtil.bytes2String(tmp));
			byte[] out = BinaryUtil.createBlankArray(tmp.length);
			
			FVCodec.FVCODEC.INSTANCE.func1(out, tmp, tmp.length, defaultKey, defaultKey.length);
			tmp = out;
		}
		
		// Escaping must follow encryption, because the cipher output can contain 0xFA, 0xF5 or
		// 0xFC.
		tmp = escapeRequest(tmp);
		// 3 extra bytes: header, encode flag and footer.
		byte[] bytes = BinaryUtil.createBlankArray(tmp.length + 3);
		pos = 0;
		bytes[pos++] = (byte) PACKET_HEADER;
		bytes[pos++] = (byte) encode;
		for (int i = 0; i < tmp.length; i++)
			bytes[pos++] = tmp[i];
		bytes[pos++] = (byte) PACKET_FOOTER;
		
		for (int i = 0; i < bytes.length; i++) {
			System.out.printf("%02X ", bytes[i]);
		}
		System.out.println();
		return bytes;
	}
	
	/**
	 * will parse packet and decode with device's key
	 * @param bytes the packet received from the device's USB port
	 * @param key device's key
	 * @return a packet with decoded data
	 * @throws InvalidDataFormatException
	 */
	public static PGPacket parsePacket(byte[] bytes, byte[] key) throws InvalidDataFormatException {
		if (bytes.length < BLANK_PACKET_LENGTH || bytes[0] != (byte) PACKET_HEADER || bytes[bytes.length - 1] != (byte) PACKET_FOOTER ) {
			throw new InvalidDataFormatException("invalid packet");
		}
		
		PGPacket pkt = new PGPacket();
		int pos = 0;
		pkt.header = bytes[pos++];
		pkt.encode = bytes[pos++];
		// The payload is every byte between the encode flag and the footer.
		byte[] data = new byte[bytes.length - 3];
		for (int i = 0; i < data.length; i++)
			data[i] = bytes[pos++];
		pkt.footer = bytes[pos++];
		
		// Unescaping runs before decryption, the reverse of the order in getBytes.
		data = pkt.escapeResponse(data);
		
		// The flag byte is read as a signed byte, so it is masked before the comparison.
		if ((pkt.encode & 0x000000ff) == 0x01) {
			byte[] out = BinaryUtil.createBlankArray(data.length);
			FVCodec.FVCODEC.INSTANCE.func2(out, data, data.length, key, key.length);
			data = out;
			String result = BinaryUtil.bytes2String(data);
			log.fine("decrypted\n result: " + result + "\n");
		}
		
		pkt.dataFrame = PGDataFrame.parseDeviceDataFrame(data);
		
		if (pkt.dataFrame == null) {
			// a frame without payload yields no packet
			return null;
		}
		
		pkt.CRC = data[PGDataFrame.FRAME_HEADER_LENGTH + pkt.dataFrame.getDataLength()];
		// The CRC is checked against the re-serialized frame; any padding after the CRC is
		// ignored.
		byte verityCRC = BinaryUtil.calculateCRC(pkt.dataFrame.getBytes());
		log.fine("[frame CRC: " + pkt.CRC + "][ verify CRC: " + verityCRC + "]");
		if ((pkt.CRC & 0xff) == (verityCRC & 0xff))
			return pkt;
		else
			throw new InvalidDataFormatException("CRC Error");
	}
	
	public PGDataFrame getDataFrame() {
		return this.dataFrame;
	}
	
	/*****************************************************************
	 *****************************************************************
	 *******************  Private utility methods ********************
	 *****************************************************************
	 *****************************************************************/
	
	/**
	 * when the packet need to be transmitted, it must be escaped first
	 * @param req a data frame prepared for packet
	 * @return escaped byte array
	 */
	private byte[] escapeRequest(byte[] req) {
		int pos = 0;
		
		// Worst case: every byte is escaped and doubles in size.
		byte[] tmp = new byte[req.length * 2];
		for (int i = 0; i < req.length; i++) {
			// Each marker byte becomes ESC_MARK followed by the byte XOR 0x20: 0xFA gives FC DA,
			// 0xF5 gives FC D5, and 0xFC gives FC DC.
			if ((req[i] & 0xff) == PACKET_HEADER || (req[i] & 0xff) == PACKET_FOOTER || (req[i] & 0xff) == (ESC_MARK & 0xff)) {
				tmp[pos++] = ESC_MARK;
				tmp[pos++] = (byte) ((req[i] & 0xff) ^ (ESC_MASK & 0xff));
			} else {
				tmp[pos++] = req[i];
			}
		}
		
		byte[] result = new byte[pos];
		for (int i = 0; i < result.length; i++) {
			result[i] = tmp[i];
		}
		return result;
	}
	
	/**
	 * the packet that is escaped must be recovered with this methods
	 * @param resp response by device
	 * @return unescaped byte array that can be decrypted directly
	 */
	private byte[] escapeResponse(byte[] resp) {
		int pos = 0;
		byte[] tmp = new byte[resp.length];
		for (int i = 0; i < resp.length; i++) {
			if ((resp[i] & 0xff) == (ESC_MARK & 0xff)) {
				// Consumes the byte after ESC_MARK and undoes the XOR; the output is never longer
				// than the input.
				tmp[pos++] = (byte) ((resp[++i] & 0xff) ^ (ESC_MASK & 0xff));
			} else {
				tmp[pos++] = resp[i];
			}
		}
		byte[] result = new byte[pos];
		for (int i = 0; i < result.length; i++) {
			result[i] = tmp[i];
		}
		return result;
	}
	
	/**
	 * packet body data must be length of multiples of 8
	 */
	private byte[] adjustByteArray(byte[] bytes) {
		// This always adds 1 to 8 bytes: 21 bytes grow to 24, and 16 bytes grow to 24, not staying
		// at 16.
		int appLen = 8 - bytes.length % 8;
		byte[] tmp = BinaryUtil.createBlankArray(bytes.length + appLen);
		for (int i = 0; i < bytes.length; i++) {
			tmp[i] = bytes[i];
		}
		return tmp;
	}
	
	/**
	 * for test purpose
	 * @param args
	 */
	public static void main(String[] args) {
		// The (byte) casts sign-extend negative values inside the int array; the & 0x0ff below
		// restores each original byte.
		int[] encryptedInts = {0x7e, (byte) 0xfb, (byte) 0x93, 0x4c, (byte) 0xed, 0x0f, 0x39, (byte) 0xa1, 
				0x1e, (byte) 0xe1, 0x00, 0x7a, 0x08, 0x75, 0x41, (byte) 0xf4, 0x6e, (byte) 0xa8, 
				0x11, 0x1b, (byte) 0xd4, 0x26, 0x6f, 0x19, 0x38, (byte) 0xec, (byte) 0xaf, (byte) 0xd4,
				0x18, 0x32, 0x17, (byte) 0xcc, 0x5c, 0x6b, 0x7e, (byte) 0xed, 0x20, 0x37, 0x2b, 0x56};
		byte[] encrypted = new byte[encryptedInts.length];
		int[] keyInts = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] key = new byte[keyInts.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (keyInts[i] & 0x0ff);
			System.out.printf("%02X ", key[i]);
		}
		System.out.println();
		for (int i = 0; i < encryptedInts.length; i++) {
			encrypted[i] = (byte) (encryptedInts[i] & 0x0ff);
			System.out.printf("%02X ", encrypted[i]);
		}
		System.out.println();
		byte[] out = new byte[encryptedInts.length];
		FVCodec.FVCODEC.INSTANCE.func2(out, encrypted, encrypted.length, key, key.length);
		System.out.println(BinaryUtil.bytes2String(out));
		
	}
}
