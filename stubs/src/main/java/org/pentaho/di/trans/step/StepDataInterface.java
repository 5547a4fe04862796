// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

/**
 * The run-time state of one step copy. Each step defines its own; the host only hands it back to
 * the step.
 */
public interface StepDataInterface {
}
