/*
 * Resolves a path against a DigestNode tree one Step at a time, optionally recording each key or
 * index taken on a ValueStack and, when writing, creating missing containers on the way down.
 * Builder feeds the definition through PathParser, turning quoted names and bracketed indexes into
 * StringStep and IntegerStep objects. Their keys come from literals, from the current row via
 * RowContext, or from values traced earlier via StackRegistry. Suppliers are evaluated at each
 * resolve, so one built path can be reused across rows. This works as long as the RowContext data
 * and registered stacks are updated before each evaluation.
 */
package com.calrodor.di.trans.backref;

import java.util.LinkedList;
import java.util.function.Supplier;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;

import com.calrodor.di.trans.hierarchy.ArrayNode;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.Node;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.hierarchy2.PathHandler;
import com.calrodor.di.trans.hierarchy2.PathParser;

/**
 * A special variant of a hierarchical path, whose components may use a back reference syntax:
 * 
 * <li>{@code #name} - a row field value used as an index,
 * <li>{@code ?name} - a row field value used as a name,
 * <li>{@code @level} - the index recorded at the given level of a traced path,
 * <li>{@code $level} - the name recorded at the given level of a traced path.
 * 
 * See {@link PathParser} for parsing details.
 */
public class BackRefPath {

  /**
   * Class handed to BaseMessages so error texts are looked up in this package's message bundle.
   */
  private static final Class<?> ownerClass = BackRefPath.class;

  public static final String ROW_MARK = "#";

  public static final String ROW_VALUE_MARK = "?";

  public static final String LEVEL_MARK = "@";

  public static final String CONTEXT_MARK = "$";

  /**
   * Steps in path order; each one descends a single level from the node returned by the previous
   * step.
   */
  protected Step[] steps;

  /**
   * Kept for reference only; the steps already hold suppliers bound to these contexts when the
   * path is built.
   */
  protected StackRegistry stackContext;

  protected RowContext rowContext;

  private BackRefPath( Step[] steps ) {
    this.steps = steps;
  }

  /**
   * The stack is reset first so the levels recorded by this evaluation start again at 1. The walk
   * stops with null as soon as a step finds no matching container or child. With expand set, steps
   * create missing containers and children instead, but still yield null where a value of the
   * wrong kind sits.
   */
  protected Node applySteps( DigestNode root, ValueStack stack, boolean expand ) {
    if ( stack != null ) {
      stack.reset();
    }

    Node current = root;
    for ( Step step : steps ) {
      if ( current == null ) {
        return null;
      }
      current = step.resolve( current, stack, expand );
    }

    return current;
  }

  public Node evaluate( DigestNode root ) {
    return applySteps( root, null, false );
  }

  public Node evaluateTo( DigestNode root, Object value ) {
    return evaluateToTraced( root, value, null );
  }

  public Node evaluateToTraced( DigestNode root, Object value, ValueStack stack ) {
    return evaluateAndStore( root, value, stack, false );
  }

  /**
   * Walks the path in expand mode, then writes the value at the reached node. With nullHack set,
   * an existing scalar is kept, and the write happens only when the reached node is an ArrayNode
   * or MapNode or its current value is null.
   */
  public Node evaluateAndStore( DigestNode root, Object value, ValueStack stack, boolean nullHack ) {
    boolean doUpdate = !nullHack;

    Node node = applySteps( root, stack, true );
    if ( nullHack ) {
      if ( node instanceof ArrayNode ) {
        doUpdate = true;
      } else if ( node instanceof MapNode ) {
        doUpdate = true;
      } else if ( node.getValue() == null ) {
        doUpdate = true;
      }
    }

    if ( doUpdate ) {

      // Node values are merged in through NodeUtils.copyInto, which also receives the root; any
      // other value replaces the node's value directly.
      if ( value instanceof Node ) {
        NodeUtils.copyInto( root, (Node) value, node );
      } else {
        node.setValue( value );
      }

    }

    return node;
  }

  public Node evaluateTraced( DigestNode root, ValueStack stack ) {
    return applySteps( root, stack, false );
  }

  public Node evaluateOrNull( DigestNode root ) {
    return evaluateTraced( root, null );
  }

  /**
   * Every step but the last is resolved without expanding, recording on the stack if one is given.
   * The last step is then applied through follow, which detaches the target child from its
   * container and returns it. For a.b.c the stack ends holding 'a' and 'b' at levels 1 and 2.
   */
  public Node evaluateChecked( DigestNode root, ValueStack stack, boolean nullCheck ) {
    if ( stack != null ) {
      stack.reset();
    }

    Node current = root;
    int idx = 0;
    while ( idx < steps.length - 1 ) {
      current = steps[idx].resolve( current, stack, false );
      if ( current == null ) {
        return null;
      }
      idx++;
    }

    if ( nullCheck ) {
      // The lookahead passes no stack, so the recorded trace still covers only the parent levels.
      Node last = steps[idx].resolve( current, null, false );
      if ( last != null && last.getValue() != null ) {
        // The last step already resolves to a node holding a value
        return null;
      }
    }

    return steps[idx].follow( current );
  }

  private BackRefPath setStackContext( StackRegistry stackContext ) {
    this.stackContext = stackContext;
    return this;
  }

  private BackRefPath setRowContext( RowContext rowContext ) {
    this.rowContext = rowContext;
    return this;
  }

  public static class Builder {

    private RowContext rowContext;

    private StackRegistry stackContext;

    public Builder withRowContext( RowContext rowContext ) {
      this.rowContext = rowContext;
      return this;
    }

    public Builder withStackContext( StackRegistry stackContext ) {
      this.stackContext = stackContext;
      return this;
    }

    /**
     * RowContext returns a null supplier for a field the row does not have. This check reports the
     * field name at build time instead of failing later during evaluation.
     */
    private <T> Supplier<T> rowField( Supplier<T> supplier, String field ) throws KettleException {
      if ( supplier == null ) {
        throw new KettleException( BaseMessages.getString( ownerClass, "Hierarchical.Back.Reference.Row.Field.Missing", field ) );
      }
      return supplier;
    }

    /**
     * Handler callbacks arrive in path order, so the chain list ends up ordered like the
     * definition.
     */
    public BackRefPath build( String definition ) throws KettleException {
      LinkedList<Step> chain = new LinkedList<Step>();

      PathHandler handler = new PathHandler() {

        @Override
        public void startHierarchy() {
        }

        @Override
        public void addField( String field, String namespace ) throws KettleException {
          // A quoted name becomes a constant key; a component whose namespace matches none of the
          // branches adds no step.
          if ( "'".equals( namespace ) ) {
            // ''<name>''
            chain.add( new StringStep( () -> field ) );
          } else if ( LEVEL_MARK.equals( namespace ) ) {
            // @<hierarchy.level>
            if ( stackContext == null ) {
              throw new KettleException( BaseMessages.getString( ownerClass, "Hierarchical.Back.Reference.Context.Missing" ) );
            }
            // The number is a ValueStack level counted from 1, read from the registered stacks
            // each time the step resolves. Integer.parseInt throws NumberFormatException for
            // non-numeric text.
            chain.add( new IntegerStep( stackContext.integerReference( Integer.parseInt( field ) ) ) );
          } else if ( CONTEXT_MARK.equals( namespace ) ) {
            // $<hierarchy.level>
            if ( stackContext == null ) {
              throw new KettleException( BaseMessages.getString( ownerClass, "Hierarchical.Back.Reference.Context.Missing" ) );
            }
            chain.add( new StringStep( stackContext.stringReference( Integer.parseInt( field ) ) ) );
          } else if ( ROW_MARK.equals( namespace ) ) {
            // #<row.field>
            if ( rowContext == null ) {
              throw new KettleException( BaseMessages.getString( ownerClass, "Hierarchical.Back.Reference.Row.Missing" ) );
            }
            // The row value is converted to int at every resolve. If the conversion fails the
            // supplier gives null, which IntegerStep.resolve treats like [], the next free index.
            chain.add( new IntegerStep( rowField( rowContext.integerSupplier( field ), field ) ) );
          } else if ( ROW_VALUE_MARK.equals( namespace ) ) {
            // ?<row.field>
            if ( rowContext == null ) {
              throw new KettleException( BaseMessages.getString( ownerClass, "Hierarchical.Back.Reference.Row.Missing" ) );
            }
            chain.add( new StringStep( rowField( rowContext.stringSupplier( field ), field ) ) );
          }
        }

        @Override
        public void addIndex( String value ) {
          // Blank brackets get a supplier that always yields null, which makes IntegerStep append
          // after the last index.
          if ( value == null || value.trim().isEmpty() ) {
            // [] - next free index
            chain.add( new IntegerStep( () -> null ) );
          } else {
            // [int]
            Integer val = Integer.parseInt( value );
            chain.add( new IntegerStep( () -> val ) );
          }
        }

      };

      // Wildcards are off because every component must address exactly one child. The four marks
      // are registered with the parser so they reach addField as namespaces.
      new PathParser( handler )
          .setWildcardEnabled( false )
          .addName( ROW_MARK )
          .addName( ROW_VALUE_MARK )
          .addName( LEVEL_MARK )
          .addName( CONTEXT_MARK )
          .parse( definition );

      // The contexts are attached through private setters, so only the builder can set them.
      return new BackRefPath( chain.toArray( new Step[chain.size()] ) )
          .setStackContext( stackContext )
          .setRowContext( rowContext );
    }

  }

}
