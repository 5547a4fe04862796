package com.calrodor.di.trans.injection;

import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * This class is meant to be used as the base class for a step and will implement the default settings persistence
 * aspects:
 * xml save/load
 * repository save/load
 *
 * The settings are taken from the @Injection annotated fields of the step.
 */
public abstract class InjectionStepMeta extends BaseStepMeta implements StepMetaInterface {

  public String getXML() throws KettleException {
    return InjectionPersistence.toXml(this);
  }
  
  public void loadXML(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
    InjectionPersistence.loadXml(this, stepnode, databases, metaStore);
  }
  
  /**
   * Reads the single attribute written by saveRep, so the repository holds the same XML as getXML.
   */
  public void readRep(Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases) throws KettleException {
		InjectionPersistence.readRep(this, rep, metaStore, idStep, databases);
	}

  
	/**
	 * All settings go into one step attribute as XML instead of one attribute per field.
	 */
	public void saveRep(Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep) throws KettleException {
    InjectionPersistence.saveRep(this, rep, metaStore, idTransformation, idStep);
	}
}
