/*
 * Modifier field settings for the grouping step, inheriting everything from ModifyFieldBase
 * unchanged.
 */
package com.calrodor.di.trans.steps.modify.group;

import com.calrodor.di.trans.steps.modify.ModifyFieldBase;

public class GroupModifierFieldMeta extends ModifyFieldBase<GroupModifierFieldMeta>{

}
