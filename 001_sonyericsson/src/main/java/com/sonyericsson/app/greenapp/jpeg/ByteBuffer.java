package com.sonyericsson.app.greenapp.jpeg;

/**
 * Growable byte array that expands by 30 bytes whenever a write would use the last free slot.
 */
final class ByteBuffer {
    private byte[] data;
    private int capacity;
    private int position;

    public ByteBuffer(final int size) {
        this.capacity = size;
        this.data = new byte[size];
        this.position = 0;
    }
    
    public final void writeByte(final byte b) {
        // Grows before the write that would fill the final slot, so data[position] is always in
        // range after growth.
        if (this.position == this.capacity - 1) { 
            this.grow(30);
        }
        this.data[this.position] = b;
        this.position++;
    }
    
    private void grow(final int size) {
        this.capacity += size;
        final byte[] newData = new byte[this.capacity];
        for (int i = 0; i < this.capacity - size; i++) {
            newData[i] = this.data[i];
        }
        this.data = newData;
    }
    
    /**
     * Returns the internal array at full capacity, so bytes past position are zeros. Unless
     * exactly one slot is free, grow(0) first swaps in a same-length copy.
     */
    public final byte[] toByteArray() {
        if (this.position != this.capacity - 1) {
            this.grow(0);
        }
        return this.data;
    }
}
