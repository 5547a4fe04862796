/*
 * Wraps one Consumer or Runnable as an SWT focus adapter so a lambda can run whenever a control
 * gains focus.
 */
package com.calrodor.di.trans.ui.layout;

import java.util.function.Consumer;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Focus adapter, which can accept lambdas
 */
public class LambdaFocusAdapter extends FocusAdapter {
  private final Consumer<FocusEvent> consumer;

  public LambdaFocusAdapter( Consumer<FocusEvent> consumer ) {
    this.consumer = consumer;
  }

  public LambdaFocusAdapter( Runnable runnable ) {
    this( e -> runnable.run() );
  }

  /**
   * Only focus gain is forwarded; focus loss keeps the adapter's inherited empty handler.
   */
  @Override public void focusGained( FocusEvent focusEvent ) {
    consumer.accept( focusEvent );
  }
}
