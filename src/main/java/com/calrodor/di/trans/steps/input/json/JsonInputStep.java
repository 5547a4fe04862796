/*
 * Runs the hierarchical JSON input step and emits one output row for each node that
 * JsonStreamReader yields. The first processRow call validates the settings, reads the first input
 * row and builds the output layout, the reader and the back-reference paths into the data object.
 * Each call after that emits at most one row. In file mode the source is the configured file. In
 * field mode the source is the location held in the source field of the current input row, and
 * once that source is used up the step fetches the next input row.
 */
package com.calrodor.di.trans.steps.input.json;

import com.calrodor.di.trans.backref.BackRefPath;
import com.calrodor.di.trans.backref.RowContext;
import com.calrodor.di.trans.json.JsonStreamReader;
import com.calrodor.di.trans.license.LicenseChecker;

import java.io.IOException;
import java.io.InputStream;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class JsonInputStep extends BaseStep implements StepInterface {

    private static Class<?> messageClass = JsonInputStep.class;
    private JsonInputMeta meta;
    private JsonInputData data;
    public JsonInputStep( StepMeta stepMeta, StepDataInterface stepData, int copyNr, TransMeta transMeta, Trans trans ) {
        super( stepMeta, stepData, copyNr, transMeta, trans );
        // Runs once for each step copy, at construction, before init.
        LicenseChecker.checkLicense(JsonInputStep.class, log);
    }

    @Override public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
        // processRow works on these cached casts and ignores its own arguments.
        meta = ( JsonInputMeta ) smi;
        data = ( JsonInputData ) sdi;
        return super.init( smi, sdi );
    }

    @Override public boolean processRow( StepMetaInterface smi, StepDataInterface sdi )
            throws KettleException {
        // Stays null on every call after the first, so file mode builds its rows from the row
        // supplier.
        Object[] os = null;
        if ( first ) {
            // Checked before first is cleared, so a missing name stops the step at its first call.
            if ( meta.getOutputFieldName() == null  || meta.getOutputFieldName().isEmpty() ) {
                throw new KettleException(
                        BaseMessages.getString( messageClass, "HierarchicalJsonInput.Error.Output.FieldName.Missing" ) );
            }
            first = false;
            os = getRow();
            // cache parameters on only required fields
            data.outputFieldName = meta.getOutputFieldName();
            data.filePathMentioned = meta.isFilePathMentioned();
            data.inputRowMeta = getInputRowMeta();

            // a file source must not have an incoming hop
            if(meta.isFilePathMentioned() && data.inputRowMeta != null){
                throw new KettleException(
                        BaseMessages.getString( messageClass, "HierarchicalJsonInput.Error.Hop.Present" ) );
            }
            if ( data.inputRowMeta == null || data.inputRowMeta.isEmpty() ) {
                data.outputRowMeta = new RowMeta();
            } else {
                // A cloned layout lets getFields add the output field without changing the input
                // layout.
                data.outputRowMeta = data.inputRowMeta.clone();
            }
            // Sized by the count of all filters, including those with an empty path, which stay
            // null.
            data.pathSetters = new BackRefPath[meta.getFilters() != null ? meta.getFilters().size() : 0];
            data.rowWrapper = new RowContext( data.outputRowMeta );
            try {
                String[] filterPaths = new String[0];
                if ( meta.getFilters() != null ) {
                    // Keeps list order; a filter with a null path gives a null entry in the array.
                    filterPaths = meta.getFilters().stream().map( filter -> filter.getPath() ).toArray( String[]::new );
                }
                data.setConverter( new JsonStreamReader( meta.getSplitRowsPath(), filterPaths ) );
            } catch ( Exception e ) {
                throw new KettleException(
                        BaseMessages.getString( messageClass, "HierarchicalJsonInput.Error.Failed.Creating.Converter" ) );
            }
            try {
                // Also stores the first row, possibly null, in rowWrapper; processFieldRow reads
                // that null as "no input".
                initPathSetters( os );
            } catch ( Exception e ) {
                throw new KettleException(
                        BaseMessages.getString( messageClass, "HierarchicalJsonInput.Error.Failed.Creating.PathSetters" ) );
            }
            // Runs after the paths are built and adds or replaces the output field in the cloned
            // layout, so outputIndex below can find it.
            meta.getFields( data.outputRowMeta, getStepname(), null, null, this, null, null );
            data.outputIndex = data.getOutputRowMeta().indexOfValue( meta.getOutputFieldName() );
        }
        try {
            if ( data.isFilePathMentioned() ) {
                // The file name is checked on every call, and a missing one fails even after rows
                // were emitted.
                if(meta.getFileName() != null && !meta.getFileName().isEmpty()) {
                    readFromSource( os, meta.getFileName() );

                    // A null iterator here means the file has no more nodes, so the step ends;
                    // otherwise one row was emitted.
                    if ( data.getRowIterator() == null ) {
                        setOutputDone();
                        return false;
                    }
                    return true;
                }else {
                    throw new KettleException(BaseMessages.getString(messageClass, "HierarchicalJsonInput.Error.FileName.Missing" ));
                }
            } else {
                if( processFieldRow()){
                    return true;
                } else{
                    return false;
                }
            }
        } catch ( Exception e ) {
            // Wraps every failure, including the KettleExceptions thrown just above, into a new
            // KettleException.
            throw new KettleException( e );
        }
    }


    private boolean processFieldRow() throws Exception{
        // Only the first row can be null here, because a later null row ends the step below before
        // it is stored.
        if(data.getRowWrapper().getData() == null){
            // no input rows: end as when the rows run out
            setOutputDone();
            return false;
        }
        if(data.getInputRowMeta() != null){
            // Looked up again on every call, using the layout of the first input row.
            data.setInputFieldIndex(data.getInputRowMeta().indexOfValue(meta.getSourceFieldName()));
        }
        if ( data.getInputRowMeta() == null || data.getInputFieldIndex() == -1 ) {
            throw new KettleException( BaseMessages.getString( messageClass, "HierarchicalJsonInput.Error.InputFieldNotFound", meta.getSourceFieldName() ) );
        }
        //rowWrapper has all data
        if(data.getRowWrapper().getData() != null) {
            // The source field must hold a String; it is opened as a file location through
            // KettleVFS, not parsed as JSON text.
            readFromSource(data.getRowWrapper().getData(), (String) data.getRowWrapper().getData()[data.getInputFieldIndex()]);
        }
        // Once the current source is used up, this call emits nothing. It moves on to the next
        // input row, so the next call opens that row's source.
        if( data.getRowIterator() == null){
            Object[]  row = getRow();
            if(row == null){
                setOutputDone();
                return false;
            }else {
                // Rebinds rowWrapper to the new row and rebuilds the back-reference paths for it.
                initPathSetters(row);
            }
        }
        return true;
    }

    private void readFromSource( Object[] os, String fileName ) throws Exception {
        // A source is opened only while the iterator is null, so each file is opened once and then
        // read one node per call.
        if ( data.rowIterator == null ) {
            InputStream inputStream = KettleVFS.getInputStream( environmentSubstitute( fileName ), this );
            // In file mode os is null, so every output row starts empty. For example, an output
            // layout of one field gives a new Object[1] for each node.
            final Object[] baseRow = os == null ? new Object[0] : os;
            data.rowSupplier = () -> RowDataUtil.createResizedCopy(baseRow, data.outputRowMeta.size() );
            try {
                data.setRowIterator( data.getConverter().iterate( inputStream ) );
            } catch ( IOException e ) {
                // Closes the stream before rethrowing so that it does not stay open when the
                // iterator cannot be made.
                inputStream.close();
                throw new KettleException(BaseMessages.getString(messageClass, "HierarchicalJsonInput.Error.Iterator.Creation" ));
            }
        }
        if ( data.getRowIterator() != null) {
            if ( data.getRowIterator().hasNext() ) {
                if ( os == null ) {
                    // supplier copy
                    os = data.getRowSupplier().get();
                }
                // In field mode os is the input row itself, so the node is written straight into
                // it.
                os[ data.outputIndex ] = data.getRowIterator().next();
                // Emits a copy, so the next node written into os does not alter a row already
                // passed on.
                putRow( data.getOutputRowMeta(), RowDataUtil.createResizedCopy( os , os.length ) );
            } else {
                // Marks the source as used up without emitting a row; callers check for this null.
                data.rowIterator = null;
            }
        }
    }
    private void initPathSetters( Object[] os ) throws Exception {
        // Set before the filter check, so rowWrapper tracks the current row even when there are no
        // filters.
        data.rowWrapper.setData( os );
        if ( meta.getFilters() == null ) { return; }

        // Counts only built paths, so they pack at the front. For example, filters "a", "" and "b"
        // fill slots 0 and 1, and slot 2 is left as it was.
        int i = 0;
        for ( JsonFilter filter : meta.getFilters() ) {
            if ( filter.getPath() == null || filter.getPath().isEmpty() ) {
                // no path for builder to build
                continue;
            }
            data.pathSetters[ i++ ] = new BackRefPath.Builder().
                    withRowContext( data.rowWrapper ).
                    build( filter.getPath() );
        }
    }
}
