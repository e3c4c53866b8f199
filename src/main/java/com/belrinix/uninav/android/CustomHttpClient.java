package com.belrinix.uninav.android;

import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;

/**
 * The Thrift HTTP transport that connectClient makes for the native engine.
 */
public class CustomHttpClient extends THttpClient
{
	public CustomHttpClient(String url) throws TTransportException
	{
		super(url);
	}
}
