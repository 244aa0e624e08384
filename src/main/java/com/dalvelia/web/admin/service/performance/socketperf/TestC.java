/*
 * Runs the sender series against a receiver already listening on port 8986, such as the one TestS
 * starts, and prints the report.
 */
package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.IOException;

public class TestC {
	public static void main(String args[])throws IOException {
		System.out.println("START");

		StringBuffer b=new StringBuffer();
		Test.performTest(b);
		System.out.println(b.toString());

		System.out.println("FINISH");
	}
}
