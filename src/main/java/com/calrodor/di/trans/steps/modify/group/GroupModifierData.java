/*
 * Holds the grouping step's per-run state: the input and output row layouts, the last row read,
 * index arrays for grouping and pass-through fields, the node being built for the current group,
 * and one compiled state per modifier field. initFieldStates reads inputRowMeta, so it can only
 * run after that is set; the step calls it once, on the first row. Modifier fields that share a
 * back-reference group name have their ValueStacks gathered into one StackRegistry, and that
 * registry is passed to the path builder of each field in the group.
 */
package com.calrodor.di.trans.steps.modify.group;

import com.calrodor.di.trans.backref.BackRefPath;
import com.calrodor.di.trans.backref.RowContext;
import com.calrodor.di.trans.backref.StackRegistry;
import com.calrodor.di.trans.backref.ValueStack;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.steps.modify.ModifyAction;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class GroupModifierData extends BaseStepData implements StepDataInterface {

    protected RowMetaInterface inputRowMeta;
    protected RowMetaInterface outputRowMeta;
    /**
     * Last row processed, null until the first row arrives; emitPendingRow checks it to tell
     * whether a group is pending.
     */
    protected Object[] previousRow;
    protected int[] groupingIndexes;
    protected int[] passThroughIndexes;
    protected int outputTargetIndex = -1;
    protected int inputTargetIndex = -1;
    protected GroupFieldState[] fieldStates;
    protected RowContext aggregator;
    /**
     * Node being built for the current group; it is replaced whenever the grouping key changes.
     */
    protected DigestNode groupValue;

    protected static class GroupFieldState {
        protected BackRefPath function;
        protected ValueStack accumulator;
        protected GroupModifierFieldMeta fieldMeta;
        protected int sourceIndex;
        protected ModifyAction action;
    }

    protected void initFieldStates( GroupModifierMeta meta ) throws KettleException {
        aggregator = new RowContext( inputRowMeta );

        fieldStates = new GroupFieldState[ meta.getModifierFields().size() ];
        int i = 0;
        // Registries are keyed by group name and live only for this call, so two fields naming the
        // same group share one registry.
        Map<String, StackRegistry> registries = new HashMap<>();

        for( GroupModifierFieldMeta modifierField : meta.getModifierFields() ) {
            fieldStates[ i ] = new GroupFieldState();
            fieldStates[ i ].fieldMeta = modifierField;
            // indexOfValue gives -1 for a missing value field; only the SET-family branches in the
            // step read this index.
            fieldStates[ i ].sourceIndex = inputRowMeta.indexOfValue( modifierField.getValueFieldName() );

            StackRegistry registry = null;
            if( !Utils.isEmpty( modifierField.getBackReferenceGroupName() ) ) {
                fieldStates[ i ].accumulator = new ValueStack();
                registry = registries.get( modifierField.getBackReferenceGroupName() );

                if( registry == null ) {
                    registry = new StackRegistry();
                    registries.put( modifierField.getBackReferenceGroupName(), registry );
                }

                registry.add( fieldStates[ i ].accumulator );
            }

            try {
                fieldStates[ i ].function = new BackRefPath.Builder()
                        .withRowContext( aggregator )
                        .withStackContext( registry )
                        .build( modifierField.getPath());
            } catch( Exception e ) {
                throw new KettleException( e );
            }

            fieldStates[ i ].action = modifierField.parseAction( ModifyAction.SET );

            i++;
        }
    }
}
