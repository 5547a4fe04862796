/*
 * Names one grouping field for the grouping modifier step and says whether its value is copied
 * into the step's output row; both properties can be injected.
 */
package com.calrodor.di.trans.steps.modify.group;

import org.pentaho.di.core.injection.Injection;

public class GroupingFieldMeta {

    @Injection(name = "GROUPING_FIELD_NAME")
    private String fieldName;

    /**
     * This is ignored for the field that is also the step's target.
     */
    @Injection(name = "PASS_FIELD_THROUGH")
    private boolean passThrough;

    public String getFieldName() {
        return fieldName;
    }

    public GroupingFieldMeta setFieldName( String fieldName ) {
        this.fieldName = fieldName;
        return this;
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    public GroupingFieldMeta setPassThrough( boolean passThrough ) {
        this.passThrough = passThrough;
        return this;
    }
}
