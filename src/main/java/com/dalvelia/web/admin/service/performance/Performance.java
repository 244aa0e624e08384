/*
 * Runs disk, socket and memory throughput benchmarks and returns each text report followed by a
 * target figure to compare against. testDisc normalises the folder, then runs the disk test twice
 * on it, first with 100 MB buffers and then with 250 MB buffers. The socket and memory methods
 * delegate to their packages' Test classes and append guidance. No state is kept between calls.
 */
package com.dalvelia.web.admin.service.performance;

import com.dalvelia.web.admin.service.performance.diskperf.Test;

import java.io.File;
import java.io.IOException;

public class Performance {

    public String testDisc(String testFolder) throws IOException {
        // An empty folder falls back to the user's home directory, which already ends with a
        // separator.
        if (testFolder.length() == 0) {
            testFolder = System.getProperty("user.home") + File.separator;
        } else {
            testFolder = testFolder.replace("\\", File.separator);
            testFolder = testFolder.replace("/", File.separator);

            // The disk test appends its file names straight onto this prefix, so without the
            // trailing separator "/tmp/x" plus "test0" would become "/tmp/xtest0", beside the
            // folder rather than inside it.
            if (!testFolder.endsWith(File.separator)) {
                testFolder += (File.separator);
            }
        }

        String msg = "Interface test:";
        msg += "\n";
        msg += new Test().test(testFolder, 100);
        msg += "\n";
        msg += "Read/write test:";
        msg += "\n";
        msg += new Test().test(testFolder, 250);
        msg += "\n";

        String infoText = "\n\nPerformance of disc IO should be at least 90MB/s.";
        msg += infoText;

        return msg;
    }

    public String testSocket() throws IOException {
        String msg = new com.dalvelia.web.admin.service.performance.socketperf.Test().test();

        String infoText = "\n\nMake sure there are no TIMEOUTS. \nPeak throughput should be more than 400MB/s.";
        msg += infoText;

        return msg;
    }

    public String testMemory() throws IOException {
        String msg = new com.dalvelia.web.admin.service.performance.memperf.Test().test();

        String infoText = "\n\nMake sure there are no TIMEOUTS. \nPeak throughput should be more than 3GB/s.";
        msg += infoText;

        return msg;
    }

}
