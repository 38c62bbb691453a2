package com.sonyericsson.i18n;

/**
 * This class implements a quicksort algorithm.
 * It is recommended that the user overrides
 * the getSortKey method in this class to
 * use whatever kind of sortkey he wants.
 * The keys are compared with
 * <code>Object.toString().compareTo()</code>.
 */
public class QuickSorter {
    
    /**
     * Will sort using ascending order if set to true (default),
     * and descending order if set to false.
     */
    private boolean ascending = true;        
        
    
    /**
     * Performs the actual sorting.
     * Note: Will sort the first parameter in place.
     * @param arr the array to sort
     * @param left the first index of the range to sort
     * @param right the last index (inclusive) of the range to sort
     */
     public final void sort(Object[] arr, int left, int right) { 
 
        int i, j; 
        
       	if (right <= left) { //return if one or no elements to sort
            return;
        }
        
        i = (left-1); 
        j = right; 
        // The pivot is the key of the last element. It stays in place during the scans and is
        // swapped into its final slot afterwards.
        Object v = getSortKey(arr[right]); 
        
        // getSortKey is called on every comparison, so an override must return the same key for
        // the same element each time.
        if (ascending) {
	       	// i stops at right at the latest, because a key is never less than itself. j is held
	       	// at left by its guard.
	       	for (;;) { 
	         	while (lessThan(getSortKey(arr[++i]), v)); 
	         	while (lessThan(v, getSortKey(arr[--j]))
	         		    && j != left);
	         	if (i >= j) {
	            	break;
	          	}
	   		 	swap(arr, i,j);
	     	} 
        } else {        
	       	for (;;) {
	       	 	while (greaterThan(getSortKey(arr[++i]), v));
	        	while (greaterThan(v, getSortKey(arr[--j])) && j != left);
	        	if (i >= j) {
	           		break;
	         	}
	    	 	swap(arr, i, j);
	    	} 
        }
    	// Puts the pivot between the two sides, then sorts each side separately.
    	swap(arr, i, right);
    	sort(arr, left, i-1);
    	sort(arr, i+1, right);
    }
    
    /**
     * Returns the sort key for a certain value.
     * The default returns the value itself.
     * Override this to make faster or grouped sorting
     * by any special value/sortkey.
     * @param obj the value
     * @return Object
     */
    protected Object getSortKey(final Object obj) {
    	return obj;
	}
    
    /**
     * Checks if an object is less than the other 
     * object. A non-null object is less than null.
     * @param o1 the first object to check
     * @param o2 the second object to check
     * @return true if less
     */
    private static final boolean lessThan(final Object o1, final Object o2) {
        // Nulls order after every non-null value, and two nulls count as equal. Non-null values
        // compare by toString(), so "10" sorts before "9".
        if (o1 != null && o2 == null) {
        	return true;
        } else if (o1 == null) {
        	return false;
        } 
        
        if (o1.toString().compareTo(o2.toString()) < 0) {
            return true;
        }
        return false;            
    }
    
    /**
     * Checks if an object is greater than the other 
     * object. A non-null object is greater than null.
     * @param o1 the first object to check
     * @param o2 the second object to check
     * @return true if greater
     */
    private static final boolean greaterThan(final Object o1, final Object o2) {
        // Non-null is greater than null, so descending order also puts nulls last.
        if (o1 != null && o2 == null) {
        	return true;
        } else if (o1 == null) {
        	return false;
        } 
            
        if (o1.toString().compareTo(o2.toString()) > 0) {
            return true;
        }
        
        return false;            
    }
    
    /**
     * Performs a swap between two positions in the 
     * array.
     * @param arr the array to swap in
     * @param left the first position
     * @param right the second position   
     */            
    protected void swap(final Object[] arr, final int left, final int right) {
        // sort moves elements only through this method, so an override sees every exchange.
        Object tmp = arr[left];
        arr[left] = arr[right];
        arr[right] = tmp;
    }    
                    
}
