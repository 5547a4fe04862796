/*
 * Emits at most one output row per processRow call. It reads an incoming row only when no
 * expansion is in progress, builds a row iterator from the expander over that row's hierarchical
 * field, and emits one generated row per call until the iterator is exhausted. On the first row it
 * sets up the output metadata, the shared allocator, the field index and the expander, which later
 * rows reuse.
 */
package com.calrodor.di.trans.steps.extract;

import java.util.function.Supplier;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

import com.calrodor.di.trans.license.LicenseChecker;

public class HierarchicalExtractStep extends BaseStep implements StepInterface {

  private HierarchicalExtractMeta stepMeta;
  private HierarchicalExtractData stepData;

  public HierarchicalExtractStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                  TransMeta transMeta, Trans trans ) {
    super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    // Running the check in the constructor means a failing check aborts step creation with the
    // rethrown exception.
    LicenseChecker.checkLicense( HierarchicalExtractStep.class, log );
  }

  @Override
  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    this.stepMeta = (HierarchicalExtractMeta) smi;
    this.stepData = (HierarchicalExtractData) sdi;

    return super.init( smi, sdi );
  }

  @Override
  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    // stream through the paths fields
    Object[] row = null;
    // A new input row is fetched only on the first call or after the previous iterator was
    // cleared; otherwise row stays null and the current iterator continues.
    if ( first || stepData.rowIterator == null ) {
      // exhausted iterator or no iterator yet
      row = getRow();
      if ( row == null ) {
        setOutputDone();
        return false;
      }
    }

    if ( first ) {
      first = false;
      this.stepData.inputRowMeta = getInputRowMeta();
      // with pass-through the output starts from the incoming fields
      if ( stepMeta.getPassThroughFields() ) {
        this.stepData.outputRowMeta = this.stepData.inputRowMeta.clone();
      } else {
        this.stepData.outputRowMeta = new RowMeta();
      }

      // The output metadata starts as a copy of the input (pass-through) or empty, so getFields
      // appends the generated columns after whatever is kept.
      stepMeta.getFields( stepData.outputRowMeta, getStepname(), null, null, this, null, null );

      // without pass-through, output rows start empty
      if ( !stepMeta.getPassThroughFields() ) {
        // One allocator serves every row here, because each output row holds only generated
        // values.
        stepData.rowAllocator = () -> RowDataUtil.allocateRowData( stepData.outputRowMeta.size() );
      }

      // index of the hierarchical field in the incoming row
      stepData.hierarchicalFieldIndex =
        this.stepData.inputRowMeta.indexOfValue( stepMeta.getIncomingHierarchicalFieldName() );

      try {
        stepData.expander =
          new ExtractPathExpander( HierarchicalExtractMeta.buildPathData( stepMeta.getExtractFields(),
            stepMeta.getPassThroughFields() ? stepData.inputRowMeta.size() : 0 ) );
      } catch ( Exception e ) {
        throw new KettleException( e );
      }
    }

    if ( stepData.rowIterator == null && row != null ) {
      // next row, setup a new allocator / iterator
      // get a row wrapper
      Object incomingField = row[stepData.hierarchicalFieldIndex];
      Supplier<Object[]> rowAllocator;

      // With pass-through, each input row gets its own allocator that copies that row resized to
      // the output width, so every generated row starts with the incoming values.
      if ( stepMeta.getPassThroughFields() ) {
        final Object[] rowCopy = row;
        rowAllocator = () -> RowDataUtil.createResizedCopy( rowCopy, stepData.outputRowMeta.size() );
      } else {
        rowAllocator = stepData.rowAllocator;
      }

      stepData.rowIterator =
        this.stepData.expander.expand( rowAllocator, incomingField ).iterator();
    }

    if ( stepData.rowIterator != null ) {
      if ( stepData.rowIterator.hasNext() ) {
        putRow( this.stepData.outputRowMeta, stepData.rowIterator.next() );
      } else {
        // An exhausted iterator emits nothing on this call; clearing it makes the next call read a
        // new input row.
        stepData.rowIterator = null;
      }
    }

    return true;
  }

}
