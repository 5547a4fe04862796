// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/**
 * An unbounded row set: putRow never waits.
 */
public class QueueRowSet implements RowSet {

  private final LinkedBlockingQueue<Object[]> rows = new LinkedBlockingQueue<>();
  private volatile RowMetaInterface rowMeta;
  private volatile boolean done;

  @Override
  public boolean putRow( RowMetaInterface rowMeta, Object[] row ) {
    this.rowMeta = rowMeta;
    return rows.offer( row );
  }

  @Override
  public Object[] getRow() {
    return rows.poll();
  }

  @Override
  public Object[] getRowWait( long timeout, TimeUnit unit ) {
    try {
      return rows.poll( timeout, unit );
    } catch ( InterruptedException e ) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  @Override
  public RowMetaInterface getRowMeta() {
    return rowMeta;
  }

  @Override
  public void setDone() {
    done = true;
  }

  @Override
  public boolean isDone() {
    return done;
  }

  /**
   * @return the number of rows waiting
   */
  public int size() {
    return rows.size();
  }
}
