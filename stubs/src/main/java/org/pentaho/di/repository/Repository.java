// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;

public interface Repository {

  /**
   * Stores a text attribute of a step of a transformation.
   */
  void saveStepAttribute( ObjectId idTransformation, ObjectId idStep, String code, String value )
    throws KettleException;

  /**
   * @return the text attribute of the step, or null when it is not stored
   */
  String getStepAttributeString( ObjectId idStep, String code ) throws KettleException;
}
