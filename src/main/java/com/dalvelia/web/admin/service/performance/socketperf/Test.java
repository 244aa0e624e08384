/*
 * Starts a Receiver on port 8986 in the same process, runs the Sender series against it, then
 * stops the receiver and returns the report.
 */
package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.IOException;

public class Test {
	public static void main(String args[])throws IOException {
		System.out.println("START");

		System.out.println(new Test().test());

		System.out.println("FINISH");
	}

	public String test()throws IOException {
		StringBuffer b=new StringBuffer();
		Receiver serv=new Receiver(8986);
		serv.start();
		
		// performTest catches every failure itself, so terminate is still reached after a failed
		// run.
		performTest(b);

		serv.terminate();
		
		return b.toString();
	}

	/**
	 * Varies message size over single connections, then repeats small and large messages over many
	 * connections.
	 */
	public static void performTest(StringBuffer b) {
		try {
			Sender send=new Sender(8986,b);
			send.performTest(1,1,1024);
			send.performTest(1,1,1024*1024);
			send.performTest(1,10,1024*1024);
			send.performTest(1,100,1024*1024);
			send.performTest(1,1000,1024*1024);
			b.append("\n");
			
			send.performTest(1000,1,1024);
			send.performTest(1000,1,1024*1024);
			send.performTest(1000,10,1024*1024);
			b.append("\n");

			send.performTest(333,512,1024);
			send.performTest(333,1,512*1024);
		}catch(Throwable th) {
			th.printStackTrace();
		}
	}
}
