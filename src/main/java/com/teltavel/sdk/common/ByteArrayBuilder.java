package com.teltavel.sdk.common;

import java.nio.ByteBuffer;

/**
 * ByteArrayBuilder provides methods for easily building byte arrays.  No size limitations.  Data can
 * be appended or prepended to the array.
 */
public class ByteArrayBuilder {
  final static int DEFAULT_INCREMENT = 1024;

  int increment = DEFAULT_INCREMENT;         // default increment size of the buffer
  /**
   * Data occupies index 0 up to position(). Everything from position to capacity is free room.
   */
  ByteBuffer buffer = null;

  public ByteArrayBuilder(){ this(DEFAULT_INCREMENT); }                     // use this constructor for growing byte arrays
  public ByteArrayBuilder(int initialSize) { buffer = ByteBuffer.allocate( initialSize ); }
  public ByteArrayBuilder(int initialSize, int increment) { this(initialSize); this.increment=increment; }
  public ByteArrayBuilder(byte[] initialData) {
    // Leaves one increment of free room after the copied data.
    this(DEFAULT_INCREMENT + (initialData == null?0:initialData.length));
    if (initialData != null && initialData.length > 0) buffer.put(initialData);
  }

  public ByteArrayBuilder(byte[] initialData, int increment) {
    this(increment + (initialData == null?0:initialData.length));
    if (initialData != null && initialData.length > 0) buffer.put(initialData);
  }

  public ByteArrayBuilder(ByteArrayBuilder initialData) {
    // Copies both the data and the increment of the source. A null source gives an empty builder
    // with the default increment.
    this( (initialData==null)?null:initialData.getBytes(), (initialData==null)?DEFAULT_INCREMENT:initialData.getIncrement() ); }

  /** set the size of the buffer increments, specifying a larger increment size will allow the data buffer
   *  to increase through a single call to increaseBuffer, less buffer increases means faster performance
   */
  public void setIncrement( int increment ){ this.increment = increment; }
  /** return the size of the buffer increments */
  public int getIncrement(){ return this.increment; }

  /** append byte data to the end of the buffer
   * 
   * @param data - A byte array to be appended
   */
  public void append(byte[] data){ if( (data != null) && ( data.length > 0 ) ){
    // Grows by the shortfall plus one increment. For example, with 10 bytes free and a 50 byte
    // append, capacity grows by 40 + increment.
    if( buffer.remaining() < data.length ) increaseBuffer( data.length - buffer.remaining() );
    buffer.put(data);
  } return; }
  /** append byte data to the end of the buffer
   * 
   * @param data - A byte array to be appended
   */
  public void append(ByteArrayBuilder data){ byte[] bytes = data.getBytes(); if( (bytes != null) && (bytes.length > 0) ) append( bytes ); return; }
  /**
   * Appends a single byte by wrapping it in a one-element array.
   */
  public void append( byte datum ){ byte[] array = new byte[1]; array[0]=datum; append( array ); }

  /** appends byte data to the beginnging of the buffer
   * 
   * @param data - A byte array to be prepended
   */
  public void prepend(byte[] data){ if( (data != null) && ( data.length > 0 ) ){
    byte[] existing = getBytes();
    if( existing == null ) existing = new byte[0];
    // Prepend always reallocates. New data goes first, then the existing bytes, then one increment
    // of free room.
    buffer = ByteBuffer.allocate( existing.length + data.length + increment );
    buffer.put(data); buffer.put(existing);
  } return; }
  /** appends byte data to the beginnging of the buffer
   * 
   * @param data - A byte array to be prepended
   */
  public void prepend(ByteArrayBuilder data){ byte[] bytes = data.getBytes(); if( (bytes != null) && (bytes.length > 0) ) prepend( bytes ); return; }
  public void prepend( byte datum ){ byte[] array = new byte[1]; array[0]=datum; prepend( array ); }


  /**
   * increase the buffer by the given shortfall plus one increment.  increment is set upon initialization.
   *
   * this internal routine increases the buffer without worrying about current limits etc
   */
  public void increaseBuffer( int shortfall ){
    java.nio.ByteBuffer oldbuf = buffer;
    // Before this point the buffer has never been flipped, so limit() equals its capacity.
    buffer = java.nio.ByteBuffer.allocate( buffer.limit() + shortfall + increment );
    // Flip sets limit to the written length, so only real data is copied.
    oldbuf.flip(); buffer.put( oldbuf );
    return;
  }

  /**
   * trim the data buffer down to the exact size of the data inside.
   * This may free our a bit (or substantial portion) of unused memory, however, it will
   * leave the size allocated as the amount of data you are currently holding.  Thus if you
   * need to append data after trimming, it WILL increase the buffer again via an increaseBuffer call
   */
  public void trim(){
    // A duplicate shares content but has its own position. Flipping the copy leaves the original
    // buffer's position intact, which getBytes relies on when it restores the old buffer.
    ByteBuffer dupoldbuf = buffer.duplicate();
    // An empty buffer is left as it is.
    if( buffer.position() != 0 ){
      // don't bother trimming if we are completely empty
      buffer = ByteBuffer.allocate( dupoldbuf.position() );
      dupoldbuf.flip();
      buffer.put( dupoldbuf );
    }
    return;
  }

  /**
   * determine if the current byte buffer is empty or not
   */
  public boolean isEmpty(){
   boolean retval = false;
   if( (buffer == null) || (buffer.position() == 0) ) retval = true;
   return retval;
  }

  /**
   * return the size of the buffer (size of actual data) 
   */
  public int getSize(){ return( (buffer==null)?0:buffer.position() ); }
  
  /**
   * return a reference to the underlying byte array
   * 
   * @return byte[]
   */
  public byte[] array(){ return buffer.array(); }

  /**
   * returns a byte array which the contains the actual data your appended.  all unused memory is stripped
   * off.  As a caution, keep in mind that you likely have created a copy of any current buffer with this call.
   */
  public byte[] getBytes(){
    byte[] retval = null;
    // Returns null when there is no data, never an empty array.
    if( buffer.position() != 0 ){
      java.nio.ByteBuffer oldbuf = buffer;
      // trim builds a fresh array sized to the data. The old buffer is then put back, so the
      // caller gets a separate copy and later appends still go to the original buffer.
      trim();
      retval = array();
      buffer = oldbuf;
    }
    return( retval );
  }


}  // end of the class
