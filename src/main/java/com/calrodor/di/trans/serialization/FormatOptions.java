package com.calrodor.di.trans.serialization;

public interface FormatOptions {

  boolean isPrettyPrint();

  /**
   * Returns options with pretty printing turned on. An implementation may change and return itself
   * instead of a copy.
   */
  FormatOptions asPrettyPrint();
}
