// Stand-in for the licence service (com.calrodor.commons.dsc): it always refuses.
package com.calrodor.commons.dsc;

/**
 * Thrown when the licence service refuses.
 */
public class i extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public i( String message ) {
    super( message );
  }
}
