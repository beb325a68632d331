/*
 * Holds one longitude or latitude as a non-negative degree value plus a hemisphere letter, and
 * splits it into degrees, minutes and seconds for display, with minutes rounded to five decimals.
 */
package com.alrilix.pigeon.entity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 表示经纬度的类
 * <p/>
 * 东经	 E
 * 西经	 W
 * 北纬	 N
 * 南纬	 S
 */
public class Xtude {

    public static final char EAST_LONGITUDE = 'E';
    public static final char WEST_LONGITUDE = 'W';
    public static final char NORTH_LATITUDE = 'N';
    public static final char SOUTH_LATITUDE = 'S';
    public static final int SIZE = 7;


    double value = 0.0;
    char area = ' ';

    public Xtude(double value, char area) {
        // Negative input is folded to its absolute value and values over 180 are capped; an area
        // outside E, W, N, S becomes a blank.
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

    public int getDegree() {
        return (int) value;
    }

    public int getMinute() {
        return (int) getLongMinute();
    }

    public float getSecond() {
        // Seconds come from the rounded minutes, so 59.9994 minutes gives 0.9994 × 60, about
        // 59.96.
        return (float) ((getLongMinute() - getMinute()) * 60.0);
    }

    /**
     * return long minute, like 03.01422
     */
    public double getLongMinute() {
        // Fractional degrees times 60, rounded half up to five decimals: 127.99999 leaves about
        // 0.99999, giving 59.9994 minutes.
        double m = (value - getDegree()) * 60.0;
        return (int) (m * 100000.0 + 0.5) / 100000.0;
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Pads minutes to two integer digits with up to four decimals, producing e.g. 127°59.9994´
        // E.
        NumberFormat nf = new DecimalFormat("00.####");
        return sb.append(getDegree()).append('\u00b0').append(nf.format(getLongMinute())).append('\u00b4').append(" ")
                .append(area).toString();
    }

    /**
     * Prints the parts of one sample value to standard output.
     */
    public static void main(String[] args) {
        Xtude l = new Xtude(127.99999, 'E');
        System.out.println("d: " + l.getDegree());
        System.out.println("m: " + l.getMinute());
        System.out.println("s: " + l.getSecond());
        System.out.println("m.m : " + l.getLongMinute());
        System.out.println("value: " + l.getValue());

    }

}
