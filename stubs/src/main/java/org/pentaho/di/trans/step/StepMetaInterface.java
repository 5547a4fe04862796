// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * The settings of a step, and the factory of its run-time objects.
 */
public interface StepMetaInterface {

  void setDefault();

  StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                         Trans trans );

  StepDataInterface getStepData();

  /**
   * @return the class name of the step's dialog, whose constructor takes (Shell, Object, TransMeta,
   *         String)
   */
  String getDialogClassName();

  /**
   * Changes the row layout in place, from the one coming into the step to the one going out of it.
   *
   * @param name the step name, to be set as origin of the fields the step adds
   */
  void getFields( RowMetaInterface inputRowMeta, String name, RowMetaInterface[] info, StepMeta nextStep,
                  VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException;

  /**
   * @return the settings as XML tags, to be put inside the step's element
   */
  String getXML() throws KettleException;

  /**
   * Reads the settings from the step's element.
   */
  void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException;

  void setChanged();

  void setChanged( boolean changed );

  boolean hasChanged();
}
