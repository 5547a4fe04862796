// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBinary extends ValueMetaBase {

  public ValueMetaBinary() {
    this( null );
  }

  public ValueMetaBinary( String name ) {
    super( name, TYPE_BINARY );
  }
}
