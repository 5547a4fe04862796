// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;

/**
 * Describes one field of a row: its name, its type, and how its values are shown, converted and
 * compared. The type ids are the host's, as stored in transformation files.
 */
public interface ValueMetaInterface extends Cloneable {

  int TYPE_NONE = 0;
  int TYPE_NUMBER = 1;
  int TYPE_STRING = 2;
  int TYPE_DATE = 3;
  int TYPE_BOOLEAN = 4;
  int TYPE_INTEGER = 5;
  int TYPE_BIGNUMBER = 6;
  int TYPE_SERIALIZABLE = 7;
  int TYPE_BINARY = 8;
  int TYPE_TIMESTAMP = 9;
  int TYPE_INET = 10;

  /** Values are held as their own Java objects (String, Long, Double, Date...). */
  int STORAGE_TYPE_NORMAL = 0;

  String getName();

  void setName( String name );

  void setOrigin( String origin );

  int getType();

  String getString( Object object ) throws KettleValueException;

  Long getInteger( Object object ) throws KettleValueException;

  Double getNumber( Object object ) throws KettleValueException;

  BigDecimal getBigNumber( Object object ) throws KettleValueException;

  Boolean getBoolean( Object object ) throws KettleValueException;

  Date getDate( Object object ) throws KettleValueException;

  byte[] getBinary( Object object ) throws KettleValueException;

  /**
   * @return the value, described by meta2, converted to this meta's type
   */
  Object convertData( ValueMetaInterface meta2, Object value ) throws KettleValueException;

  /**
   * Nulls come first.
   */
  int compare( Object data1, Object data2 ) throws KettleValueException;

  int hashCode( Object object ) throws KettleValueException;

  Object cloneValueData( Object object ) throws KettleValueException;

  ValueMetaInterface clone();
}
