// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

/**
 * One running copy of a step. The host calls init once, then processRow until it returns false,
 * then dispose.
 */
public interface StepInterface {

  boolean init( StepMetaInterface smi, StepDataInterface sdi );

  /**
   * @return true to be called again, false when the step has finished
   */
  boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException;

  void dispose( StepMetaInterface smi, StepDataInterface sdi );
}
