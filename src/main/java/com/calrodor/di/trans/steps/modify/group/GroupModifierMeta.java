/*
 * Describes the grouping modifier step: a target field name, the grouping fields (each optionally
 * passed through) and the modifier fields, all open to metadata injection. getFields reshapes the
 * row layout into what the step emits: one row per group, holding the passed-through grouping
 * fields in their configured order followed by the hierarchical target field. The step calls
 * getFields on a clone of its input layout and relies on that order when it fills output rows.
 */
package com.calrodor.di.trans.steps.modify.group;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.injection.InjectionStepMeta;
import com.calrodor.di.trans.injection.InjectionTag;
import com.calrodor.di.ui.trans.steps.modify.group.GroupModifierDialog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.injection.Injection;
import org.pentaho.di.core.injection.InjectionDeep;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;

@InjectionSupported(localizationPrefix = "HierarchicalGroupModify.INJECTION.")
@Step(id = "HierarchicalGroupModify",
        name = "GroupModifier.Name",
        image = "MVGR.svg",
        description = "GroupModifier.Description",
        categoryDescription = "BaseStep.Category.Hierarchical",
        documentationUrl = "Products/Modify_values_from_grouped_rows",
        i18nPackageName = "com.calrodor.di.hierarchical.data.steps")
public class GroupModifierMeta extends InjectionStepMeta {

    /**
     * Class used to look up the localized error messages raised in getFields.
     */
    public static final Class<?> messageClass = GroupModifierMeta.class;

    @Injection(name = "TARGET_FIELD_NAME")
    private String targetFieldName;
    @InjectionTag(tagName = "GROUPING_FIELDS")
    @InjectionDeep
    private GroupingFieldMeta[] groupingFields = new GroupingFieldMeta[0];
    @InjectionTag(tagName = "MODIFIER_FIELDS")
    @InjectionDeep
    private GroupModifierFieldMeta[] modifierFields = new GroupModifierFieldMeta[0];


    @Override public void setDefault() {

    }

    @Override
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                 TransMeta transMeta,
                                 Trans trans) {
        return new GroupModifierStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    }

    @Override public StepDataInterface getStepData() {
        return new GroupModifierData();
    }

    @Override public String getDialogClassName() {
        return GroupModifierDialog.class.getName();
    }

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public GroupModifierMeta setTargetFieldName( String targetFieldName ) {
        this.targetFieldName = targetFieldName;
        return this;
    }

    /**
     * Arrays.asList returns a fixed-size view over the backing array: set writes through, while
     * add or remove throws.
     */
    public List<GroupingFieldMeta> getGroupingFields() {
        return Arrays.asList( groupingFields );
    }

    /**
     * Replaces the array with a copy of the list's elements, so later changes to the list are not
     * seen.
     */
    public GroupModifierMeta setGroupingFields( List<GroupingFieldMeta> groupingFields ) {
        this.groupingFields = groupingFields.toArray( new GroupingFieldMeta[ groupingFields.size() ] );
        return this;
    }

    public List<GroupModifierFieldMeta> getModifierFields() {
        return Arrays.asList( modifierFields );
    }

    public GroupModifierMeta setModifierFields( List<GroupModifierFieldMeta> modifierFields ) {
        this.modifierFields = modifierFields.toArray( new GroupModifierFieldMeta[ modifierFields.size() ] );
        return this;
    }

    /**
     * Clears the given layout and rebuilds it. Example: for input [id, name, tree, amount] where
     * tree is hierarchical, with grouping fields id (pass-through) and tree and with target tree,
     * id is kept and tree is taken as the target, giving [id, tree]. With a target newTree that is
     * absent from the input, the result is [id, newTree] with a new hierarchical meta. Fields that
     * are not grouping fields, such as name and amount, are always dropped.
     */
    @Override public void getFields( RowMetaInterface rowMetaInterface, String origin, RowMetaInterface[] rowMetaInterfaces,
                                     StepMeta stepMeta, VariableSpace variableSpace,
                                     Repository repository, IMetaStore iMetaStore ) throws KettleStepException {
        // This is -1 when the target is not an input field, which is the case where a new target
        // meta is created below.
        int targetPosition = rowMetaInterface.indexOfValue( getTargetFieldName() );

        HierarchicalValueMeta target = null;
        List<ValueMetaInterface> values = new LinkedList<>();

        for( GroupingFieldMeta groupingField : getGroupingFields() ) {
            int index = rowMetaInterface.indexOfValue( groupingField.getFieldName() );

            // Every grouping field must exist in the input; a missing one aborts layout
            // resolution.
            if( index < 0 ) {
                throw new KettleStepException( BaseMessages.getString(
                        messageClass,
                        "GroupModifier.Error.GetFields.GroupingFieldMissing",
                        groupingField.getFieldName() ) );
            }

            ValueMetaInterface vmi = rowMetaInterface.getValueMeta( index );

            // An existing target column may be reused only if it is itself a grouping field
            // holding hierarchical values; it is never added to the pass-through list, even when
            // marked for pass-through.
            if( index == targetPosition ) {
                if( vmi instanceof HierarchicalValueMeta ) {
                    target = (HierarchicalValueMeta) vmi;
                } else {
                    throw new KettleStepException( BaseMessages.getString(
                            messageClass,
                            "GroupModifier.Error.GetFields.TargetFieldIncorrectlyTyped",
                            getTargetFieldName() ) );
                }
            } else {
                if( groupingField.isPassThrough() ) {
                    values.add( vmi );
                }
            }
        }

        // Reached when the target exists in the input but no grouping field named it, so target
        // was never assigned.
        if( targetPosition > -1 && target == null ) {
            throw new KettleStepException( BaseMessages.getString(
                    messageClass,
                    "GroupModifier.Error.GetFields.PreExistingTargetFieldMustBeGroupingField",
                    getTargetFieldName() ) );
        }

        if( targetPosition < 0 ) {
            target = new HierarchicalValueMeta( getTargetFieldName() );
            target.setOrigin( origin );
        }

        // The target is appended last, after every pass-through field; emitPendingRow writes
        // pass-through values into positions 0 onward to match.
        values.add( target );

        // Clearing drops every input field not collected above.
        rowMetaInterface.clear();
        values.forEach( vmi -> rowMetaInterface.addValueMeta( vmi ) );
    }
}
