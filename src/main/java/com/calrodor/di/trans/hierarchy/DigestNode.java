package com.calrodor.di.trans.hierarchy;

import java.util.Comparator;

/**
 * A {@linkplain Node node} that contains some structure. A cryptographic digest is used to identify the structure
 * of {@code this} &ndash; changing the structure or the contained values should invalidate the stored digest (via
 * {@link #invalidateDigest()}).
 */
public class DigestNode extends Node implements Comparable {

  /**
   * A comparator for {@code DigestNode}s based on their cryptographic digest.
   */
  public static final Comparator<DigestNode> BY_DIGEST = Comparator.comparing( DigestNode::getDigest );

  /**
   * A null-checking comparator for comparing {@linkplain DigestNode}s and possibly `null`.
   */
  public static final Comparator<Object> NULL_SAFE_ORDER = ( v1, v2 ) -> {
    // Nulls sort before every DigestNode. Any other type of operand throws.
    if ( v1 instanceof DigestNode && v2 instanceof DigestNode ) {
      return BY_DIGEST.compare( (DigestNode) v1, (DigestNode) v2 );
    } else if ( v1 == null && v2 == null ) {
      return 0;
    } else if ( v1 == null && v2 instanceof DigestNode ) {
      return -1;
    } else if ( v1 instanceof DigestNode && v2 == null ) {
      return 1;
    }
    throw new RuntimeException( "I can't compare this!" );
  };

  /**
   * The mutable, volatile digest representing this node's data.
   */
  protected volatile String digest;

  /**
   * Null constructor.
   */
  public DigestNode() {
    super();
  }

  /**
   * Constructs a new digest node using {@code digest} as the known digest representation to use.
   *
   * @param digest The known digest representation of this node.
   */
  public DigestNode( String digest ) {
    super();
    // The supplied digest is used as given and is not checked against the node's contents.
    this.digest = digest;
  }

  /**
   * The digest representing this node's data.
   *
   * @return The digest representing this node's data.
   */
  public String getDigest() {
    // This is a double-checked lazy init. The field is volatile, so a digest written inside the
    // lock is visible to threads that read it outside the lock.
    if ( digest == null ) {
      synchronized ( this ) {
        if ( digest == null ) {
          digest = NodeUtils.hash( this );
        }
      }
    }
    return digest;
  }

  /**
   * Invalidates this node's {@linkplain #digest}.  {@link #getDigest()}, on the next call, will recalcualte {@code this}
   * node's cryptographic digest.
   */
  public void invalidateDigest() {
    synchronized ( this ) {
      // Call this after any change to the contents. Until then, getDigest, equals and hashCode
      // reflect the old state.
      digest = null;
    }
  }

  @Override
  public int hashCode() {
    // equals and hashCode both derive from the digest, so two nodes with identical data are equal.
    // A node used as a key in a hash collection must not be changed and invalidated while stored
    // there.
    return getDigest().hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if ( obj instanceof DigestNode ) {
      return this.getDigest().equals( ( (DigestNode) obj ).getDigest() );
    } else {
      return false;
    }
  }

  /**
   * Compares {@code this} {@linkplain DigestNode} against {@code other} {@linkplain DigestNode} using {@link
   * #BY_DIGEST}.
   *
   * @param other The other digest node to which {@code this} node should be compared.
   * @return Negative if {@code other} is greater than {@code this}; zero if {@code other} is equal to {@code this};
   * positive if {@code other} is less than {@code this}.
   */
  public int compareDigest( DigestNode other ) {
    return BY_DIGEST.compare( this, other );
  }

  @Override
  /**
   * A convenience method for {@code DigestNode.this.compareDigest( (DigestNode) o );}
   *
   * @param o THe object to which {@code DigestNode.this} should be compared.
   * @return The result of {@code DigestNode.this.compareDigest( (DigestNode) o );}
   */
  public int compareTo( Object o ) {
    // A non-DigestNode argument throws ClassCastException. null passes the cast but then fails
    // when its digest is read.
    return compareDigest( (DigestNode) o );
  }
}
