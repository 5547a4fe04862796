/*
 * Holds a row's metadata and current data, and hands out suppliers that read a named field from
 * whatever data is set when they are called.
 */
package com.calrodor.di.trans.backref;

import java.util.function.Supplier;

import org.pentaho.di.core.row.RowMetaInterface;

public class RowContext {

  protected final RowMetaInterface meta;

  protected Object[] data;

  public RowContext( RowMetaInterface meta ) {
    this.meta = meta;
  }

  /**
   * The field index is looked up once here, and null is returned when the row has no such field.
   * Every conversion error inside the supplier, including data not yet set, yields null.
   */
  public Supplier<String> stringSupplier( String name ) {
    int index = meta.indexOfValue( name );
    if ( index > -1 ) {
      return () -> {
        try {
          return meta.getString( data, index );
        } catch ( Exception e ) {
          return null;
        }
      };
    }
    return null;
  }

  public Supplier<Integer> integerSupplier( String name ) {
    int index = meta.indexOfValue( name );
    if ( index > -1 ) {
      return () -> {
        try {
          // Kettle integers are Long; intValue keeps only the low 32 bits, and a null or
          // unconvertible value ends up as null.
          return meta.getInteger( data, index ).intValue();
        } catch ( Exception e ) {
          return null;
        }
      };
    }
    return null;
  }

  public Object[] getData() {
    return data;
  }

  /**
   * Must be called for each row before evaluating paths, because suppliers read this array at call
   * time.
   */
  public void setData( Object[] data ) {
    this.data = data;
  }

}
