package com.teltavel.sdk.common;

/**
 * This class allows the developer to define a specifice sized buffer and insert
 * or remove data to and from the buffer
 * 
 */
public class CircularBuffer{
    /**
     * next is the slot for the next write. count stays at limit once full, and from then on each
     * add overwrites the oldest byte.
     */
    private byte[] values = null;
    private int limit = 0;
    private int count = 0;
    private int next = 0;

    /**
     * create a new circular buffer with a given size
     *
     * 
     * @param limit size of the buffer
     * @exception IllegalArgumentException thrown if input paramter is zero
     */
    public CircularBuffer( int limit ) throws IllegalArgumentException{
        // Only zero is checked here. A negative limit fails at the array allocation with
        // NegativeArraySizeException.
        if( limit == 0 ){
            throw new IllegalArgumentException("CircularBuffer size must be greater than zero");
        } else {
            this.limit = limit;
            values = new byte[limit];
        }
    }

    /**
     * get the limit (size) of the buffer
     *
     * 
     */
    public int getLimit(){ return( limit ); }

    /**
     * get the current contents count of the buffer.  The possible range will
     * be 0...limit.
     *
     * 
     */
    public int getCount(){ return( count ); }

    /**
    * otherwise known as put method
    *
    * add a series of bytes to the buffer
    *
    *
    * @param value byte array parameter
    */
    public void add( byte[] value ){
    	add( value, 0, value.length );
    	return;
    }
    
    /**
     * otherwise known as put method
     *
     * add a series of bytes to the buffer
     *
     *
     * @param value byte array parameter
     */
     public void add( byte[] value, int startindex, int length ){
    	 if( value != null ){ for( int i=startindex; i < startindex + length; i++ ){ add( value[i] ); } }
     	return;
     }
    /**
    * otherwise known as put method
    *
    * add a bytes to the end of the buffer
    *
    *
    * @param value value to add to the buffer
    */
   public void add( byte value ){
     values[ next++ ] = value ;
     if( next == limit ) next = 0;
     if( count < limit ) count++;  // increase our current count size
     return;
   }
   
    /**
    * return the bytes in the history buffer
    *
    *
    */
   public byte[] get(){
     // Returns null when empty.
     byte[] retval = null;
     if( count > 0 ) retval = new byte[count]; 

     if( retval != null ){
         // Walks back from the newest byte, filling the result from its end, so bytes come out
         // oldest first. With limit 4 and bytes 1 to 6 added, values holds 5,6,3,4, next is 2, and
         // get returns 3,4,5,6.
         int index = next-1;
         if( next == 0 ) index = (limit-1); 
         for( int i=(count-1); i >= 0; i-- ){
        	 if( index < 0 ) index = (limit-1);
        	 retval[i] = values[index--];
         }
     }
     return( retval );
   }

    /**
    * return the latest byte inserted into the buffer
    *
    *
    */
   public byte getLatest(){
     // Returns 0 when empty, which cannot be told apart from a stored zero byte.
     byte retval = 0;
     if( count > 0 ){
         int index = next-1;
         if( next == 0 ) index = (limit-1); 
    	 retval = values[index];
     }
     return( retval );
   }
 
   /**
    * Decodes using the platform default charset.
    */
   public String toString(){ byte[] b = get(); return( b == null ? "" : new String( b ) ); }

}
