package com.alrilix.pigeon.mtprint;

/**
 * Type of the unused template field JFontChooser.myS; nothing creates one.
 */
public class myScrollablePan {
}
