/*
 * Subscriber base that adds a result id and packet-by-packet reads.
 */
package com.quadatra.ipc;

import java.io.IOException;

public abstract class PacketizedSubscriber extends AbstractSubscriber{
	
	public abstract int getResultId();
	public abstract void getNextPacket() throws IOException;
	
	
}
