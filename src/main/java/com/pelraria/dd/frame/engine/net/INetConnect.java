package com.pelraria.dd.frame.engine.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Expect that a http or tcp connection should have those actions.
 */
public interface INetConnect {
	
	/*
	 * build a tcp or http connection
	 */
	public void connect() throws Exception;
	
	/*
	 * get the output stream which can send data
	 */
	public DataOutputStream getOutput() throws Exception;
	
	/*
	 * get the input stream which can receive data from server
	 */
	public DataInputStream getInput() throws Exception;
	
	/*
	 * to abort a on-going request
	 */
	public void abort() throws Exception;
}
