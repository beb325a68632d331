/*
 * Serializable AWT component that only holds a list of StringItem entries, initially empty.
 */
package com.alrilix.pigeon.mtprint;

import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;

public class Serobjs extends Component implements Serializable{
    ArrayList<StringItem> items=new ArrayList<StringItem>();
	public Serobjs() {
	}

}
