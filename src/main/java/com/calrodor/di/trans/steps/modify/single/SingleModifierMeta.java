/*
 * Describes the single-row modifier step as a list of injectable field settings and extends the
 * row layout for it. getFields only appends to the layout: a hierarchical column for each target
 * not yet present, and a string column for each non-empty path output name. Input fields keep
 * their positions, which the step relies on when it resizes each input row.
 */
package com.calrodor.di.trans.steps.modify.single;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.injection.InjectionStepMeta;
import com.calrodor.di.trans.injection.InjectionTag;
import com.calrodor.di.ui.trans.steps.modify.single.SingleModifierDialog;

import java.util.Arrays;
import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.injection.InjectionDeep;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;

@Step( id = "HierarchicalSingleModify",
        name = "HierarchicalSetter.Name",
        description = "HierarchicalSetter.Description",
        image = "MVSR.svg",
        i18nPackageName = "com.calrodor.di.hierarchical.data.steps",
        documentationUrl = "Products/Modify_values_from_a_single_row",
        categoryDescription = "BaseStep.Category.Hierarchical" )
@InjectionSupported( localizationPrefix = "HierarchicalSetter.INJECTION" )
public class SingleModifierMeta extends InjectionStepMeta {

    /**
     * Kept as an array; getFields iterates it directly, while the no-argument getFields wraps it
     * in a fixed-size list.
     */
    @InjectionDeep
    @InjectionTag(tagName = "FIELDS")
    private SingleModifierFieldMeta[] fields = new SingleModifierFieldMeta[0];

    @Override public void setDefault() {

    }

    @Override public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                            TransMeta transMeta, Trans trans ) {
        return new SingleModifierStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
    }

    @Override public StepDataInterface getStepData() {
        return new SingleModifierData();
    }

    @Override public String getDialogClassName() {
        return SingleModifierDialog.class.getName();
    }

    /**
     * Copies the list into a new array, so later changes to the list are not seen.
     */
    public SingleModifierMeta setFields( List<SingleModifierFieldMeta> fields ) {
        this.fields = fields.toArray( new SingleModifierFieldMeta[ fields.size() ] );
        return this;
    }

    /**
     * Arrays.asList view: set writes through to the array, while add or remove throws.
     */
    public List<SingleModifierFieldMeta> getFields() {
        return Arrays.asList( fields );
    }

    /**
     * Example: input [id, tree] with fields {target tree, no path} and {target meta, path p} gives
     * [id, tree, meta, p]. The presence check runs against the growing layout, so two fields
     * naming the same new target add it only once.
     */
    @Override public void getFields( RowMetaInterface rowMetaInterface, String origin, RowMetaInterface[] rowMetaInterfaces,
                                     StepMeta stepMeta, VariableSpace variableSpace,
                                     Repository repository, IMetaStore iMetaStore ) {
        for( SingleModifierFieldMeta field : fields ) {

            // An existing target column is kept as it is; its type is not checked here.
            if( rowMetaInterface.indexOfValue( field.getTargetFieldName() ) < 0 ) {
                HierarchicalValueMeta output = new HierarchicalValueMeta( field.getTargetFieldName() );
                output.setOrigin( origin );
                rowMetaInterface.addValueMeta( output );
            }

            if( !Utils.isEmpty( field.getOutputPathFieldName() ) ) {
                ValueMetaString pathOutput = new ValueMetaString( field.getOutputPathFieldName() );
                pathOutput.setOrigin( origin );
                rowMetaInterface.addValueMeta( pathOutput );
            }

        }
    }


}
