// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

/**
 * Base class of the steps' run-time state; each step adds the fields it needs.
 */
public class BaseStepData implements StepDataInterface {
}
