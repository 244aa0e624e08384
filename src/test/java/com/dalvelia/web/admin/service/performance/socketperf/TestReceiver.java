package com.dalvelia.web.admin.service.performance.socketperf;

import java.io.IOException;

/** Test helper: a Receiver on a free port. */
public class TestReceiver extends Receiver {

	public TestReceiver() throws IOException {
		// Port 0 asks the system for a free port, which port() then reads back.
		super(0);
	}

	public int port() {
		return serv.getLocalPort();
	}
}
