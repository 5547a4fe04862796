// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.step.StepMeta;

/**
 * A transformation: the steps and hops the caller put in it, and its variables. The fields of a
 * step are worked out along the hops, from each step's getFields.
 */
public class TransMeta implements VariableSpace {

  public static final String INTERNAL_TRANSFORMATION_DIRECTORY = "Internal.Transformation.Filename.Directory";
  public static final String INTERNAL_ENTRY_DIRECTORY = "Internal.Entry.Current.Directory";

  private final List<StepMeta> steps = new ArrayList<>();
  private final List<TransHopMeta> hops = new ArrayList<>();
  private final Variables variables = new Variables();
  private String filename;

  public TransMeta() {
    setFilename( null );
  }

  public String getFilename() {
    return filename;
  }

  /**
   * Also sets the internal directory variables to the file's directory (empty without a file).
   */
  public void setFilename( String filename ) {
    this.filename = filename;
    String directory = "";
    if ( filename != null && !filename.isEmpty() ) {
      Path parent = Paths.get( filename ).toAbsolutePath().getParent();
      directory = parent == null ? "" : parent.toString();
    }
    variables.setVariable( INTERNAL_TRANSFORMATION_DIRECTORY, directory );
    variables.setVariable( INTERNAL_ENTRY_DIRECTORY, directory );
  }

  public void addStep( StepMeta stepMeta ) {
    steps.add( stepMeta );
  }

  public List<StepMeta> getSteps() {
    return Collections.unmodifiableList( steps );
  }

  /**
   * @return the step with that name (ignoring case), or null
   */
  public StepMeta findStep( String name ) {
    for ( StepMeta step : steps ) {
      if ( step.getName() != null && step.getName().equalsIgnoreCase( name ) ) {
        return step;
      }
    }
    return null;
  }

  public void addTransHop( TransHopMeta hop ) {
    hops.add( hop );
  }

  /**
   * @return the steps with a hop to the given one, in the order the hops were added
   */
  public List<StepMeta> findPreviousSteps( StepMeta stepMeta ) {
    List<StepMeta> previous = new ArrayList<>();
    for ( TransHopMeta hop : hops ) {
      if ( hop.getToStep() == stepMeta ) {
        previous.add( hop.getFromStep() );
      }
    }
    return previous;
  }

  /**
   * @return the fields coming into the named step: those of its previous steps (the first one's
   *         layout, then fields only the others have); empty for a step without previous steps or
   *         not in this transformation
   */
  public RowMetaInterface getPrevStepFields( String stepname ) throws KettleStepException {
    StepMeta stepMeta = findStep( stepname );
    return stepMeta == null ? new RowMeta() : prevStepFields( stepMeta, new IdentityHashMap<>() );
  }

  /**
   * @return the fields going out of the named step
   */
  public RowMetaInterface getStepFields( String stepname ) throws KettleStepException {
    StepMeta stepMeta = findStep( stepname );
    if ( stepMeta == null ) {
      throw new KettleStepException( "There is no step named '" + stepname + "'" );
    }
    return stepFields( stepMeta, new IdentityHashMap<>() );
  }

  private RowMetaInterface prevStepFields( StepMeta stepMeta, Map<StepMeta, Boolean> visiting )
    throws KettleStepException {
    RowMetaInterface row = new RowMeta();
    for ( StepMeta previous : findPreviousSteps( stepMeta ) ) {
      RowMetaInterface fields = stepFields( previous, visiting );
      for ( int i = 0; i < fields.size(); i++ ) {
        if ( row.indexOfValue( fields.getValueMeta( i ).getName() ) < 0 ) {
          row.addValueMeta( fields.getValueMeta( i ) );
        }
      }
    }
    return row;
  }

  private RowMetaInterface stepFields( StepMeta stepMeta, Map<StepMeta, Boolean> visiting )
    throws KettleStepException {
    if ( visiting.put( stepMeta, Boolean.TRUE ) != null ) {
      throw new KettleStepException( "The hops loop back to step '" + stepMeta.getName() + "'" );
    }
    try {
      RowMetaInterface row = prevStepFields( stepMeta, visiting );
      stepMeta.getStepMetaInterface().getFields( row, stepMeta.getName(), null, null, this, null, null );
      return row;
    } catch ( RuntimeException e ) {
      throw new KettleStepException( "Unable to get the fields of step '" + stepMeta.getName() + "'", e );
    } finally {
      visiting.remove( stepMeta );
    }
  }

  @Override
  public String environmentSubstitute( String text ) {
    return variables.environmentSubstitute( text );
  }

  @Override
  public String getVariable( String name ) {
    return variables.getVariable( name );
  }

  @Override
  public void setVariable( String name, String value ) {
    variables.setVariable( name, value );
  }
}
