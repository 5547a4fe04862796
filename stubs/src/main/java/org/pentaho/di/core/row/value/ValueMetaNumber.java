// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaNumber extends ValueMetaBase {

  public ValueMetaNumber() {
    this( null );
  }

  public ValueMetaNumber( String name ) {
    super( name, TYPE_NUMBER );
  }
}
