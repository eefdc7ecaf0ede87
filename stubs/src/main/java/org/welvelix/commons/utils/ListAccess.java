// Stand-in for the platform's paged list access: a result of known size, loaded by ranges.
package org.welvelix.commons.utils;

/**
 * A list whose elements are loaded a range at a time.
 *
 * @param <E> the type of the elements
 */
public interface ListAccess<E> {

  /**
   * @return {@code length} elements from {@code index} on
   */
  E[] load(int index, int length) throws Exception;

  /**
   * @return how many elements the list holds
   */
  int getSize() throws Exception;
}
