// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaDate extends ValueMetaBase {

  public ValueMetaDate() {
    this( null );
  }

  public ValueMetaDate( String name ) {
    super( name, TYPE_DATE );
  }
}
