/*
 * Prints String.compareTo results for version strings; comparison goes character by character, so
 * "1.0.10" sorts below "1.0.9".
 */
package com.alrilix.pigeon.util;

public class Test {
    
    public static void main(String[] args) {
        System.out.println("2.0.0".compareTo("1.9.9") > 0);
        System.out.println("2.0.0".compareTo("1.0.9") );
        System.out.println("1.0.10".compareTo("1.0.9"));
    }

}
