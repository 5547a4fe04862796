/*
 * Holds one modify entry that metadata injection can fill: a path, a value field name, an action
 * stored as text, and a back-reference group. The self-typed parameter T lets a subclass chain
 * setters and get its own type back, through an unchecked cast of this.
 */
package com.calrodor.di.trans.steps.modify;

import org.pentaho.di.core.injection.Injection;

public class ModifyFieldBase<T extends ModifyFieldBase<?>> {

    @Injection(name = "MODIFY_PATH")
    private String path;

    @Injection(name = "VALUE_FIELD_NAME")
    private String valueFieldName;

    @Injection(name = "MODIFY_ACTION")
    private String action;

    @Injection(name = "BACK_REFRENCE_GROUP")
    private String backReferenceGroup;

    public String getPath() {
        return path;
    }

    public T setPath( String path ) {
        this.path = path;
        return (T) this;
    }

    public String getValueFieldName() {
        return valueFieldName;
    }

    public T setValueFieldName( String valueFieldName ) {
        this.valueFieldName = valueFieldName;
        return (T) this;
    }

    public String getAction() {
        return action;
    }

    public T setAction( String action ) {
        this.action = action;
        return (T) this;
    }

    /**
     * valueOf throws for a null name or one that matches no constant exactly, for example "set" in
     * lower case. Any such failure returns defaultAction instead.
     */
    public ModifyAction parseAction( ModifyAction defaultAction ) {
        try {
            return ModifyAction.valueOf( getAction() );
        } catch ( Exception e ) {
            return defaultAction;
        }
    }

    public String getBackReferenceGroupName() {
        return "backReferenceGroupName";
    }

    public T setBackReferenceGroup( String backReferenceGroup ) {
        this.backReferenceGroup = backReferenceGroup;
        return (T) this;
    }

}
