package com.alrilix.pigeon.mtprint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;

/**
 * One text field of a print template as saved in Serobjs: name, text, position, font, preferred
 * size and colour. Only classes from java.awt and java.lang are kept, so a template file passes
 * the class check in JFontChooser when it is read back.
 */
public class StringItem implements Serializable {

	/**
	 * Saved template files only read back while this UID and the field types stay as they are.
	 */
	private static final long	serialVersionUID	= 1L;

	private String				name;

	private String				text;

	private int					x;

	private int					y;

	private Font				font;

	/**
	 * Dimension and Color come from java.awt, so they pass the class check when a template is
	 * read.
	 */
	private Dimension			size;

	private Color				c;

	public StringItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Dimension getSize() {
		return size;
	}

	public void setSize(Dimension size) {
		this.size = size;
	}

	/**
	 * Alpha is kept, since getRGB includes it and hasalpha is true.
	 */
	public void setC(Color c) {
		// a plain Color: a field's look-and-feel colour (javax.swing.plaf) fails the class check
		this.c = c == null ? null : new Color(c.getRGB(), true);
	}

}
