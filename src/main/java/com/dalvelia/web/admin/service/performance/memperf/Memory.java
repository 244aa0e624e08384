/*
 * Measures memory copy bandwidth with System.arraycopy and appends one line per run to a
 * StringBuffer supplied by the caller. The two-argument performTest copies on the calling thread.
 * The three-argument form starts MemCopyThread workers, each with its own buffers, waits on each
 * in turn through getTime, and then times the whole batch.
 */
package com.dalvelia.web.admin.service.performance.memperf;

public class Memory {
	protected StringBuffer b;

	public Memory(StringBuffer b) {
		this.b=b;
	}

	public void performTest(int count,int size)throws Exception {
		byte buff_src[]=new byte[size];
		byte buff_dst[]=new byte[size];
		long totalStart=System.currentTimeMillis();

		for(int i=0;i<count;++i) {
			System.arraycopy(buff_src,0,buff_dst,0,size);
		}
		long totalFinish=System.currentTimeMillis();

		// 100 copies of 10 MB in 500 ms gives 2 GB/s; the long cast keeps count times size from
		// overflowing int, and a run under 1 ms counts as 1 ms.
		double gbs=((long)count*size)/(Math.max(1,totalFinish-totalStart)*0.001);
		gbs/=1024*1024*1024;
		gbs=((int)(gbs*100))/100d;

		b.append("  TEST "+count+" copies of "+(size/1048576)+" MB took "+(totalFinish-totalStart)+"ms GB/s="+gbs+"\n");
	}

	protected int seq=0;
	protected class MemCopyThread extends Thread {
		protected int count;
		private byte buff_src[];
		private byte buff_dst[];
		/**
		 * -1 means the copying has not finished; run replaces it with the elapsed milliseconds.
		 */
		protected long totalTime=-1;

		public MemCopyThread(int count,int size) {
			super("MemCopyThread - "+(seq++));
			this.count=count;

			buff_src=new byte[size];
			buff_dst=new byte[size];
		}

		public void run() {
			long totalStart=System.currentTimeMillis();
			for(int i=0;i<count;++i) {
				System.arraycopy(buff_src,0,buff_dst,0,buff_dst.length);
			}
			long totalFinish=System.currentTimeMillis();

			totalTime=(totalFinish-totalStart);

			synchronized(this) {
				notify();
			}
		}

		public synchronized long getTime() throws Exception {
			if(totalTime!=-1) {
				return totalTime;
			}

			try {
				// The wait is capped at 30 seconds. A thread that finished before getTime was
				// called is caught by the earlier check, so its notify is not needed.
				wait(1000*30); // 30s max.
			}catch(Exception e) {
			}

			// A thread still unfinished after the wait makes this throw, which aborts the
			// multi-thread run before its line is appended.
			if(totalTime==-1) {
				throw new Exception("Timeout");
			}
			return totalTime;
		}
	}

	public void performTest(int threads,int count,int size)throws Exception {
		MemCopyThread ths[]=new MemCopyThread[threads];
		for(int i=0;i<ths.length;++i) {
			ths[i]=new MemCopyThread(count,size);
		}

		long totalStart=System.currentTimeMillis();
		for(int i=0;i<ths.length;++i) {
			ths[i].start();
		}
		for(int i=0;i<ths.length;++i) {
			ths[i].getTime();
		}
		long totalFinish=System.currentTimeMillis();

		// Counts all bytes across threads against wall time, for example 5 threads times 100
		// copies of 10 MB is 5000 MB in 2000 ms, about 2.44 GB/s.
		double gbs=(((long)threads*count*size)/(Math.max(1,totalFinish-totalStart)*0.001));
		gbs/=1024*1024*1024;
		gbs=((int)(gbs*100))/100d;

		b.append("  TEST "+threads+" threads do "+count+" copies of "+(size/1048576)+" MB took "+(totalFinish-totalStart)+"ms GB/s="+gbs+"\n");
	}
}
