// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/**
 * Rows passed from one step to the next. The writer marks it done after its last row.
 */
public interface RowSet {

  boolean putRow( RowMetaInterface rowMeta, Object[] row );

  /**
   * @return the next row, or null when none is waiting
   */
  Object[] getRow();

  /**
   * @return the next row, waiting for one at most the given time; null when none came
   */
  Object[] getRowWait( long timeout, TimeUnit unit );

  /**
   * @return the layout of the rows put in this row set
   */
  RowMetaInterface getRowMeta();

  void setDone();

  boolean isDone();
}
