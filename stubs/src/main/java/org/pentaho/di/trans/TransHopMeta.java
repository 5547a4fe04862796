// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans;

import org.pentaho.di.trans.step.StepMeta;

/**
 * A hop: rows go from one step to another.
 */
public class TransHopMeta {

  private final StepMeta fromStep;
  private final StepMeta toStep;

  public TransHopMeta( StepMeta fromStep, StepMeta toStep ) {
    this.fromStep = fromStep;
    this.toStep = toStep;
  }

  public StepMeta getFromStep() {
    return fromStep;
  }

  public StepMeta getToStep() {
    return toStep;
  }
}
