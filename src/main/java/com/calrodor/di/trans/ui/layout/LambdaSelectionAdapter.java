/*
 * Wraps one Consumer or Runnable as an SWT selection adapter so a lambda can handle a control's
 * normal selection event.
 */
package com.calrodor.di.trans.ui.layout;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection adapter, which can accept lambda
 */
public class LambdaSelectionAdapter extends SelectionAdapter {
  private final Consumer<SelectionEvent> consumer;

  public LambdaSelectionAdapter( Runnable runnable ) {
    this( e -> runnable.run() );
  }

  public LambdaSelectionAdapter( Consumer<SelectionEvent> consumer ) {
    this.consumer = consumer;
  }

  /**
   * Only widgetSelected is forwarded; default selection, such as Enter in a text field, keeps the
   * inherited empty handler.
   */
  @Override public void widgetSelected( SelectionEvent selectionEvent ) {
    consumer.accept( selectionEvent );
  }
}
