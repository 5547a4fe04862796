/*
 * Concrete step shell builder that fixes the self-type parameter to itself, opening with the
 * default window style or a given one.
 */
package com.calrodor.di.trans.stepdialog.builder;

import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class SimpleStepShellBuilder extends StepShellBuilder<SimpleStepShellBuilder> {
	public SimpleStepShellBuilder(BaseStepDialog dialog) {
		super(dialog);
	}

	public SimpleStepShellBuilder(BaseStepDialog dialog, int style) {
		super(dialog, style);
	}
}
