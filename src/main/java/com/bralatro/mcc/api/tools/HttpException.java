/*
 * Checked exception that carries only a message describing an HTTP failure.
 */
package com.bralatro.mcc.api.tools;

public class HttpException extends Exception
{
	private static final long serialVersionUID = 1874516498433590517L;

	public HttpException(String errMsg)
	{
		super(errMsg);
	}
}
