/*
 * Runs the grouping modifier: consecutive input rows with equal grouping-field values are folded
 * into one hierarchical node, and one output row is emitted per group. On the first row,
 * processRow sets up the layouts, index arrays and field states. It detects group changes by
 * comparing each row with the previous one and applies every modifier field's path to the group's
 * node. Output is deferred until the next group starts or input ends, and emitPendingRow then
 * builds it from the last row of the finished group plus the node.
 */
package com.calrodor.di.trans.steps.modify.group;

import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.license.LicenseChecker;

import java.util.LinkedList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class GroupModifierStep extends BaseStep implements StepInterface {

    private GroupModifierMeta meta;
    private GroupModifierData data;

    public GroupModifierStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans ) {
        super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
        LicenseChecker.checkLicense( GroupModifierStep.class, log );
    }

    @Override public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
        this.meta = (GroupModifierMeta) smi;
        this.data = (GroupModifierData) sdi;

        return super.init( smi, sdi );
    }

    @Override
    public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {

        Object[] row = getRow();

        // At end of input the last group is still pending, since groups are emitted only when a
        // later row starts a new one.
        if( row == null ) {
            emitPendingRow();
            setOutputDone();
            return false;
        }

        if( first ) {
            first = false;

            data.inputRowMeta = getInputRowMeta();
            // getFields clears and rebuilds the layout it is given, so it works on a clone to keep
            // the input layout intact.
            data.outputRowMeta = data.inputRowMeta.clone();

            meta.getFields( data.outputRowMeta, getStepname(), null, null, this, null, null );
            // Input and output target positions differ, because the output keeps only the
            // pass-through fields ahead of the target.
            data.inputTargetIndex = data.inputRowMeta.indexOfValue( meta.getTargetFieldName() );
            data.outputTargetIndex = data.outputRowMeta.indexOfValue( meta.getTargetFieldName() );

            List<Integer> passthrough = new LinkedList<>();
            List<Integer> grouping = new LinkedList<>();

            for( GroupingFieldMeta groupingField : meta.getGroupingFields() ) {
                int index = data.inputRowMeta.indexOfValue( groupingField.getFieldName() );
                // Grouping indexes are not checked here because getFields, called above on the
                // same fields, already threw if any grouping field was missing.
                grouping.add( index );

                // Whether we need to record the pass through has to exclude the field that we're going to be using
                // as the the object that we're serializing into, as well as fields not marked for pass through.
                if( data.inputTargetIndex != index && groupingField.isPassThrough() ) {
                    passthrough.add( index );
                }
            }

            data.groupingIndexes = grouping.stream().mapToInt( i -> i ).toArray();
            data.passThroughIndexes = passthrough.stream().mapToInt( i -> i ).toArray();

            // This must follow the assignment of inputRowMeta, which initFieldStates reads.
            data.initFieldStates( meta );
        }

        // Only adjacent rows are compared, so a key that returns after a different key starts a
        // new group. Example: keys A, A, B, A give three output rows, while rows sorted by the
        // grouping fields give one row per key.
        if( data.previousRow == null || data.inputRowMeta.compare( data.previousRow, row, data.groupingIndexes ) != 0 ) {
            emitPendingRow();

            // A new group starts from a copy of the incoming target node when the target is an
            // input field holding one, and otherwise from an empty node.
            if( data.inputTargetIndex > -1 && row[ data.inputTargetIndex ] instanceof DigestNode ) {
                data.groupValue = NodeUtils.copy( (DigestNode) row[ data.inputTargetIndex ] );
            } else {
                data.groupValue = new DigestNode();
            }
        }

        data.aggregator.setData( row );

        // Clear the accumulators.
        for( GroupModifierData.GroupFieldState fieldState : data.fieldStates ) {
            if( fieldState.accumulator != null ) {
                fieldState.accumulator.reset();
            }
        }

        for( GroupModifierData.GroupFieldState fieldState : data.fieldStates ) {
            boolean lazy = false;

            switch( fieldState.action ) {
                case UNSET:
                    fieldState.function.evaluateChecked( data.groupValue, fieldState.accumulator, false );
                    break;
                case UNSET_IF_NULL:
                    fieldState.function.evaluateChecked( data.groupValue, fieldState.accumulator, true );
                    break;
                case SET_IGNORE_NULL_VALUE:
                    // A null source value skips the field entirely; a non-null value is stored
                    // lazily, as with SET_IF_NULL.
                    if( row[ fieldState.sourceIndex ] == null ) {
                        break;
                    }
                    // fall through
                case SET_IF_NULL:
                    lazy = true;
                    // fall through
                case SET:
                    fieldState.function.evaluateAndStore(
                            data.groupValue,
                            row[ fieldState.sourceIndex ],
                            fieldState.accumulator,
                            lazy );
                    break;
            }
        }

        // The row is kept both for the next group comparison and as the source of pass-through
        // values; those values come from grouping fields, so every row of the group compares equal
        // on them.
        data.previousRow = row;

        return true;
    }

    private void emitPendingRow() throws KettleException {
        if( data.previousRow != null ) {
            Object[] output = RowDataUtil.allocateRowData( data.outputRowMeta.size() );

            for( int i = 0; i < data.passThroughIndexes.length; i++ ) {
                output[ i ] = data.previousRow[ data.passThroughIndexes[ i ] ];
            }

            output[ data.outputTargetIndex ] = data.groupValue;

            putRow( data.outputRowMeta, output );
        }
    }

}
