/*
 * Runs the JSON output step. On the first row it builds the output layout with
 * JsonOutputMeta.getFields, looks up the incoming and output column indexes and builds the
 * serialize options, and caches all of them in JsonOutputStepData. Each row is then widened to the
 * output size, its hierarchy value is converted by JsonConverter, and the row is passed on. With
 * servlet output on, init fetches the writer, each row's JSON is written to it, and dispose closes
 * it.
 */
package com.calrodor.di.trans.steps.output.json;

import java.io.IOException;

import com.calrodor.di.trans.hierarchy.Node;
import com.calrodor.di.trans.json.JsonConverter;
import com.calrodor.di.trans.license.LicenseChecker;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class JsonOutputStep extends BaseStep implements StepInterface {
  private static Class<?> messagesClass = JsonOutputStep.class;
  private JsonOutputMeta meta;
  private JsonOutputStepData data;

  public JsonOutputStep( StepMeta stepMeta, StepDataInterface sdi, int copyNr, TransMeta transMeta, Trans trans ) {
    super( stepMeta, sdi, copyNr, transMeta, trans );
    LicenseChecker.checkLicense( JsonOutputStep.class, log );
  }

  @Override
  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    this.meta = (JsonOutputMeta) smi;
    this.data = (JsonOutputStepData) sdi;

    // The writer is kept in the shared data object so that processRow and dispose use the same
    // instance.
    if ( meta.isServletOutput() ) {
      data.servletWriter = getTrans().getServletPrintWriter();
    }

    return super.init( smi, sdi );
  }

  @Override
  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    Object[] row = getRow();
    if ( row == null ) {
      setOutputDone();
      return false;
    }
    // Runs once; later rows reuse the cached layouts, indexes and options, so the first row's
    // layout is applied to every row.
    if ( first ) {
      first = false;

      data.inputRowMeta = getInputRowMeta();
      data.outputRowMeta = data.inputRowMeta.clone();
      // getFields changes only the clone, so the input layout stays intact for the incoming-field
      // lookup below.
      meta.getFields( data.outputRowMeta, getStepname(), null, null, this, null, null );

      // A missing incoming field stops the step with an error before any row is sent on.
      data.inputIndex = data.inputRowMeta.indexOfValue( meta.getIncomingFieldName() );
      if ( data.inputIndex < 0 ) {
        throw new KettleException( BaseMessages.getString(
            JsonOutputMeta.messagesClass,
            "HierarchicalJsonOutput.Error.InputFieldNotFound",
            new String[] { meta.getIncomingFieldName() } ) );
      }

      data.outputIndex = data.outputRowMeta.indexOfValue( meta.getOutputFieldName() );
      if ( data.outputIndex < 0 ) {
        throw new KettleException( BaseMessages.getString(
            JsonOutputMeta.messagesClass,
            "HierarchicalJsonOutput.Error.OutputFieldNotFound",
            new String[] { meta.getOutputFieldName() } ) );
      }

      data.jsonOptions = meta.createSerializer( this );
    }

    // Extra slots created to reach the output width start as null. When the output field replaced
    // an input column, the width is unchanged and the JSON overwrites that column's value.
    Object[] os = RowDataUtil.resizeArray( row, data.outputRowMeta.size() );
    Object inputValue = os[ data.inputIndex ];
    // Any value that is not a Node, null included, gives a null output instead of an error.
    if ( inputValue instanceof Node ) {
      try {
        os[ data.outputIndex ] = new JsonConverter().serialize( (Node) inputValue, data.jsonOptions );
        // Only the JSON text is written to the servlet writer, with nothing written between rows.
        if ( meta.isServletOutput() ) {
          data.servletWriter.write( (String) os[data.outputIndex] );
        }
      } catch ( IOException e ) {
        // An IOException from serializing or writing is rethrown as a KettleException, which fails
        // the step.
        throw new KettleException( e );
      }
    } else {
      os[ data.outputIndex ] = null;
    }

    putRow( data.outputRowMeta, os );
    return true;
  }

  @Override
  public void dispose( StepMetaInterface smi, StepDataInterface sdi ) {
    meta = (JsonOutputMeta) smi;
    data = (JsonOutputStepData) sdi;

    // The writer is closed only in servlet mode. A failure to close is logged and counted as one
    // error instead of being thrown, so the base dispose still runs.
    if ( meta.isServletOutput() ) {
      try {
        data.servletWriter.close();
        data.servletWriter = null;
      } catch ( IOException e ) {
        logError( BaseMessages
            .getString( messagesClass, "HierarchicalJsonOutput.Error.ClosingWriter", new String[] { e.toString() } ) );
        setErrors( 1L );
      }
    }

    super.dispose( smi, sdi );
  }
}
