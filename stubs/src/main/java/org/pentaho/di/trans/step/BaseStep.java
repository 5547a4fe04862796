// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * One running copy of a step. Rows come in through the input row sets and go out to the row
 * listeners and the output row sets (one output row set after the other when there are several).
 * Variables not set on the step are looked up in the transformation.
 */
public class BaseStep implements VariableSpace, StepInterface {

  private static final long INPUT_WAIT_MILLIS = 50;

  private StepMeta stepMeta;
  private String stepname;
  private int copyNr;
  private TransMeta transMeta;
  private Trans trans;
  private Variables variables;

  private List<RowSet> inputRowSets = new CopyOnWriteArrayList<>();
  private List<RowSet> outputRowSets = new CopyOnWriteArrayList<>();
  private List<RowListener> rowListeners = new CopyOnWriteArrayList<>();
  private int currentInput;
  private int currentOutput;
  private RowMetaInterface inputRowMeta;
  private long errors;

  /** True until the step has handled its first row; the step clears it. */
  public boolean first;

  protected LogChannelInterface log;

  public BaseStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                   Trans trans ) {
    this.stepMeta = stepMeta;
    this.stepname = stepMeta.getName();
    this.copyNr = copyNr;
    this.transMeta = transMeta;
    this.trans = trans;
    this.variables = new Variables( trans != null ? trans : transMeta );
    this.first = true;
    this.log = new LogChannel( this );
  }

  /**
   * @return true when the settings and the data are there to run with
   */
  @Override
  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    if ( smi == null || sdi == null ) {
      logError( "The step has no " + ( smi == null ? "settings" : "data" ) + " to run with" );
      return false;
    }
    return true;
  }

  /**
   * Without a step of its own, rows pass through unchanged.
   */
  @Override
  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    Object[] row = getRow();
    if ( row == null ) {
      setOutputDone();
      return false;
    }
    putRow( getInputRowMeta(), row );
    return true;
  }

  /**
   * Marks the output done, so the next steps do not wait for rows of a step that ended.
   */
  @Override
  public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
    setOutputDone();
  }

  /**
   * Takes the next row from the input row sets, one row set after the other, waiting while they
   * are empty but not done, and sets getInputRowMeta() to its layout.
   *
   * @return the row, or null when every input row set is done and empty (at once when there is none)
   */
  public Object[] getRow() throws KettleException {
    while ( !inputRowSets.isEmpty() ) {
      if ( Thread.currentThread().isInterrupted() ) {
        throw new KettleStepException( "Step " + this + " was interrupted while waiting for input" );
      }
      if ( currentInput >= inputRowSets.size() ) {
        currentInput = 0;
      }
      RowSet rowSet = inputRowSets.get( currentInput );
      Object[] row = rowSet.getRowWait( INPUT_WAIT_MILLIS, TimeUnit.MILLISECONDS );
      if ( row == null && rowSet.isDone() ) {
        // a row may have come just before the row set was marked done
        row = rowSet.getRow();
        if ( row == null ) {
          inputRowSets.remove( rowSet );
          continue;
        }
      }
      currentInput++;
      if ( row != null ) {
        inputRowMeta = rowSet.getRowMeta();
        for ( RowListener listener : rowListeners ) {
          listener.rowReadEvent( inputRowMeta, row );
        }
        return row;
      }
    }
    return null;
  }

  /**
   * Hands the row to the row listeners, then to the next output row set.
   */
  public void putRow( RowMetaInterface rowMeta, Object[] row ) throws KettleStepException {
    for ( RowListener listener : rowListeners ) {
      listener.rowWrittenEvent( rowMeta, row );
    }
    if ( !outputRowSets.isEmpty() ) {
      if ( currentOutput >= outputRowSets.size() ) {
        currentOutput = 0;
      }
      outputRowSets.get( currentOutput++ ).putRow( rowMeta, row );
    }
  }

  /**
   * Marks every output row set done: no more rows will come from this step.
   */
  public void setOutputDone() {
    for ( RowSet rowSet : outputRowSets ) {
      rowSet.setDone();
    }
  }

  /**
   * @return the layout of the last row read, or null when no row was read
   */
  public RowMetaInterface getInputRowMeta() {
    return inputRowMeta;
  }

  public void addRowSetToInputRowSets( RowSet rowSet ) {
    inputRowSets.add( rowSet );
  }

  public void addRowSetToOutputRowSets( RowSet rowSet ) {
    outputRowSets.add( rowSet );
  }

  public List<RowSet> getInputRowSets() {
    return inputRowSets;
  }

  public List<RowSet> getOutputRowSets() {
    return outputRowSets;
  }

  public void addRowListener( RowListener listener ) {
    rowListeners.add( listener );
  }

  public void logError( String message ) {
    log.logError( message );
  }

  public long getErrors() {
    return errors;
  }

  public void setErrors( long errors ) {
    this.errors = errors;
  }

  public String getStepname() {
    return stepname;
  }

  public StepMeta getStepMeta() {
    return stepMeta;
  }

  public TransMeta getTransMeta() {
    return transMeta;
  }

  public Trans getTrans() {
    return trans;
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

  @Override
  public String toString() {
    return stepname + "." + copyNr;
  }
}
