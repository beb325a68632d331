/*
 * Checked exception thrown when the clock's serial port cannot be opened.
 */
package com.alrilix.pigeon.device.pigeonclock;

public class FVConnectionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public FVConnectionException(String message)
  {
    super(message);
  }
}
