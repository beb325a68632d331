/*
 * Models a latitude or longitude as an unsigned degree value plus a hemisphere letter, and
 * converts it to and from a 7-byte form. Degrees and minutes are stored as digit pairs passed
 * through BinaryUtil's BCD helpers, with the area letter in the last byte. parseXtude rebuilds
 * decimal degrees from those pairs. getBytes splits them again through getDegree and
 * getLongMinute.
 */
package com.ixrenia.ptp.protocol.data;

import com.ixrenia.ptp.protocol.BinaryUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * latitude and longitude
 */
public class Xtude {

    /**
     * east longitude
     */
    public static final char EAST_LONGITUDE = 'E';

    /**
     * west longitude
     */
    public static final char WEST_LONGITUDE = 'W';

    /**
     * north latitude
     */
    public static final char NORTH_LATITUDE = 'N';

    /**
     * south latitude
     */
    public static final char SOUTH_LATITUDE = 'S';

    public static final int SIZE = 7;

    /**
     * in degree
     */
    double value = 0;

    /**
     * @see #EAST_LONGITUDE
     * @see #WEST_LONGITUDE
     * @see #NORTH_LATITUDE
     * @see #SOUTH_LATITUDE
     */
    char area = ' ';

    public Xtude(double value, char area) {
        // A negative value is replaced by its magnitude; otherwise a value above 180 is capped at
        // 180. Any area other than E, W, N or S becomes a space.
        if (value < 0) {
            value = -value;
        } else if (value > 180) {
            value = 180;
        }

        if ("EWNS".indexOf(area) == -1) {
            area = ' ';
        }

        this.value = value;
        this.area = area;
    }

    public double getValue() {
        return value;
    }

    public char getArea() {
        return area;
    }

    /**
     * In degrees
     */
    public int getDegree() {
        return (int) value;
    }

    /**
     * In minutes
     */
    public int getMinute() {
        return (int) getLongMinute();
    }

    /**
     * In seconds
     */
    public float getSecond() {
        // Seconds come from the fraction of the rounded minutes, so 30.25 minutes gives 0.25*60 =
        // 15 seconds.
        return (float) ((getLongMinute() - getMinute()) * 60);
    }

    /**
     * @return In Minutes
     */
    public double getLongMinute() {
        // Multiplies the fractional degrees by 60 and rounds to five decimals by adding 0.5 at the
        // fifth place; 123.5 degrees gives 30.0 minutes.
        double m = (value - getDegree()) * 60;
        //保留五位小数
        m = (int) ((m * 100000) + 0.5) / 100000.0;
        return m;
    }

    /*
     * 7 bytes
     */
    public byte[] getBytes() {
        byte[] b = new byte[7];

        int d = getDegree();
        double m = getLongMinute();
        // Degrees are split into the hundreds and the last two digits, so 123 gives the pairs 1
        // and 23.
        b[0] = BinaryUtil.bcdEncode(d / 100);
        b[1] = BinaryUtil.bcdEncode(d % 100);
        b[2] = BinaryUtil.bcdEncode((int) m);
        // b[3] and b[4] hold the first and second pairs of minute decimals, so 30.25 minutes gives
        // 30, 25 and 0.
        b[3] = BinaryUtil.bcdEncode((int) (((m) - (int) m) * 100));
        b[4] = BinaryUtil.bcdEncode((int) (((m * 100) - (int) (m * 100)) * 100));


        b[5] = 0;
        // The area char is stored in one byte, so only its low 8 bits are kept.
        b[6] = (byte) area;
        return b;
    }

    /**
     * @param bytes byte array whose length is 7.
     */
    public static Xtude parseXtude(byte[] bytes) {

        double value = 0;
        char area = ' ';
        long minute = 0;

        int[] v = new int[7];
        // Only bytes 0 to 5 are decoded, and v[5] is never used in the value.
        for (int i = 0; i < 6; i++) {
            v[i] = BinaryUtil.bcdDecode(bytes[i]);
        }


        value += v[0] * 100;
        value += v[1];


        // The minute pairs form minutes times 10000; the pairs 30, 25, 0 give 302500, and dividing
        // by 10000 and then 60 adds 30.25/60 degrees.
        minute += (v[2]) * 10000;
        minute += (v[3]) * 100;
        minute += (v[4]);


        value += minute / 10000.0 / 60.0;


        // The last byte becomes the area; the constructor turns any unknown letter into a space.
        area = (char) bytes[6];
        return new Xtude(value, area);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        NumberFormat nf = new DecimalFormat("00.####");
        return sb.append(getDegree())
                .append('\u00b0')
                .append(nf.format(getLongMinute()))
                .append('\'')
                .append(" ")
                .append(area)
                .toString();
    }

    /**
     * Prints the parts of 123 degrees east and then its encoding, then decodes a sample array and
     * prints its parts.
     */
    public static void main(String[] args) {
        Xtude l = new Xtude(123.0, Xtude.EAST_LONGITUDE);

        System.out.println("d: " + l.getDegree());
        System.out.println("m: " + l.getMinute());
        System.out.println("s: " + l.getSecond());
        System.out.println("m.m : " + l.getLongMinute());
        System.out.println("value: " + l.getValue());
        System.out.println(l);

        byte[] b = l.getBytes();
        for (int i = 0; i < 7; i++) {
            System.out.printf("%x ", b[i]);
        }
        l = Xtude.parseXtude(new byte[]{1, 0x23, 0, 0, 0, (byte) 0, 0x45});
        System.out.println("d: " + l.getDegree());
        System.out.println("m: " + l.getMinute());
        System.out.println("s: " + l.getSecond());
        System.out.println("m.m : " + l.getLongMinute());
        System.out.println("value: " + l.getValue());
        System.out.println(l);
    }
}
