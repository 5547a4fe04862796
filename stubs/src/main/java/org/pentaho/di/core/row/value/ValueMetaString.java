// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaString extends ValueMetaBase {

  public ValueMetaString() {
    this( null );
  }

  public ValueMetaString( String name ) {
    super( name, TYPE_STRING );
  }
}
