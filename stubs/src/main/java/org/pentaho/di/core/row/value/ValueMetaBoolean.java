// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBoolean extends ValueMetaBase {

  public ValueMetaBoolean() {
    this( null );
  }

  public ValueMetaBoolean( String name ) {
    super( name, TYPE_BOOLEAN );
  }
}
