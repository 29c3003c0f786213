/*
 * One-shot gate where block waits on a private monitor until release sets the flag; the loop
 * re-checks the flag after each wakeup, and once released every later block returns immediately.
 */
package com.valdetec.events;

public class SimpleWait {
	private boolean released;
	private final Object object;
	
	public SimpleWait(){
		this.released = false;
		this.object = new Object();
	}
	
	/**
	 * Returns the caught InterruptedException, or null after a normal release; an interrupted
	 * caller returns even though the gate may still be closed.
	 */
	public InterruptedException block(){
		InterruptedException exception = null;
		synchronized (object) {
			try {
				while(!released) object.wait();
			} catch (InterruptedException interruptedException) {
				exception = interruptedException;
				exception.printStackTrace();
			}
		}
		
		return exception;
	}
	
	public void release(){
		synchronized (object) {
			this.released = true;
			object.notifyAll();
		}
	}
}
