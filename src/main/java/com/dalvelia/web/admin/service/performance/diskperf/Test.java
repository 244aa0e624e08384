package com.dalvelia.web.admin.service.performance.diskperf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Test {
	public static void main(String args[])throws IOException {
		System.out.println("START");

		System.out.println("Interface test:");
		System.out.println();
		System.out.println(new Test().test("", 100));
		System.out.println();

		System.out.println("Read/write test:");
		System.out.println();
		System.out.println(new Test().test("", 250));
		System.out.println();

		System.out.println("FINISH");
	}

	/**
	 * Writes then reads three files of chunks times mbInBuffer MB under path and reports MB/s for
	 * each; path is used as a raw prefix.
	 */
	public String test(String path, int mbInBuffer)throws IOException {
		StringBuilder b=new StringBuilder();
		int chunks=4;
		int repeats=3;

		// Size is computed in int, so mbInBuffer above 2047 overflows.
		byte buff[]=new byte[mbInBuffer*1024*1024];
		for(int k=0;k<buff.length;k++){
			// Random content so the data cannot be compressed or deduplicated.
			buff[k]=(byte)(256*Math.random());
		}

		try {
			for(int i=0;i<repeats;++i){
				File f=new File(path+"test"+i);
				OutputStream out=new FileOutputStream(f);
				long d=System.currentTimeMillis();
				try {
					for(int j=0;j<chunks;++j){
						out.write(buff);
					}
				} finally {
					out.close();
				}
				d=System.currentTimeMillis()-d;

				// calculate MB/s
				double mbPs=(long)mbInBuffer*chunks*1000/d;
				mbPs=((long)(mbPs*100))/100d;

				b.append("  WRITE "+f.getAbsolutePath()+" "+mbPs+" MB/s "+(d/1000d)+"s."+"\n");
			}

			for(int i=0;i<repeats;++i){
				File f=new File(path+"test"+i);
				long d=System.currentTimeMillis();
				InputStream in=new FileInputStream(f);
				// The read result is discarded; only the time to reach end of stream counts.
				try {
					for(int read=0;read>=0;read=in.read(buff))
						;
				} finally {
					in.close();
				}
				d=System.currentTimeMillis()-d;

				// calculate MB/s
				double mbPs=(long)mbInBuffer*chunks*1000/d;
				mbPs=((long)(mbPs*100))/100d;

				b.append("  READ "+f.getAbsolutePath()+" "+mbPs+" MB/s "+(d/1000d)+"s."+"\n");
			}
		} finally {
			// Deletes test0 to test9, covering the three files written, also after a failed write
			// or read.
			for(int i=0;i<10;i++) {
				File f=new File(path+"test"+i);
				f.delete();
			}
		}
		
		return b.toString();
	}
}
