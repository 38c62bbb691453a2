/*
 * Fixed-capacity list of ints kept in an array, with range and capacity errors thrown as
 * undeclared checked Exceptions.
 */
package com.sonyericsson.app.waterlevel.util;

public final class IntList
{
  private int[] values;
  private int count = 0;

  public IntList(int maxLength)
  {
    // One spare slot lets removeAt copy values[i + 1] for the last element; with maxLength 3 the
    // array has 4 slots, add fails at count 3, and removeAt(2) reads values[3].
    this.values = new int[maxLength + 1];
  }

  public final int get(int index) {
    if ((index < 0) || (index > this.count - 1)) {
      throw sneakyThrow(new Exception("Invalid Index"));
    }

    return this.values[index];
  }

  public final int last() {
    // There is no empty check: with count 0 this reads index -1 and throws
    // ArrayIndexOutOfBoundsException.
    return this.values[(this.count - 1)];
  }

  public final void add(int value) {
    if (this.count == this.values.length - 1) {
      throw sneakyThrow(new Exception("List is full!"));
    }

    this.values[this.count] = value;
    this.count += 1;
  }

  public final void removeAt(int index) {
    if ((index < 0) || (index > this.count - 1)) {
      throw sneakyThrow(new Exception("Invalid Index"));
    }

    for (int i = index; i < this.count; i++) {
      this.values[i] = this.values[(i + 1)];
    }

    this.count -= 1;
  }

  public final void clear() {
    // Only the count is reset; old values stay in the array but can no longer be reached.
    this.count = 0;
  }

  public final boolean contains(int value) {
    for (int i = 0; i < this.count; i++) {
      if (this.values[i] == value) {
        return true;
      }
    }

    return false;
  }

  public final int size() {
    return this.count;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
