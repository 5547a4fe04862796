// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaInteger extends ValueMetaBase {

  public ValueMetaInteger() {
    this( null );
  }

  public ValueMetaInteger( String name ) {
    super( name, TYPE_INTEGER );
  }
}
