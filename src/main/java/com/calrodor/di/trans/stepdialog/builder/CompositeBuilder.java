/*
 * Wraps a plain SWT Composite in the shared fluent widget-builder API.
 */
package com.calrodor.di.trans.stepdialog.builder;

import org.eclipse.swt.widgets.Composite;

public class CompositeBuilder extends WidgetBuilder<CompositeBuilder, Composite> {
	public CompositeBuilder(Composite composite) {
		super(composite);
	}
}
