// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

/**
 * Base class of step settings: the changed flag, and the dialog class found by naming convention.
 */
public class BaseStepMeta {

  private boolean changed;

  public void setChanged() {
    setChanged( true );
  }

  public void setChanged( boolean changed ) {
    this.changed = changed;
  }

  public boolean hasChanged() {
    return changed;
  }

  /**
   * By convention the dialog of a.b.di.x.FooMeta is a.b.di.ui.x.FooDialog: "ui" goes after the
   * package segment "di", and a trailing "Meta" becomes "Dialog".
   */
  public String getDialogClassName() {
    String className = getClass().getName();
    int di = className.indexOf( ".di." );
    if ( di >= 0 ) {
      className = className.substring( 0, di ) + ".di.ui." + className.substring( di + ".di.".length() );
    }
    if ( className.endsWith( "Meta" ) ) {
      className = className.substring( 0, className.length() - "Meta".length() );
    }
    return className + "Dialog";
  }
}
