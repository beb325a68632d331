/*
 * Holds a pigeon's card number, ring RFID and feature, and packs them into a fixed 19-byte block:
 * card number at bytes 0–7, RFID as hex at 8–15 and feature at 16–18. getBytes walks a write
 * pointer through these slots, and parsePigeonBaseInfo reads the same offsets back, so both must
 * agree on the layout.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * Card number, ringno (RFID) and features.
 */
public class PigeonBaseInfo {
    public static final int SIZE = 19;
    private String cardNum;
    private String rfid;
    private PigeonFeature feature;

    public PigeonBaseInfo(String cardNum, String rfid, PigeonFeature feature) {
        this.cardNum = cardNum;
        this.rfid = rfid;
        this.feature = feature;
    }

    public String getCardNumber() {
        return this.cardNum;
    }

    public void setCardNum(String cardId) {
        this.cardNum = cardId;
    }

    public String getRFID() {

        // Only the first 12 characters are returned here; the stored value, toString and getBytes
        // still use the full string.
        if (rfid.length() > 12) {
            return rfid.substring(0, 12);
        }

        return rfid;
    }

    public void setCardIFID(String ringNo) {
        this.rfid = ringNo;
    }

    public PigeonFeature getFeature() {
        return this.feature;
    }

    public void setFeature(PigeonFeature feature) {
        this.feature = feature;
    }

    public byte[] getBytes() {

        int pointer = 0;
        byte[] bytes = BinaryUtil.createBlankArray(SIZE);
        // A null field moves the pointer past its slot so that later fields keep their fixed
        // offsets; the offsets stay fixed only when each conversion yields exactly its slot width.
        if (cardNum == null)
            pointer = pointer + 8;
        else {
            // cardnum to numeric bytes.
            byte[] tmp = BinaryUtil.numericStringToBytes(cardNum);
            for (byte b : tmp) {
                bytes[pointer++] = b;
            }
        }
        if (rfid == null)
            pointer = pointer + 8;
        else {
            // ring no
            byte[] tmp = BinaryUtil.hexStringToEightBytes(rfid);
            for (byte b : tmp) {
                bytes[pointer++] = b;
            }
        }
        // feature
        if (feature == null) {
            // Skipping 3 bytes leaves the feature slot as createBlankArray produced it.
            pointer = pointer + 3;
        } else {
            byte[] tmp = feature.getBytes();
            for (byte b : tmp) {
                bytes[pointer++] = b;
            }
        }

        return bytes;

    }

    /**
     * Card number and RFID are required: a blank slot for either throws
     * InvalidDataFormatException, while a blank feature slot only gives a null feature.
     */
    public static PigeonBaseInfo parsePigeonBaseInfo(byte[] pigeonInfoBaseBytes) throws InvalidDataFormatException {

        String cardNum = null;
        byte[] tmp = BinaryUtil.getSubArray(pigeonInfoBaseBytes, 0, 8);
        if (!BinaryUtil.isBlankArray(tmp)) {
            cardNum = BinaryUtil.bytes2NumericString(tmp);
        }
        if (cardNum == null)
            throw new InvalidDataFormatException("blank card number");

        String cardRFID = null;
        tmp = BinaryUtil.getSubArray(pigeonInfoBaseBytes, 8, 16);
        if (!BinaryUtil.isBlankArray(tmp)) {
            cardRFID = BinaryUtil.bytes2HexString(tmp);
        }
        if (cardRFID == null)
            throw new InvalidDataFormatException("blank RFID ");

        PigeonFeature feature = null;
        tmp = BinaryUtil.getSubArray(pigeonInfoBaseBytes, 16, 19);
        if (!BinaryUtil.isBlankArray(tmp)) {
            feature = PigeonFeature.parsePigeonFeature(tmp);
        }

        return new PigeonBaseInfo(cardNum, cardRFID, feature);
    }

    public String toString() {
        return "[pigeonBaseInfo: " + "[cardnum: " + this.cardNum + "]" + "[ringNo:" + this.rfid + "]" + this.feature
                + "]";
    }
}
