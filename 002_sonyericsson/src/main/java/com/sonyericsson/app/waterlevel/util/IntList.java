/*
 * Fixed-capacity int list backed by an array that never grows; bad indexes and overflow throw a
 * plain Exception that callers need not declare.
 */
package com.sonyericsson.app.waterlevel.util;

public final class IntList { 
    private int[] items; 
    private int count = 0; 

    public IntList(int initialCapacity) { 
        // The extra slot keeps capacity at initialCapacity, since add stops at length-1 items, and
        // lets removeAt read items[count] while shifting.
        items = new int[ initialCapacity + 1 ]; 
    } 

    public final int get(int index) { 
        try {
            if (index >= 0 && index <= count - 1) {
                return items[index];
            } else { 
                throw new Exception("Invalid Index"); 
            } 
        } catch (Exception e) { 
            throw rethrow(e); 
        } 

    } 

    /**
     * Unchecked: on an empty list count-1 is -1, so the array access throws.
     */
    public final int last() { 
        return items[count-1]; 
    } 

    public final void add(int item) { 
        try
        {
            if (count == items.length - 1){ 
                throw new Exception("List is full!");
            }
            items[count] = item; 
            count++; 
        }catch(Exception ex) { 
            throw rethrow(ex); 
        }
    } 

    public final void removeAt(int index) { 
        try{ 
            if (index < 0 || index > count-1) { 
                throw new Exception("Invalid Index"); 
            } 
            // Shifts later items left by one, e.g. [5,7,9] with removeAt(0) becomes [7,9].
            for (int i = index; i < count; i++) 
                items[i] = items[i+1]; 
            count--; 
        }catch (Exception ex) { 
            throw rethrow(ex); 
        } 
    } 

    /**
     * Only resets count; old values stay in the array but get cannot reach them.
     */
    public final void clear() {
        count = 0; 
    } 

    public final boolean contains(int item) { 
        for (int i = 0 ; i < count; i++) 
            if (items[i] == item) 
                return true; 
        return false; 
    } 

    public final int size() { 
        return count; 
    } 

    // Rethrows the given exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
