/*
 * Packs five card status codes (enable state, card type, event type, card status and upload type)
 * into one byte each, in that order, and decodes them back. parsePigeonSetStatus matches each byte
 * against its enum's values in declaration order and throws InvalidDataFormatException at the
 * first byte that matches none. A parsed result therefore has all five fields set.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.InvalidDataFormatException;

/**
 * Status for pigeon set.
 * 
 */
public class PigeonSetStatus {

    public static final int SIZE = 5;
    /**
     * The fields are package-private, so classes in this package can read and change them
     * directly.
     */
    CardEnable cardEnable;
    CardType cardType;
    CardEventType cardEventType;
    CardStats cardStatus;
    UploadType uploadType;

    public PigeonSetStatus(CardEnable cardEnable, CardType cardType, CardEventType cardEventType, CardStats cardStatus,
            UploadType uploadType) {
        this.cardEnable = cardEnable;
        this.cardType = cardType;
        this.cardEventType = cardEventType;
        this.cardStatus = cardStatus;
        this.uploadType = uploadType;
    }

    /**
     * Every field must be non-null here, because each one is asked for its byte; a status built
     * with a null part fails when encoded.
     */
    public byte[] getBytes() {
        byte[] b = new byte[SIZE];
        b[0] = this.cardEnable.getByte();
        b[1] = this.cardType.getByte();
        b[2] = this.cardEventType.getByte();
        b[3] = this.cardStatus.getByte();
        b[4] = this.uploadType.getByte();
        return b;
    }

    /**
     * Expects at least 5 bytes and reads only indexes 0–4.
     */
    public static PigeonSetStatus parsePigeonSetStatus(byte[] pigeonSetStatusBytes) throws InvalidDataFormatException {

        CardEnable cardEnable = null;
        for (CardEnable enable : CardEnable.values()) {
            // The byte is masked with 0xff before the comparison, so a stored 0xAA matches a
            // getValue of 170 rather than -86. If two constants share a value, the first one
            // matching wins.
            if (enable.getValue() == (pigeonSetStatusBytes[0] & 0xff)) {
                cardEnable = enable;
                break;
            }
        }
        if (cardEnable == null) {
            // The message shows the byte through Integer.toBinaryString after sign extension, so
            // 0xF0 prints as 32 binary digits ending in 0000.
            throw new InvalidDataFormatException("invalid CardEnable value : 0x"
                    + Integer.toBinaryString(pigeonSetStatusBytes[0]));
        }

        CardType cardType = null;
        for (CardType type : CardType.values()) {
            if (type.getValue() == (pigeonSetStatusBytes[1] & 0xff)) {
                cardType = type;
                break;
            }
        }
        if (cardType == null) {
            throw new InvalidDataFormatException("invalid CardType value : 0x"
                    + Integer.toBinaryString(pigeonSetStatusBytes[1]));
        }

        CardEventType cardEventType = null;
        for (CardEventType eventType : CardEventType.values()) {
            if (eventType.getValue() == (pigeonSetStatusBytes[2] & 0xff)) {
                cardEventType = eventType;
                break;
            }
        }
        if (cardEventType == null) {
            throw new InvalidDataFormatException("invalid CardEventType value : 0x"
                    + Integer.toBinaryString(pigeonSetStatusBytes[2]));
        }

        CardStats cardStatus = null;
        for (CardStats stats : CardStats.values()) {
            if (stats.getValue() == (pigeonSetStatusBytes[3] & 0xff)) {
                cardStatus = stats;
                break;
            }
        }
        if (cardStatus == null) {
            throw new InvalidDataFormatException("invalid CardStats value : 0x"
                    + Integer.toBinaryString(pigeonSetStatusBytes[3]));
        }

        UploadType uploadType = null;
        for (UploadType upload : UploadType.values()) {
            if (upload.getValue() == (pigeonSetStatusBytes[4] & 0xff)) {
                uploadType = upload;
                break;
            }
        }
        if (uploadType == null) {
            throw new InvalidDataFormatException("invalid UploadType value : 0x"
                    + Integer.toBinaryString(pigeonSetStatusBytes[4]));
        }
        return new PigeonSetStatus(cardEnable, cardType, cardEventType, cardStatus, uploadType);
    }

    public String toString() {
        return "[PigeonSetStatus:" + "[cardEnable:" + cardEnable + "]" + "[cardType:" + cardType + "]"
                + "[cardEventType:" + cardEventType + "]" + "[cardStatus:" + cardStatus + "]" + "[uploadType:"
                + uploadType + "]]";
    }

}
