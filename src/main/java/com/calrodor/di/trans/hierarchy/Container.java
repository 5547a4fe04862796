package com.calrodor.di.trans.hierarchy;

import java.util.Iterator;

/**
 * A container of {@linkplain Node nodes} associated with some key.
 */
public interface Container {
  /**
   * {@code true} if there are no elements in this container.
   *
   * @return {@code true} if there are no elements in this container.
   */
  boolean isEmpty();

  /**
   * An iterator of the keys to the {@linkplain Node nodes} held within this container.
   *
   * @return An iterator of the keys to the {@linkplain Node nodes} held within this container.
   */
  Iterator<Object> keyIterator();

  /**
   * The {@linkplain Node child node} associated with {@code key}.
   *
   * @param key The key
   * @return The {@linkplain Node child node} associated with {@code key}.
   */
  Node get( Object key );
}
