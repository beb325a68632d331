/*
 * Converts an 18-byte site record to and from a site ID plus a longitude and a latitude. Bytes 0–3
 * hold the ID as eight digits packed two per byte, bytes 4–10 hold the longitude and bytes 11–17
 * the latitude. Xtude handles each 7-byte coordinate. parseSiteInfo and getBytes use the same
 * offsets, so a record can be parsed and re-encoded.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * site information
 */
public class SiteInfo {

    public static final int SIZE = 18;

    private String id = "";
    private Xtude longitude;
    private Xtude latitude;

    public SiteInfo(String id, Xtude longitude, Xtude latitude) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * The ID needs at least 8 characters, and each pair must parse as a decimal int, or substring
     * or parseInt throws. For example, "12345678" passes 12, 34, 56 and 78 to
     * BinaryUtil.bcdEncode.
     */
    public byte[] getBytes() {
        byte[] b = new byte[SIZE];

        for (int i = 0; i < 8; i += 2) {
            int tmp = Integer.parseInt(id.substring(i, i + 2));
            b[i / 2] = BinaryUtil.bcdEncode(tmp);
        }
        byte[] longitudeBytes = longitude.getBytes();
        for (int i = 0; i < longitudeBytes.length; i++) {
            // The longitude starts at offset 4, right after the four ID bytes.
            b[4 + i] = longitudeBytes[i];
        }
        byte[] latitudeBytes = latitude.getBytes();
        for (int i = 0; i < latitudeBytes.length; i++) {
            // The latitude starts at offset 11, which is 4 ID bytes plus the 7 longitude bytes.
            b[11 + i] = latitudeBytes[i];
        }

        return b;
    }

    public static SiteInfo parseSiteInfo(byte[] siteInfoBytes)
            throws InvalidDataFormatException {
        // The exact length is required because every offset below is fixed.
        if (siteInfoBytes.length != SIZE) {
            throw new InvalidDataFormatException("length of site info bytes should be " + SIZE + " ");
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            // Each ID byte is split into its high and low nibble, and each nibble is printed as
            // one hex digit, so byte 0x12 gives "12" and the ID always has 8 characters.
            int lo = siteInfoBytes[i] & 0xf;
            int hi = (siteInfoBytes[i] >>> 4) & 0xf;
            sb.append(Integer.toHexString(hi).toUpperCase()).append(Integer.toHexString(lo).toUpperCase());
        }
        String id = sb.toString();

        byte[] longitudeBinary = new byte[7];
        for (int i = 0; i < longitudeBinary.length; i++) {
            longitudeBinary[i] = siteInfoBytes[4 + i];
        }
        Xtude longitude = Xtude.parseXtude(longitudeBinary);

        byte[] latitudeBinary = new byte[7];
        for (int i = 0; i < latitudeBinary.length; i++) {
            latitudeBinary[i] = siteInfoBytes[11 + i];
        }
        Xtude latitude = Xtude.parseXtude(latitudeBinary);
        return new SiteInfo(id, longitude, latitude);
    }

    @Override
    public String toString() {
        // Prints the coordinates in decimal degrees with exactly eight fraction digits.
        NumberFormat nf = new DecimalFormat("##0.00000000");
        StringBuilder sb = new StringBuilder();
        sb.append("[[site id: ").append(getId()).append(" ]");
        sb.append("[longitude: ").append(nf.format(getLongitude().getValue())).append(" ]");
        sb.append("[latitude: ").append(nf.format(getLatitude().getValue())).append(" ]]");
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public Xtude getLongitude() {
        return longitude;
    }

    public Xtude getLatitude() {
        return latitude;
    }

    /**
     * Parses a sample record and prints it, then re-encodes it and prints the bytes in hex, so
     * both directions run.
     */
    public static void main(String[] args) {
        try {
            byte[] b = new byte[]{0x12, 0x34, 0x56, 0x78, 0x01, 0x16, 0x30, 0x00, 0x00, 0x00, 0x45, 0x00, 0x23, 0x36, 0x75, 0x39, 0x00, 0x4e};
            SiteInfo si = SiteInfo.parseSiteInfo(b);
            System.out.println(si);
            b = si.getBytes();
            for (int i = 0; i < b.length; i++) {
                System.out.printf("%x ", b[i]);
            }
        } catch (InvalidDataFormatException e) {
            e.printStackTrace();
        }
    }
}
