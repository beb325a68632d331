/*
 * Checked exception, so callers must catch or declare it; every constructor just forwards its
 * message and cause to Exception.
 */
package com.alrilix.pigeon;

public class NoPigeonBindException extends Exception {

  /**
   * Fixed serialization version.
   */
  private static final long serialVersionUID = 1L;

  public NoPigeonBindException() {
    super();
  }

  public NoPigeonBindException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoPigeonBindException(String message) {
    super(message);
  }

  public NoPigeonBindException(Throwable cause) {
    super(cause);
  }
  
  

}
