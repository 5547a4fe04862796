/*
 * JsonInputStep fills this state on its first processRow call and reads it on every later call.
 * The fields hold the cached output field name, the input and output row layouts, the stream
 * reader, the iterator over parsed nodes, and the supplier of blank rows. A null rowIterator means
 * two things: no source has been opened yet, or the current source is used up. In both cases the
 * step's next read opens a source again.
 */
package com.calrodor.di.trans.steps.input.json;

import com.calrodor.di.trans.backref.BackRefPath;
import com.calrodor.di.trans.backref.RowContext;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.json.JsonStreamReader;

import java.util.Iterator;
import java.util.function.Supplier;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Holds transient fields cached when we process every row
 */
public class JsonInputData extends BaseStepData implements StepDataInterface {


    protected String outputFieldName;
    protected RowMetaInterface inputRowMeta;
    protected RowMetaInterface outputRowMeta;
    /**
     * Stays non-null while a source still has nodes to emit, and is reset to null once hasNext
     * returns false.
     */
    protected Iterator<DigestNode> rowIterator;
    /**
     * Slot in the output row that receives each parsed node. For example, with three input fields
     * and a new output field, it is 3.
     */
    protected int outputIndex;
    /**
     * Wraps the current input row for the back-reference paths; its data is null when the first
     * getRow found no input.
     */
    protected RowContext rowWrapper;
    /**
     * Builds a fresh copy of the base row, resized to the output layout, for use whenever no input
     * row is at hand.
     */
    protected Supplier<Object[]> rowSupplier;
    protected boolean filePathMentioned;
    /**
     * Position of the source field in the input row, or -1 when that field is absent.
     */
    protected int inputFieldIndex;
    /**
     * Has one slot per configured filter; a filter with an empty path leaves its slot unfilled.
     */
    protected BackRefPath[] pathSetters;
    protected JsonStreamReader converter;

    public JsonStreamReader getConverter() {
        return converter;
    }

    public void setConverter( JsonStreamReader converter ) {
        this.converter = converter;
    }

    public String getOutputFieldName() {
        return outputFieldName;
    }

    public void setOutputFieldName( String outputFieldName ) {
        this.outputFieldName = outputFieldName;
    }

    public RowMetaInterface getInputRowMeta() {
        return inputRowMeta;
    }

    public void setInputRowMeta( RowMetaInterface inputRowMeta ) {
        this.inputRowMeta = inputRowMeta;
    }

    public RowMetaInterface getOutputRowMeta() {
        return outputRowMeta;
    }

    public void setOutputRowMeta( RowMetaInterface outputRowMeta ) {
        this.outputRowMeta = outputRowMeta;
    }

    public Iterator<DigestNode> getRowIterator() {
        return rowIterator;
    }

    public void setRowIterator( Iterator<DigestNode> rowIterator ) {
        this.rowIterator = rowIterator;
    }

    public int getOutputIndex() {
        return outputIndex;
    }

    public void setOutputIndex( int outputIndex ) {
        this.outputIndex = outputIndex;
    }

    public RowContext getRowWrapper() {
        return rowWrapper;
    }

    public void setRowWrapper( RowContext rowWrapper ) {
        this.rowWrapper = rowWrapper;
    }

    public Supplier<Object[]> getRowSupplier() {
        return rowSupplier;
    }

    public void setRowSupplier( Supplier<Object[]> rowSupplier ) {
        this.rowSupplier = rowSupplier;
    }

    public boolean isFilePathMentioned() {
        return filePathMentioned;
    }

    public void setFilePathMentioned(boolean filePathMentioned) {
        this.filePathMentioned = filePathMentioned;
    }

    public int getInputFieldIndex() {
        return inputFieldIndex;
    }

    public void setInputFieldIndex(int inputFieldIndex) {
        this.inputFieldIndex = inputFieldIndex;
    }

    public BackRefPath[] getPathSetters() {
        return pathSetters;
    }

    public void setPathSetters( BackRefPath[] pathSetters ) {
        this.pathSetters = pathSetters;
    }
}
