/*
 * Sends one GET request to the server's event endpoint asking it to run the preset conversion
 * synchronously. It returns the response body as text.
 */
package com.dalvelia.web.admin.service.conversion;

import com.dalvelia.web.common.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PresetConversion {
	
	protected static final String path = "/va/cmd/event";

	public String applyConversion(String hostURL) throws Exception {
		// A null or empty host falls back to the local server on port 8080.
		if (hostURL == null || hostURL.length() == 0) {
			hostURL = "http://localhost:8080";
		}
		URL url = new URL(hostURL + path + "?eId=presets.convert&eDest=tf.maintenance&eSend=sync&sId=ADMIN");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream in = conn.getInputStream();
		String ret = new String( FileUtils.readFile(in) );
		return ret;
	}
	
}
