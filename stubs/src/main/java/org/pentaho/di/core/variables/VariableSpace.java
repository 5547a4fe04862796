// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.variables;

public interface VariableSpace {

  /**
   * @return the text with every ${name} of a known variable replaced by its value; unknown ones are
   *         left as they are
   */
  String environmentSubstitute( String text );

  /**
   * @return the value of the variable, or null when it is not set
   */
  String getVariable( String name );

  void setVariable( String name, String value );
}
