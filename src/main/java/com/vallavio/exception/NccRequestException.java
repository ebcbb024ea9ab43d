/*
 * Request failure carrying a numeric error code, an optional sub-code and an optional description;
 * constructors that omit them leave the sub-code at 0 and the description null.
 */
package com.vallavio.exception;

import com.foxykeep.datadroid.exception.CustomRequestException;

public class NccRequestException extends CustomRequestException
{
	private int mErrorCode;

    private int mErrorSubCode;

    private String mDescription;

	
	public NccRequestException(int errorCode)
	{
		this.mErrorCode = errorCode;
	}

    public NccRequestException(int errorCode, int errorSubCode)
    {
        this.mErrorCode = errorCode;
        this.mErrorSubCode = errorSubCode;
    }

    public NccRequestException(int errorCode, int errorSubCode, String description)
    {
        this.mErrorCode = errorCode;
        this.mErrorSubCode = errorSubCode;
        this.mDescription = description;
    }

	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	@Override
	public String toString()
	{
		// Only the main code is appended; the sub-code and description are not shown.
		return super.toString()+" code :"+getErrorCode();
	}

    public int getErrorSubCode()
    {
        return mErrorSubCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
