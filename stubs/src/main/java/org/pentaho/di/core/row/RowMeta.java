// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pentaho.di.core.exception.KettleValueException;

public class RowMeta implements RowMetaInterface {

  private List<ValueMetaInterface> valueMetaList = new ArrayList<>();

  @Override
  public void addValueMeta( ValueMetaInterface meta ) {
    if ( meta != null && meta.getName() != null && indexOfValue( meta.getName() ) >= 0 ) {
      String base = meta.getName();
      int suffix = 1;
      while ( indexOfValue( base + "_" + suffix ) >= 0 ) {
        suffix++;
      }
      meta = meta.clone();
      meta.setName( base + "_" + suffix );
    }
    valueMetaList.add( meta );
  }

  @Override
  public void setValueMeta( int index, ValueMetaInterface meta ) {
    valueMetaList.set( index, meta );
  }

  @Override
  public ValueMetaInterface getValueMeta( int index ) {
    // An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list in this stub.
    // The host's RowMeta returns null for such an index instead. So getString, getInteger and
    // compare also fail differently here when given a bad position.
    return valueMetaList.get( index );
  }

  @Override
  public List<ValueMetaInterface> getValueMetaList() {
    return Collections.unmodifiableList( valueMetaList );
  }

  @Override
  public int indexOfValue( String name ) {
    if ( name == null ) {
      return -1;
    }
    for ( int i = 0; i < valueMetaList.size(); i++ ) {
      ValueMetaInterface meta = valueMetaList.get( i );
      if ( meta != null && name.equalsIgnoreCase( meta.getName() ) ) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int size() {
    return valueMetaList.size();
  }

  @Override
  public boolean isEmpty() {
    return valueMetaList.isEmpty();
  }

  @Override
  public void clear() {
    valueMetaList.clear();
  }

  @Override
  public String[] getFieldNames() {
    String[] names = new String[ valueMetaList.size() ];
    for ( int i = 0; i < names.length; i++ ) {
      names[ i ] = valueMetaList.get( i ).getName();
    }
    return names;
  }

  @Override
  public String getString( Object[] row, int index ) throws KettleValueException {
    return getValueMeta( index ).getString( row[ index ] );
  }

  @Override
  public Long getInteger( Object[] row, int index ) throws KettleValueException {
    return getValueMeta( index ).getInteger( row[ index ] );
  }

  @Override
  public int compare( Object[] row1, Object[] row2, int[] fieldIndexes ) throws KettleValueException {
    for ( int index : fieldIndexes ) {
      int result = getValueMeta( index ).compare( row1[ index ], row2[ index ] );
      if ( result != 0 ) {
        return result;
      }
    }
    return 0;
  }

  @Override
  public RowMeta clone() {
    RowMeta copy = new RowMeta();
    for ( ValueMetaInterface meta : valueMetaList ) {
      copy.valueMetaList.add( meta == null ? null : meta.clone() );
    }
    return copy;
  }

  @Override
  public String toString() {
    return valueMetaList.toString();
  }
}
