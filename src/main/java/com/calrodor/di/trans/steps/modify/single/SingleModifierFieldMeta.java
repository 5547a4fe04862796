/*
 * Settings for one field of the single-row modifier step, adding a target column and an optional
 * path output column to the ModifyFieldBase settings.
 */
package com.calrodor.di.trans.steps.modify.single;

import com.calrodor.di.trans.steps.modify.ModifyFieldBase;

import org.pentaho.di.core.injection.Injection;

public class SingleModifierFieldMeta extends ModifyFieldBase<SingleModifierFieldMeta> {

    /**
     * Column whose hierarchical value this field edits; getFields adds it when the input lacks it.
     */
    @Injection( name = "TARGET_FIELD_NAME" )
    private String targetFieldName;

    /**
     * When non-empty, getFields adds a string column with this name, and the step writes the
     * accumulator's path into it after a SET-family action.
     */
    @Injection( name = "OUTPUT_MODIFY_PATH_FIELD_NAME" )
    private String outputPathFieldName;

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public SingleModifierFieldMeta setTargetFieldName( String targetFieldName ) {
        this.targetFieldName = targetFieldName;
        return this;
    }

    public String getOutputPathFieldName() {
        return outputPathFieldName;
    }

    public SingleModifierFieldMeta setOutputPathFieldName( String outputPathFieldName ) {
        this.outputPathFieldName = outputPathFieldName;
        return this;
    }

}
