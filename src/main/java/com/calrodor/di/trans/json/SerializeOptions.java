package com.calrodor.di.trans.json;

import com.calrodor.di.trans.serialization.FormatOptions;

public class SerializeOptions implements FormatOptions {

  /**
   * Output is compact unless pretty printing is enabled.
   */
  private boolean prettyPrint = false;

  public SerializeOptions enablePrettyPrint() {
    return setPrettyPrint( true );
  }

  public SerializeOptions setPrettyPrint( boolean prettyPrint ) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  @Override
  public boolean isPrettyPrint() {
    return prettyPrint;
  }

  @Override
  public FormatOptions asPrettyPrint() {
    // Changes this instance and returns it, so everyone holding these options also gets pretty
    // output.
    return enablePrettyPrint();
  }
}
