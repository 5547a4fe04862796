// Stand-in for the licence service (com.calrodor.commons.dsc): it always refuses.
package com.calrodor.commons.dsc.params;

import java.util.Objects;

/**
 * A licence check request for a class.
 */
public class KParam {

  private final Class<?> clazz;

  public KParam( Class<?> clazz ) {
    this.clazz = Objects.requireNonNull( clazz, "clazz" );
  }

  @Override
  public String toString() {
    return clazz.getName();
  }
}
