/*
 * Checked exception with only a default constructor, so no message.
 */
package com.alrilix.pigeon.daemon;

public class InvalidCoordinateMsgException extends Exception {

}
