// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.util.List;

import org.pentaho.di.core.exception.KettleValueException;

/**
 * The layout of a row: one value meta per field, in order. Field names are matched ignoring case.
 */
public interface RowMetaInterface extends Cloneable {

  /**
   * Adds the field at the end. A name already in the row gets a suffix (_1, _2...) on a copy of the
   * value meta, so names stay unique.
   */
  void addValueMeta( ValueMetaInterface meta );

  void setValueMeta( int index, ValueMetaInterface meta );

  ValueMetaInterface getValueMeta( int index );

  List<ValueMetaInterface> getValueMetaList();

  /**
   * @return the position of the named field, or -1
   */
  int indexOfValue( String name );

  int size();

  boolean isEmpty();

  void clear();

  String[] getFieldNames();

  String getString( Object[] row, int index ) throws KettleValueException;

  Long getInteger( Object[] row, int index ) throws KettleValueException;

  /**
   * Compares two rows on the given field positions, in order.
   */
  int compare( Object[] row1, Object[] row2, int[] fieldIndexes ) throws KettleValueException;

  /**
   * @return a copy with copies of the value metas
   */
  RowMetaInterface clone();
}
