package com.ixrenia.ptp.protocol;

/**
 * a packet of Data frame including header, CRC etc...
 */
public class PGPacket2 {

    private static final int BLANK_PACKET_LENGTH = 4;  // minimum packet length

    private static final int PACKET_HEADER = 0xFA;   // 0xFA
    private static final int PACKET_FOOTER = 0xF5;   // 0xF5

    private static final byte HEADER_ESC = (byte) 0xFA;
    private static final byte FOOTER_ESC = (byte) 0xF5;
    private static final byte ESC_MARK = (byte) 0xFC;
    private static final byte ESC_MASK = 0x20;

    private int encode;
    private PGDataFrame dataFrame;
    private byte CRC;

    /**
     * constructor of creating PGPacket object
     * @param dataFrame DataFrame instance
     */
    public PGPacket2(PGDataFrame dataFrame, boolean encode) {
        // Stored as 1 or 0 so it can be written directly as the flag byte after the header.
        if (encode) {
            this.encode = 1;
        } else {
            this.encode = 0;
        }

        this.dataFrame = dataFrame;
    }

    private PGPacket2() {
    }

    /**
     * get packet data including header, dataframe, CRC, footer
     * @return binary array stands for PGPacket
     */
    public synchronized byte[] getBytes(byte[] defaultKey) {
        int p = 0;

        // DataFrame + CRC
        byte[] data = dataFrame.getBytes();
        // One extra slot for the CRC, which covers the frame bytes only.
        byte[] tmp = new byte[data.length + 1];
        for (byte aData : data) {
            tmp[p++] = aData;
        }
        tmp[p] = BinaryUtil.calculateCRC(data);   // CRC

        // call c function to encode
        if ((this.encode & 0xFF) == 1) {
            // Pads to a multiple of 8 before the native encode, e.g. 13 bytes become 16.
            tmp = adjustByteArray(tmp);
            byte[] out = BinaryUtil.createBlankArray(tmp.length);
            // The output buffer has the same length as the padded input.
            FVCodec2.FVCODEC2.INSTANCE.func1(out, tmp, tmp.length, defaultKey, defaultKey.length);
            tmp = out;
        }

        // escape request
        tmp = escapeRequest(tmp);

        // chain up Header; Data; CRC; Footer - ends up as packet
        byte[] bytes = BinaryUtil.createBlankArray(tmp.length + BLANK_PACKET_LENGTH - 1);
        bytes[0] = HEADER_ESC;
        // The flag byte is not escaped, so it can only safely be 0 or 1.
        bytes[1] = (byte) this.encode;
        System.arraycopy(tmp, 0, bytes, 2, tmp.length);
        bytes[bytes.length - 1] = FOOTER_ESC;

        return bytes;
    }

    /**
     * parse packet from binary array returned by device.
     * @param bytes binary array
     * @return PGPacket instance
     */
    public synchronized PGPacket2 parsePacket(byte[] bytes, byte[] key) throws InvalidDataFormatException {

        // remove header;data;CRC;footer info. obtain valid data
        if (bytes.length < BLANK_PACKET_LENGTH || bytes[0] != HEADER_ESC || bytes[bytes.length - 1] != FOOTER_ESC)
            throw new InvalidDataFormatException("invalid packet");

        PGPacket2 pkt = new PGPacket2();
        pkt.encode = bytes[1];
        // Bytes minus header, flag and footer: bytes.length - 3.
        byte[] data = new byte[bytes.length - BLANK_PACKET_LENGTH + 1];
        System.arraycopy(bytes, 2, data, 0, data.length);

        // unescape
        data = pkt.escapeResponse(data);

        // call c function to decode
        if ((pkt.encode & 0xFF) == 1 && data.length > 0) {
            byte[] out = BinaryUtil.createBlankArray(data.length);
            FVCodec2.FVCODEC2.INSTANCE.func2(out, data, data.length, key, key.length);
            data = out;
        }

        // parse dataframe
        pkt.dataFrame = PGDataFrame.parseDeviceDataFrame(data);
        if (pkt.dataFrame == null) throw new InvalidDataFormatException("Blank data frame");

        // verify frame CRC
        pkt.CRC = data[12 + pkt.dataFrame.getDataLength()];
        byte verityCRC = BinaryUtil.calculateCRC(pkt.dataFrame.getBytes());
        // Both sides are masked so the comparison is unsigned.
        if ((pkt.CRC & 0xFF) != (verityCRC & 0xff))
            throw new InvalidDataFormatException("Data frame CRC mismatch");

        return pkt;
    }

    /**
     * get DataFrame instance
     * @return DataFrame instance
     */
    public PGDataFrame getDataFrame() {
        return dataFrame;
    }

    /**
     * encode escape character in request
     * @param req original data request
     * @return escaped data array
     */
    private synchronized byte[] escapeRequest(byte[] req) {
        int p = 0;
        byte[] tmp = new byte[req.length * 2];   // worst case: every byte escaped
        for (byte aReq : req) {
            if ((aReq & 0xFF) == PACKET_HEADER
                    || (aReq & 0xFF) == PACKET_FOOTER
                    || (aReq & 0xFF) == (ESC_MARK & 0xFF)) {
                tmp[p++] = ESC_MARK;
                // For example, 0xFA becomes FC DA, 0xF5 becomes FC D5 and 0xFC becomes FC DC.
                tmp[p++] = (byte) ((aReq & 0xFF) ^ ESC_MASK);
            } else {
                tmp[p++] = aReq;
            }
        }
        byte[] result = new byte[p];
        System.arraycopy(tmp, 0, result, 0, result.length);
        return result;
    }

    /**
     * decode escape character in response
     * @param resp escaped response
     * @return original response
     */
    private synchronized byte[] escapeResponse(byte[] resp) {
        int p = 0;
        byte[] tmp = new byte[resp.length];
        for (int i = 0; i < resp.length; i++) {
            if ((resp[i] & 0xFF) == (ESC_MARK & 0xFF)) {
                // The marker is dropped and the next byte is XORed back to its original value.
                tmp[p++] = (byte) ((resp[++i] & 0xFF) ^ ESC_MASK);
            } else {
                tmp[p++] = resp[i];
            }
        }

        byte[] result = new byte[p];
        System.arraycopy(tmp, 0, result, 0, result.length);
        return result;
    }

    private synchronized byte[] adjustByteArray(byte[] bytes) {
        // Always in the range 1..8; an aligned input still gains a full block, so 16 bytes become
        // 24.
        int appLen = 8 - (bytes.length % 8);

        byte[] tmp = BinaryUtil.createBlankArray(bytes.length + appLen);
        System.arraycopy(bytes, 0, tmp, 0, bytes.length);

        return tmp;
    }
}
