/*
 * Collects the ValueStacks that @ and $ references may read, and turns a level number into a
 * supplier that looks that level up when called.
 */
package com.calrodor.di.trans.backref;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class StackRegistry {

  private final List<ValueStack> stacks;

  public StackRegistry() {
    this.stacks = new ArrayList<ValueStack>( 5 );
  }

  public void add( ValueStack stack ) {
    this.stacks.add( stack );
  }

  public Supplier<String> stringReference( final int offset ) {
    return reference( String.class, offset );
  }

  public Supplier<Integer> integerReference( final int offset ) {
    return reference( Integer.class, offset );
  }


  protected <T> Supplier<T> reference( final Class<T> type, final int offset ) {
    return () -> {
      for ( ValueStack stack : stacks ) {
        if ( !stack.isEmpty() ) {
          Object result = stack.get( offset );
          if ( type.isInstance( result ) ) {
            return (T) result;
          }
        }
      }
      return null;
    };
  }


}
