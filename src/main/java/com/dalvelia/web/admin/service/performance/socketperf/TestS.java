/*
 * Starts a Receiver on port 8986, then parks the main thread on a private lock that nothing
 * notifies, so the receiver keeps serving until the process is stopped.
 */
package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.IOException;

public class TestS {
	public static void main(String args[])throws IOException {
		System.out.println("START");

		Receiver serv=new Receiver(8986);
		serv.start();
		System.out.println("Listening");

		Object wait=new Object();
		try{
			synchronized(wait) {
				wait.wait();
			}
		}catch(Throwable th) {
			th.printStackTrace();
		}
	}
}
