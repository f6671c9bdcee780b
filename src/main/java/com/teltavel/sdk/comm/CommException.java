/*
 * Checked exception that carries a CommIF.Error category plus a separate integer externalError.
 * The two default to NO_ERROR and 0, and their setters return the previous value.
 */
package com.teltavel.sdk.comm;

public class CommException extends Exception
{
    static final long serialVersionUID = 1240304807876753183L;

    CommIF.Error error = CommIF.Error.NO_ERROR;
    int externalError = 0;

    public CommException()
    {
        error = CommIF.Error.NO_ERROR;
    }

    /**
     * Sets only the error category and leaves message and cause null.
     */
    public CommException( CommIF.Error error )
    {
        this.error = error;
    }

    /**
     * Keeps the underlying cause, so its stack trace is chained into this one.
     */
    public CommException( CommIF.Error error, String message, Throwable cause )
    {
        super( message, cause );
        this.error = error;
    }

    public CommException( CommIF.Error error, String message )
    {
        super( message );
        this.error = error;
    }

    public CommIF.Error getError()
    {
        return( error );
    }

    public CommIF.Error setError( CommIF.Error error )
    {
        CommIF.Error prev = this.error;
        this.error = error;
        return( prev );
    }

    public int getExternalError()
    {
        return( externalError );
    }

    public int setExternalError( int error )
    {
        int prev  = externalError;
        externalError = error;
        return( prev );
    }
}
