/*
 * Collects bytes one at a time in an array that grows by 30 slots when the write position reaches
 * its last slot. toByteArray returns a copy trimmed to the bytes written so far.
 */
package com.sonyericsson.app.greenapp.jpeg;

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
        if (this.position == this.capacity - 1) { 
            this.grow(30);
        }
        this.data[this.position] = b;
        this.position++;
    }
    
    /**
     * Raises capacity by size, then copies every byte of the old capacity (capacity - size) to the
     * front of the new array.
     */
    private void grow(final int size) {
        this.capacity += size;
        final byte[] newData = new byte[this.capacity];
        for (int i = 0; i < this.capacity - size; i++) {
            newData[i] = this.data[i];
        }
        this.data = newData;
    }
    
    /**
     * Returns a copy that holds the written bytes alone.
     */
    public final byte[] toByteArray() {
        final byte[] written = new byte[this.position];
        System.arraycopy(this.data, 0, written, 0, this.position);
        return written;
    }
}
