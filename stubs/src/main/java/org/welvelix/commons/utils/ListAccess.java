// Stand-in for the platform's paged list: a result that is counted, then loaded by slices.
package org.welvelix.commons.utils;

/**
 * A list of results read by slices.
 *
 * @param <E> the type of the elements
 */
public interface ListAccess<E> {

  /**
   * @return the number of elements in the whole list
   */
  int getSize() throws Exception;

  /**
   * @param index the position of the first element to load
   * @param length the greatest number of elements to load
   * @return the elements from index on, at most length of them
   */
  E[] load(int index, int length) throws Exception;
}
