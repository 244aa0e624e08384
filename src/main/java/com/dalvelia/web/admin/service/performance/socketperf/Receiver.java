/*
 * Listens on a port and, for each accepted connection, counts bytes until one equals 'F' or the
 * stream ends, then replies with the count and timestamps. run loops on accept until terminate
 * clears running and closes the server socket. That close makes the blocked accept throw
 * SocketException, which is swallowed, so the loop sees running false and the thread ends.
 */
package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Receiver extends Thread {
	protected ServerSocket serv;
	protected boolean running=true;

	public Receiver(int port) throws IOException { 
		serv=new ServerSocket(port);
	}

	byte buff[]=new byte[10*1024];
	public void run() {
		boolean oneRec=false;

		try {
			for(;running;) {
				try {
					Socket sock=serv.accept();
					handleRequest(sock);
				} catch (SocketException se) {
					//  SE: cancelled due to close() on serv (normal termination)
				}
				if(!oneRec) {
					System.out.println("received first message");
					oneRec=true;
				}
			}
		}catch(Throwable th) {
			th.printStackTrace();
		}
	}

	protected void handleRequest(Socket sock) throws IOException {
		long receive=System.currentTimeMillis();
		InputStream in=sock.getInputStream();
		OutputStream out=sock.getOutputStream();

		long totalCount=0;
		long start=System.currentTimeMillis();
		boolean finished=false;
		// The whole chunk is counted even when 'F' sits mid-chunk, so the total includes the
		// terminator byte.
		for(int read=0;!finished && (read=in.read(buff))>=0;) {
			for(int i=0;i<read;++i) {
				if(buff[i]==(byte)'F') {
					finished=true;
				}
			}

			totalCount+=read;
		}
		long finish=System.currentTimeMillis();

		// The reply is count/acceptTime/readStart/readEnd/E, all as decimal numbers.
		String resp=Long.toString(totalCount)+"/"+
			Long.toString(receive)+"/"+
			Long.toString(start)+"/"+
			Long.toString(finish)+"/E";
		out.write(resp.getBytes());

		out.close();
		in.close();
	}

	public void start() {
		super.start();
	}

	public void performTest() {
	}

	public void terminate() throws IOException {
		running=false;
		serv.close();
	}
}
