/*
 * Opens count sequential localhost connections. On each it writes segments zero-filled buffers of
 * size bytes followed by 'F', then reads the receiver's reply to check the byte count. Mismatches,
 * timeouts and the final MB/s line go to the shared StringBuffer.
 */
package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.SocketFactory;

public class Sender {
	protected int port;
	protected StringBuffer b;

	public Sender(int port,StringBuffer b) {
		this.port=port;
		this.b=b;
	}

	public void performTest(int count,int segments,int size)throws Exception {
		byte buff[]=new byte[size];
		byte resp[]=new byte[1024];
		long totalStart=System.currentTimeMillis();

		for(int i=0;i<count;++i) {
			Socket sock=SocketFactory.getDefault().createSocket("localhost",port);

			OutputStream out=sock.getOutputStream();
			InputStream in=sock.getInputStream();
			for(int j=0;j<segments;++j) {
				out.write(buff);
			}
			// F ends the message, so the receiver's count should be segments times size plus one.
			out.write('F');
			// One read takes the reply, and only its first /-separated field, the byte count, is
			// compared.
			int read=in.read(resp);
			out.close();
			in.close();

			String response=new String(resp,0,read);
			StringTokenizer tok=new StringTokenizer(response,"/");
			String bytesReceived=tok.nextToken();
			// segments times size is int arithmetic; 1000 times 1 MB still fits.
			if(Long.parseLong(bytesReceived)!=segments*size+1) {
				b.append("ERROR: "+(segments*size+1)+" bytes sent "+bytesReceived+" bytes received."+"\n");
			}

			// The one-minute limit is checked after each connection, so a slow run logs TIMEOUT
			// and returns without a throughput line.
			if(System.currentTimeMillis()-totalStart>1000*60) {// 1 min max.
				b.append("  TEST "+count+" conns "+(segments*size+1)+" bytes TIMEOUT!");
				return;
			}
		}
		long totalFinish=System.currentTimeMillis();

		// For example, 1000 connections of 1025 bytes in 500 ms is 2,050,000 bytes per second,
		// which truncates to 1.95 MB/s.
		double mbs=(count*((long)segments*size+1))/((totalFinish-totalStart)*0.001);
		mbs/=1024*1024;
		mbs=((int)(mbs*100))/100d;

		b.append("  TEST "+count+" conns "+(segments*size+1)+" bytes in "+segments+" segments took "+(totalFinish-totalStart)+"ms MB/s="+mbs+"\n");
	}
}
