package com.fenlerel.tdict.base;

/**
 * An engine error. Its id is mapped to a localized message by MSDictApp.getTDictExceptionResourceId.
 */
public class TDictException extends Exception
{
	private int _errId;

	public TDictException(int errId)
	{
		super("error " + errId);
		_errId = errId;
	}

	public int getErrId()
	{
		return _errId;
	}
}
