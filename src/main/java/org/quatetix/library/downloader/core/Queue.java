/*
 * Declares the queue operations over a Collection: adding an element, inspecting the head and
 * removing it.
 */
package org.quatetix.library.downloader.core;

import java.util.Collection;

public abstract interface Queue<E> extends Collection<E>
{
  public abstract boolean add(E e);

  public abstract E element();

  public abstract boolean offer(E e);

  public abstract E peek();

  public abstract E poll();

  public abstract E remove();
}
