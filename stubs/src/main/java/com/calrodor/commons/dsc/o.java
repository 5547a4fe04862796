// Stand-in for the licence service (com.calrodor.commons.dsc): it always refuses.
package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.KParam;

/**
 * The licence service. No licence is available here, so every check is refused.
 */
public final class o {

  private o() {
  }

  /**
   * @throws i always
   */
  public static void a( KParam param ) {
    throw new i( "No licence available for " + param );
  }
}
