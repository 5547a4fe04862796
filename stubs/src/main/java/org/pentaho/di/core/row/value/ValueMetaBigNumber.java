// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

public class ValueMetaBigNumber extends ValueMetaBase {

  public ValueMetaBigNumber() {
    this( null );
  }

  public ValueMetaBigNumber( String name ) {
    super( name, TYPE_BIGNUMBER );
  }
}
