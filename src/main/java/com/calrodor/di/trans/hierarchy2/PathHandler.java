/*
 * Receives callbacks from PathParser: startHierarchy once, then addField and addIndex calls in
 * path order.
 */
package com.calrodor.di.trans.hierarchy2;

import org.pentaho.di.core.exception.KettleException;

public interface PathHandler {
  void startHierarchy();
  void addField( String name, String delimiter ) throws KettleException;
  void addIndex( String index );
}
