// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row;

/**
 * Row arrays are allocated with spare room, so steps can append fields without copying. Only the
 * first size() entries of a row mean anything to its row meta.
 */
public class RowDataUtil {

  public static final int OVER_ALLOCATE_SIZE = 10;

  private RowDataUtil() {
  }

  /**
   * @return a new row of nulls with room for at least size values
   */
  public static Object[] allocateRowData( int size ) {
    return new Object[ size + OVER_ALLOCATE_SIZE ];
  }

  /**
   * @return the same row when it already has room for size values, else a longer copy of it
   */
  public static Object[] resizeArray( Object[] row, int size ) {
    if ( row != null && row.length >= size ) {
      return row;
    }
    Object[] resized = allocateRowData( size );
    if ( row != null ) {
      System.arraycopy( row, 0, resized, 0, row.length );
    }
    return resized;
  }

  /**
   * @return always a new row with room for size values, holding the first values of the given row
   */
  public static Object[] createResizedCopy( Object[] row, int size ) {
    Object[] copy = allocateRowData( size );
    if ( row != null ) {
      System.arraycopy( row, 0, copy, 0, Math.min( row.length, copy.length ) );
    }
    return copy;
  }
}
