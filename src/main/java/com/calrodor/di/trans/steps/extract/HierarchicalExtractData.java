package com.calrodor.di.trans.steps.extract;

import java.util.Iterator;
import java.util.function.Supplier;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Per-step runtime state, filled the first time processRow runs.
 */
public class HierarchicalExtractData extends BaseStepData implements StepDataInterface {

	public HierarchicalExtractData() {

	}

	protected ExtractPathExpander expander;

	/**
	 * Index of the hierarchical field within a row
	 */
	protected int hierarchicalFieldIndex = -1;

	/**
	 * reset with each new incoming row
	 */
	protected Iterator<Object[]> rowIterator;

	/**
	 * The output structure
	 */
	protected RowMetaInterface outputRowMeta;

	/**
	 * input structure can be useful
	 */
	protected RowMetaInterface inputRowMeta;

	/**
	 * Set only without pass-through; with pass-through a per-row allocator is built instead.
	 */
	protected Supplier<Object[]> rowAllocator;

}
