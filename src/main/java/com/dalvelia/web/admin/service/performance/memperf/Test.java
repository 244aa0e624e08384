/*
 * Runs a fixed series of memory copy benchmarks into one StringBuffer; main prints the report and
 * test returns it.
 */
package com.dalvelia.web.admin.service.performance.memperf;

import java.io.IOException;

public class Test {
	public static void main(String args[])throws IOException {
		System.out.println("START");

		System.out.println(new Test().test());

		System.out.println("FINISH");
	}
	
	public String test()throws IOException {
		StringBuffer b=new StringBuffer();
		performTest(b);
		return b.toString();
	}

	/**
	 * Copies 1, 10 and 100 MB buffers 10, 100 and 1000 times each, then half-megabyte buffers,
	 * then five threads at 10 MB. Any failure is printed and skips the remaining runs, but lines
	 * already appended stay in the report.
	 */
	public static void performTest(StringBuffer b) {
		try {
			Memory mem=new Memory(b);
			mem.performTest(10,1024*1024);
			mem.performTest(100,1024*1024);
			mem.performTest(1000,1024*1024);
			b.append("\n");

			mem.performTest(10,10*1024*1024);
			mem.performTest(100,10*1024*1024);
			mem.performTest(1000,10*1024*1024);
			b.append("\n");
			
			mem.performTest(10,100*1024*1024);
			mem.performTest(100,100*1024*1024);
			mem.performTest(1000,100*1024*1024);
			b.append("\n");

			mem.performTest(333,512*1024);
			b.append("\n");

			mem.performTest(5,10,10*1024*1024);
			mem.performTest(5,100,10*1024*1024);
			mem.performTest(5,1000,10*1024*1024);
			b.append("\n");
		}catch(Throwable th) {
			th.printStackTrace();
		}
	}
}
