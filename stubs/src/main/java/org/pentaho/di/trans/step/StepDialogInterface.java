// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

public interface StepDialogInterface {

  /**
   * Shows the dialog until the user closes it.
   *
   * @return the (possibly changed) step name after OK, null after Cancel
   */
  String open();
}
