/*
 * Lists the actions that ModifyFieldBase.parseAction can resolve from configured text.
 */
package com.calrodor.di.trans.steps.modify;

public enum ModifyAction {

    SET,

    SET_IGNORE_NULL_VALUE,

    SET_IF_NULL,

    UNSET,

    UNSET_IF_NULL,

}
