// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;

/**
 * Is told of every row a step reads and writes.
 */
public interface RowListener {

  void rowReadEvent( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException;

  void rowWrittenEvent( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException;
}
