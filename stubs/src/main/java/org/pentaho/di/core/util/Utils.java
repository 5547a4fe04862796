// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.util;

public class Utils {

  private Utils() {
  }

  /**
   * @return true when the text is null or has no characters
   */
  public static boolean isEmpty( CharSequence text ) {
    return text == null || text.length() == 0;
  }
}
