/*
 * Checked exception that carries a FilerIF.Error code beside its message; the code stays NO_ERROR
 * unless a constructor or setError assigns another.
 */
package com.teltavel.sdk.filer;

public class FilerException extends java.lang.Exception
{
    static final long serialVersionUID = -177229054152088267L;

    FilerIF.Error error = FilerIF.Error.NO_ERROR;

    public FilerException()
    {
        error = FilerIF.Error.NO_ERROR;
    }

    public FilerException(FilerIF.Error error, String message, Throwable cause)
    {
        super(message, cause);
        this.error = error;
    }

    public FilerException(FilerIF.Error error, String message)
    {
        super(message);
        this.error = error;
    }

    public FilerIF.Error getError()
    {
        return error;
    }

    /**
     * Swaps in the new code and returns the one it replaced, so a caller can restore the earlier
     * code later.
     */
    public FilerIF.Error setError(FilerIF.Error error)
    {
        FilerIF.Error prev = this.error;
        this.error = error;
        return prev;
    }
}
