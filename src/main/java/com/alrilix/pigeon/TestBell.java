/*
 * Prints the binary form of 2, left-padded with ones to 16 characters, then prints that string
 * reversed and exits.
 */
package com.alrilix.pigeon;

import com.alrilix.pigeon.device.cardreader.CardReader;

public class TestBell {
	private CardReader reader = new CardReader();

	public static void main(String[] args) {
		  String s = Integer.toBinaryString(2);
		  StringBuilder sb = new StringBuilder();
		  // For 2 the binary string is "10", so 14 ones are prepended to give "1111111111111110",
		  // which reverses to "0111111111111111".
		  int appends = 16 - s.length();
		  if(appends > 0){
		    for(int i = 0;i < appends;++i){
		      sb.append('1');
		    }
		    sb.append(s);
		    s = sb.toString();
		  }
		  System.out.println(s + "\n" + reverse(s));
		  System.exit(0);
	}
    public static String reverse(String s){
      char[] inv = new char[s.length()];
      for(int i = 0;i < inv.length;++i){
        inv[i] = s.charAt(s.length() - i -1);
      }
      return new String(inv);
    }
}
