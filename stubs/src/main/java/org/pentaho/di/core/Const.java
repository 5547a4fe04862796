// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.Locale;

public class Const {

  /** Line separator used in generated XML. */
  public static final String CR = System.lineSeparator();

  private Const() {
  }

  /**
   * @return source, or def when source is null
   */
  public static String NVL( String source, String def ) {
    return source == null ? def : source;
  }

  public static boolean isOSX() {
    return System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT ).contains( "mac" );
  }
}
