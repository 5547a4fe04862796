/*
 * Runs the single-row modifier: each input row yields one output row in which each configured
 * target column holds a node edited by that row's modifier fields. On the first row it builds the
 * output layout, the RowContext and one state per field, then calls buildIndexArrays. For each row
 * it seeds one node per distinct target and applies the fields in configured order. It then writes
 * the optional path columns and stores the nodes back before emitting.
 */
package com.calrodor.di.trans.steps.modify.single;

import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.license.LicenseChecker;
import com.calrodor.di.trans.backref.RowContext;
import com.calrodor.di.trans.backref.ValueStack;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SingleModifierStep extends BaseStep implements StepInterface {

    private SingleModifierMeta meta;
    private SingleModifierData data;

    public SingleModifierStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
        super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
        LicenseChecker.checkLicense( SingleModifierStep.class, log );
    }

    @Override public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
        this.meta = (SingleModifierMeta) smi;
        this.data = (SingleModifierData) sdi;

        return super.init( smi, sdi );
    }

    @Override
    public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
        Object[] row = getRow();
        if( row == null ) {
            setOutputDone();
            return false;
        }

        if( first ) {
            first = false;
            data.inputRowMeta = getInputRowMeta();
            // getFields appends to the layout it is given, so it works on a clone of the input
            // layout.
            data.outputRowMeta = data.inputRowMeta.clone();
            meta.getFields( data.outputRowMeta, getStepname(), null, null, this, null, null );

            // Built over the output layout because the field states resolve their source, target
            // and path columns there, including columns added by getFields.
            data.aggregator = new RowContext( data.outputRowMeta );

            data.fieldStates = new SingleModifierData.SingleFieldState[ meta.getFields().size() ];
            int i = 0;
            ValueStack priorStack = null;

            for( SingleModifierFieldMeta field : meta.getFields() ) {
                try {
                    data.fieldStates[ i ] = data.new SingleFieldState( field, priorStack );
                    priorStack = data.fieldStates[ i ].accumulator;
                } catch( Exception e ) {
                    throw new KettleException( e );
                }
                i++;
            }

            // Runs after every state is built, since the states fill indexMap.
            data.buildIndexArrays();
        }

        // Columns added by getFields lie beyond the input row's length and start out null.
        Object[] output = RowDataUtil.resizeArray( row, data.outputRowMeta.size() );

        data.aggregator.setData( output );

        for( int i = 0; i < data.fieldIndexes.length; i++ ) {
            Object input = output[ data.fieldIndexes[ i ] ];

            // A target holding anything other than a DigestNode, including null in a newly added
            // column, starts from an empty node; existing nodes are copied before editing.
            if( input instanceof DigestNode ) {
                data.groupValues[ i ] = NodeUtils.copy( (DigestNode) input );
            } else {
                data.groupValues[ i ] = new DigestNode();
            }
        }

        for( SingleModifierData.SingleFieldState fieldState : data.fieldStates ) {
            // Fields with the same target share this node, so a later field sees the edits of
            // earlier fields in the same row.
            DigestNode root = data.groupValues[ fieldState.valueIndex ];

            boolean lazy = false;
            switch( fieldState.action ) {
                case UNSET_IF_NULL:
                    fieldState.function.evaluateChecked( root, fieldState.accumulator, true );
                    break;
                case UNSET:
                    fieldState.function.evaluateChecked( root, fieldState.accumulator, false );
                    break;
                case SET_IGNORE_NULL_VALUE:
                    // A null source value skips the field; otherwise the value is stored lazily,
                    // as with SET_IF_NULL.
                    if( output[ fieldState.sourceIndex ] == null ) {
                        break;
                    }
                    // fall through
                case SET_IF_NULL:
                    lazy = true;
                    // fall through
                case SET:
                    fieldState.function.evaluateAndStore(
                            root,
                            output[ fieldState.sourceIndex ],
                            fieldState.accumulator,
                            lazy );

                    // The path column is written only on the SET branches and is left untouched
                    // when SET_IGNORE_NULL_VALUE skipped a null source.
                    if( fieldState.outputPathIndex > -1 ) {
                        output[ fieldState.outputPathIndex ] = fieldState.accumulator.path();
                    }
                    break;
            }
        }

        // Nodes go back into their columns only after all fields have run, so the node objects
        // from the input row are replaced by the edited nodes.
        for( int i = 0; i < data.fieldIndexes.length; i++ ) {
            output[ data.fieldIndexes[ i ] ] = data.groupValues[ i ];
        }

        putRow( data.outputRowMeta, output );

        return true;
    }

}
