/*
 * Test helpers that build zip files from name and content pairs and read entries back, including
 * from a zip nested inside a zip. They also build a small ear holding a war, and run a main class
 * in a separate JVM. ear builds on zip and map, and read calls itself once per nesting level.
 */
package com.dalvelia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Helpers of the tests: zips made from name/content pairs, zip contents, child JVM runs. */
public class TestFiles {

	/**
	 * Entries are written in the map's iteration order, which map keeps as given; an existing f is
	 * overwritten.
	 */
	public static File zip(File f, Map<String, byte[]> entries) throws Exception {
		f.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		return f;
	}

	public static Map<String, byte[]> map(String... nameContent) {
		Map<String, byte[]> m = new LinkedHashMap<>();
		// Even indexes are names and odd indexes are contents, so map("a", "x", "b", "y") gives a
		// to x and b to y. An odd count fails on the last name.
		for (int i = 0; i < nameContent.length; i += 2) {
			m.put(nameContent[i], nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The content of an entry; names.length > 1 reads an entry of a zip inside the zip. */
	public static byte[] read(File zip, String... names) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			ZipEntry e = z.getEntry(names[0]);
			if (e == null) {
				return null;
			}
			try (InputStream in = z.getInputStream(e)) {
				byte[] data = in.readAllBytes();
				if (names.length == 1) {
					return data;
				}
				// ZipFile needs a file, so the inner zip's bytes go to a temp file. read(ear,
				// "x.war", "a.html") thus reads a.html from x.war inside ear, and a missing entry
				// at any level gives null.
				File inner = File.createTempFile("inner", ".zip");
				inner.deleteOnExit();
				java.nio.file.Files.write(inner.toPath(), data);
				String[] rest = new String[names.length - 1];
				System.arraycopy(names, 1, rest, 0, rest.length);
				return read(inner, rest);
			}
		}
	}

	public static List<String> names(File zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			List<String> list = new ArrayList<>();
			for (ZipEntry e : Collections.list(z.entries())) {
				list.add(e.getName());
			}
			return list;
		}
	}

	/** A dcm4chee ear whose UI war carries the anchor lines the patcher looks for. */
	public static File ear(File f, boolean withAnchors) throws Exception {
		String html = "<div>\n<a ng-click=\"study.showAttributes = !study.showAttributes\" href=\"\">s</a>\n<a href=\"x\">y</a>\n</div>\n"
				+ "<a ng-click=\"series.showAttributes = !series.showAttributes\" href=\"\">r</a>\n"
				+ (withAnchors ? "<a ng-click=\"toggleAttributs(series.instances[key],'attributs')\" href=\"\">i</a>\n" : "");
		String js = "$scope.viewInstance = function (inst) {\n}\nfunction wadoURL() {\n}\n";
		// The war is built beside f, copied into the ear as bytes and then deleted, leaving only
		// the ear.
		File war = zip(new File(f.getParentFile(), "ui.war"), map("templates/study_list.html", html,
				"js/controllers/study_list.js", js, "img/logo.png", "old"));
		Map<String, byte[]> m = new LinkedHashMap<>();
		m.put("dcm4chee-arc-ui-5.0.war", java.nio.file.Files.readAllBytes(war.toPath()));
		war.delete();
		return zip(f, m);
	}

	public static String str(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** Runs a main class in a child JVM in dir, its temp folder too; returns the exit code and the output. */
	public static Object[] java(File dir, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir, main));
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe;
		// stderr is merged into it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Index 0 holds the Integer exit code and index 1 the output text.
		return new Object[] { p.waitFor(), out };
	}
}
