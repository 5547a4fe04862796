// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans;

import java.io.PrintWriter;

import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

/**
 * A run of a transformation. Variables not set on it are looked up in the transformation's.
 */
public class Trans implements VariableSpace {

  private final TransMeta transMeta;
  private final Variables variables;
  private PrintWriter servletPrintWriter;

  public Trans( TransMeta transMeta ) {
    this.transMeta = transMeta;
    this.variables = new Variables( transMeta );
  }

  public TransMeta getTransMeta() {
    return transMeta;
  }

  /**
   * @return the writer of the servlet response when the run was started by a servlet, else null
   */
  public PrintWriter getServletPrintWriter() {
    return servletPrintWriter;
  }

  public void setServletPrintWriter( PrintWriter servletPrintWriter ) {
    this.servletPrintWriter = servletPrintWriter;
  }

  @Override
  public String environmentSubstitute( String text ) {
    return variables.environmentSubstitute( text );
  }

  @Override
  public String getVariable( String name ) {
    return variables.getVariable( name );
  }

  @Override
  public void setVariable( String name, String value ) {
    variables.setVariable( name, value );
  }
}
