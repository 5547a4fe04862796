package com.calrodor.di.trans.steps.extract;

import com.calrodor.di.trans.hierarchy.ArrayNode;
import com.calrodor.di.trans.hierarchy.Container;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.Node;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.pathtree.PathNode;
import com.calrodor.di.trans.pathtree.PathTree;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBigNumber;
import org.pentaho.di.core.row.value.ValueMetaBinary;
import org.pentaho.di.core.row.value.ValueMetaBoolean;
import org.pentaho.di.core.row.value.ValueMetaDate;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaInternetAddress;
import org.pentaho.di.core.row.value.ValueMetaNumber;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.row.value.ValueMetaTimestamp;

/**
 * Expands one incoming hierarchical value into output rows, one for each combination of keys
 * reached through "[*]" segments in the configured paths.
 */
public class ExtractPathExpander {

	private class PathIterator implements Iterator<Object[]> {

		/**
		 * One level of wildcard iteration. The depth 0 root frame has no keys and advances exactly
		 * once.
		 */
		private class PathFrame {

			int depth;
			PathNode<ExtractPathData> node;
			PathNode<ExtractPathData> wildcardNode;
			Node data;

			/**
			 * @param data
			 * @param node
			 * @param wildcardNode
			 * @param depth
			 * @param values
			 */
			public PathFrame(Node data, PathNode<ExtractPathData> node,
			    PathNode<ExtractPathData> wildcardNode, int depth,
			    Iterator<Object> values) {
				setData(data);
				setNode(node);
				setWildcardNode(wildcardNode);
				setDepth(depth);
				// The first key is taken at once, so current is valid as soon as the frame is
				// pushed. walk only pushes frames for non-empty containers, which this call needs.
				if (values != null) {
					this.values = values;
					current = values.next();
				}
			}

			boolean firstPending = true;

			Iterator<Object> values;
			Object current;

			/**
			 * Returns false once the keys are exhausted; the caller then pops the frame and
			 * advances the one below it.
			 */
			public boolean advance() {
				if (firstPending && depth == 0) {
					firstPending = false;
					// root node was advanced
					return true;
				} else {
					if (values != null && values.hasNext()) {
						current = values.next();
						return true;
					}
				}
				return false;
			}

			public Object getCurrent() {
				return current;
			}

			/**
			 * @param node
			 *            the node to set
			 */
			private void setNode(PathNode<ExtractPathData> node) {
				this.node = node;
			}

			/**
			 * @return the node
			 */
			public PathNode<ExtractPathData> getNode() {
				return node;
			}

			/**
			 * @param wildcardNode
			 *            the wildcardNode to set
			 */
			private void setWildcardNode(PathNode<ExtractPathData> wildcardNode) {
				this.wildcardNode = wildcardNode;
			}

			/**
			 * @return the wildcardNode
			 */
			public PathNode<ExtractPathData> getWildcardNode() {
				return wildcardNode;
			}

			/**
			 * @param depth
			 *            the depth to set
			 */
			private void setDepth(int depth) {
				this.depth = depth;
			}

			/**
			 * @return the depth
			 */
			public int getDepth() {
				return depth;
			}

			/**
			 * @param data
			 *            the data to set
			 */
			private void setData(Node data) {
				this.data = data;
			}

			/**
			 * @return the data
			 */
			public Node getData() {
				return data;
			}

			@Override
			public String toString() {
				return String.format("%d of %d @ depth %d", depth, depth, depth);
			}

		}

		/**
		 * Generated column values grouped by wildcard depth. Index 0 holds values reached outside
		 * any wildcard, and these survive while deeper levels iterate.
		 */
		private TreeMap<Integer, Object>[] columnValues;

		private Supplier<Object[]> rowSupplier;

		private boolean hasRow = false;

		private LinkedList<PathFrame> frames;

		private boolean advanceNeeded = true;

		/**
		 * Iterates the rows generated from one hierarchical value.
		 * 
		 * @param maxWCNodeDepth
		 * @param rowSupplier
		 * @param digestNode
		 */
		public PathIterator(int maxWCNodeDepth, Supplier<Object[]> rowSupplier,
		    DigestNode digestNode) {

			this.rowSupplier = rowSupplier;

			this.columnValues = new TreeMap[maxWCNodeDepth + 1];
			for (int i = 0; i < columnValues.length; ++i) {
				columnValues[i] = new TreeMap<>();
			}

			this.frames = new LinkedList<>();
			this.frames.push(new PathFrame(digestNode, pathTree, null, 0, null));
		}

		/**
		 * Advances to the next key combination and walks it, unless the row found by an earlier
		 * call has not been taken by next yet.
		 */
		@Override
		public boolean hasNext() {
			if (!advanceNeeded) {
				return hasRow;
			} else if (frames.isEmpty()) {
				hasRow = false;
				return hasRow;
			} else {
				PathFrame pathFrame = frames.peek();
				if (pathFrame.advance()) {
					walk(pathFrame.getData(), pathFrame.getNode(), pathFrame.getDepth());
					hasRow = true;
					advanceNeeded = false;
					return hasRow;
				} else {
					// An exhausted frame is dropped and the frame below is advanced. The recursion
					// is bounded by the number of frames.
					frames.pop();
					hasRow = hasNext();
					return hasRow;
				}
			}
		}

		/**
		 * When next is called without hasNext, it advances by itself. After the last row it
		 * returns an empty array instead of throwing.
		 */
		public Object[] nextRow() {
			// we only process incoming rows when hasNext determines we can build a
			// row at the end of recursion
			// thus, we need to walk the tree each time next is called
			Object[] result = new Object[0];
			if (advanceNeeded) {
				hasNext();
			}
			if (hasRow) {
				Object[] nextRow = rowSupplier.get();

				// Each field owns distinct indexes, so merging all depths into the supplied row
				// never overwrites one field's value with another's.
				for (Map<Integer, Object> pathValues : columnValues) {
					for (Map.Entry<Integer, Object> entry : pathValues.entrySet()) {
						nextRow[entry.getKey()] = entry.getValue();
					}
				}

				advanceNeeded = true;

				return nextRow;
			}
			return result;
		}

		/**
		 * Fills columnValues for the current key combination, pushing a frame the first time each
		 * wildcard level is reached.
		 */
		protected void walk(Node node, PathNode<ExtractPathData> pathNode,
		    int depth) {
			Object value = node.getValue();
			// Descent stops at null values and at leaf path nodes. An empty container pushes no
			// frame, so its columns stay unset but the row is still produced.
			if (value != null && pathNode.hasChildren()) {
				// check to see if we can handle iteration
				PathNode<ExtractPathData> child = pathNode.getChild("*");
				if (child != null) {
					// breadth first search for constant columns during expansion
					if (value instanceof Container && !((Container) value).isEmpty()) {
						Container container = (Container) value;

						// A frame for this wildcard already on top means walk was re-entered from
						// hasNext to move to its next key, so no new frame is pushed.
						if (frames.peek().getWildcardNode() != child) {
							// this is a new array, push onto stack
							int nextDepth = frames.peek().getDepth() + 1;
							frames.push(new PathFrame(node, pathNode, child, nextDepth,
							    container.keyIterator()));
						}

						// Clearing this depth and all deeper ones keeps the previous key's values
						// from leaking into the new row, while shallower values are reused.
						int top = frames.peek().getDepth();

						// remove any deeper columns depending on how we expanded
						for (int i = top; i < columnValues.length; ++i) {
							columnValues[i].clear();
						}

						// next value for the top frame
						Object nextKey = frames.peek().getCurrent();
						// walk the next child
						Node nextNode = container.get(nextKey);
						if (nextNode != null) {
							walk(nextNode, child, frames.peek().getDepth());
						}
					}
				} else {
					// assume just some struct
					for (Map.Entry<Object, PathNode<ExtractPathData>> entry : pathNode
					    .getChildren().entrySet()) {
						Node childNode = null;
						// Integer keys index only ArrayNode values and String keys only MapNode
						// values. A mismatch is skipped and leaves those columns unset.
						if (entry.getKey() instanceof Integer
						    && value instanceof ArrayNode) {
							childNode = ((ArrayNode) value).get(entry.getKey());
							if (childNode != null) {
								walk(childNode, entry.getValue(), depth);
							}
						} else if (entry.getKey() instanceof String
						    && value instanceof MapNode) {
							childNode = ((MapNode) value).getChild((String) entry.getKey());
							if (childNode != null) {
								walk(childNode, entry.getValue(), depth);
							}
						}
					}
				}
			}
			// value is first for generated columns like wc indexes
			if (pathNode.hasValue()) {
				// harvest wildcard indexes, names
				ExtractPathData data = pathNode.getValue();

				// args skips the root frame. Frames iterate from the innermost outward, so args is
				// filled from the end and the outermost key fills the first "%s".
				if (data.getPathFieldIndex() > -1) {
					String[] args = new String[frames.size() - 1];
					int i = args.length - 1;
					for (PathFrame frame : frames) {
						if (frame.getWildcardNode() != null) {
							Object next = frame.getCurrent();
							// Numeric keys are printed as whole numbers and all other keys are
							// quoted, for example [3] or ['name'].
							args[i--] = next instanceof Number ? Integer.toString(((Number) next).intValue()) : "'" +
									next.toString() + "'";
						}
					}

					// Stored at the current depth so the path is rebuilt whenever this wildcard
					// level moves to another key.
					columnValues[depth].put(data.getPathFieldIndex(),
					    String.format(data.getFormatPath(), (Object[]) args));
				}

				if (value != null) {
					// Scalars are converted to the configured type when their class is known and
					// its meta differs. If conversion fails, the raw value is kept.
					if (!(value instanceof Node)) {
						// turn it into something useful
						ValueMetaInterface coerceMeta = valueMetaByClass.get(value.getClass());
						if (coerceMeta != null && coerceMeta.getClass() != data.getValueMeta().getClass()) {
							try {
								// coerce to the native type
								value = data.getValueMeta().convertData(coerceMeta, value);
							} catch (KettleValueException e) {
								// can't handle the conversion
							}
						}
						columnValues[depth].put(data.getFieldIndex(), value);
					} else {
						columnValues[depth].put(data.getFieldIndex(),
						    NodeUtils.copy((Node) value));
					}
				}
			}
		}

		@Override
		public Object[] next() {
			return nextRow();
		}

	}

	/**
	 * Looked up by exact class. This matters because Timestamp extends Date, and each must map to
	 * its own meta. Classes not listed here are stored unconverted.
	 */
	private static Map<Class<?>, ValueMetaInterface> valueMetaByClass = new HashMap<>();

	static {
		valueMetaByClass.put(Long.class, new ValueMetaInteger());
		valueMetaByClass.put(Double.class, new ValueMetaNumber());
		valueMetaByClass.put(String.class, new ValueMetaString());
		valueMetaByClass.put(Boolean.class, new ValueMetaBoolean());
		valueMetaByClass.put(BigDecimal.class, new ValueMetaBigNumber());

		valueMetaByClass.put(Timestamp.class, new ValueMetaTimestamp());
		valueMetaByClass.put(Date.class, new ValueMetaDate());
		valueMetaByClass.put(Inet4Address.class, new ValueMetaInternetAddress());
		valueMetaByClass.put(byte[].class, new ValueMetaBinary());
	}

	protected int treeDepth;
	protected PathNode<ExtractPathData> pathTree;

	/**
	 * treeDepth sizes the per-depth column maps, and frame depths must stay inside that range.
	 */
	public ExtractPathExpander(List<ExtractPathData> pathData) throws Exception {
		// determine tree depth of "*" nodes

		PathTree<ExtractPathData> pathTree = new PathTree<>();
		for (ExtractPathData fieldData : pathData) {
			pathTree.put(fieldData.getFieldMeta().getHierarchicalPath(), fieldData);
		}
		this.pathTree = pathTree.getRoot();
		this.treeDepth = this.pathTree.countWildcards();
	}

	/**
	 * Each iterator() call starts a fresh walk over the same incoming value.
	 */
	public Iterable<Object[]> expand(Supplier<Object[]> rowSupplier, Object incomingField) {
		// process incoming field
		if (incomingField instanceof DigestNode) {
			return () -> new PathIterator(treeDepth, rowSupplier, (DigestNode) incomingField);
		} else {
			// Any other incoming value, null included, yields exactly one row with the generated
			// columns left unset.
			return Collections.singletonList(rowSupplier.get());
		}
	}

}
