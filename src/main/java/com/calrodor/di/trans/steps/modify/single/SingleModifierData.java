/*
 * Holds the single-row modifier step's state: the row layouts, the RowContext over the output row,
 * and one SingleFieldState per configured field. Each state maps its target column to a compact
 * slot through indexMap, so fields that share a target share one node per row. States must be
 * built after outputRowMeta and aggregator are set. buildIndexArrays must run after the last state
 * is built, since it sizes its arrays from indexMap.
 */
package com.calrodor.di.trans.steps.modify.single;

import com.calrodor.di.trans.backref.BackRefPath;
import com.calrodor.di.trans.backref.RowContext;
import com.calrodor.di.trans.backref.ValueStack;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.steps.modify.ModifyAction;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

@SuppressWarnings( "WeakerAccess" )
public class SingleModifierData extends BaseStepData implements StepDataInterface {

    protected RowMetaInterface inputRowMeta;
    protected RowMetaInterface outputRowMeta;
    protected RowContext aggregator;
    protected DigestNode[] groupValues;
    protected int[] fieldIndexes;
    protected SingleFieldState[] fieldStates;

    /**
     * Maps the output column index of a target field to its slot in groupValues and fieldIndexes.
     */
    private Map<Integer,Integer> indexMap = new HashMap<>(  );
    private int nextIndex = 0;

    /**
     * Inverts indexMap. Example: field targets at columns 5, 7 and 5 give an indexMap taking 5 to
     * 0 and 7 to 1, so fieldIndexes is [5, 7] and groupValues has two slots.
     */
    protected void buildIndexArrays() {
        groupValues = new DigestNode[indexMap.size()];
        fieldIndexes = new int[ indexMap.size() ];

        for( Map.Entry<Integer,Integer> me : indexMap.entrySet() ) {
            fieldIndexes[ me.getValue() ] = me.getKey();
        }
    }

    /**
     * Inner, non-static class: each state reads the enclosing data's outputRowMeta, aggregator and
     * indexMap, so it is created as data.new SingleFieldState.
     */
    protected class SingleFieldState {

        protected int valueIndex;
        protected int targetIndex;
        protected int sourceIndex;
        protected int outputPathIndex;
        protected BackRefPath function;
        protected SingleModifierFieldMeta fieldMeta;
        protected ValueStack accumulator;
        protected ModifyAction action;

        protected SingleFieldState( SingleModifierFieldMeta fieldMeta, ValueStack priorStack ) throws Exception {
            targetIndex = outputRowMeta.indexOfValue( fieldMeta.getTargetFieldName() );

            Integer intIndex = indexMap.get( targetIndex );

            if( intIndex == null ) {
                intIndex = nextIndex;
                indexMap.put( targetIndex, intIndex );
                nextIndex++;
            }

            valueIndex = intIndex;

            sourceIndex = outputRowMeta.indexOfValue( fieldMeta.getValueFieldName() );
            outputPathIndex = outputRowMeta.indexOfValue( fieldMeta.getOutputPathFieldName() );

            function = new BackRefPath.Builder()
                    .withRowContext( aggregator )
                    .build( fieldMeta.getPath());

            accumulator = new ValueStack();
            action = fieldMeta.parseAction( ModifyAction.SET );

            this.fieldMeta = fieldMeta;
        }
    }

}
