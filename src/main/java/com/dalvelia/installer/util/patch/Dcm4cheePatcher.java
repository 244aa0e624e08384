/*
 * Patches an archive distribution zip or a deployable ear so that its web UI carries replacement
 * images and an extra viewer button on study, series and image rows. patch chooses the path by
 * file suffix: a zip is unpacked into a sibling tmp dir, the H2 ear under its deploy dir is found
 * and patched, and the zip is rebuilt. An ear is unpacked, its UI war is unpacked inside that,
 * images are copied, the HTML template and JS controller are rewritten line by line, and then the
 * war and the ear are rezipped in that order. An empty patch.info marker is added at the root of
 * the outer archive, and each patch method checks for it first and returns early, so a second run
 * leaves the file as it is.
 */
package com.dalvelia.installer.util.patch;

import com.dalvelia.installer.util.DelTree;
import com.dalvelia.installer.util.FileCopy;
import com.dalvelia.installer.util.FileRead;
import com.dalvelia.installer.util.FileWrite;
import com.dalvelia.installer.util.FindFile;
import com.dalvelia.installer.util.OS;
import com.dalvelia.installer.util.ResourceCopy;
import com.dalvelia.installer.util.Unzip;
import com.dalvelia.installer.util.Zip;
import com.dalvelia.installer.util.runtimes.Wildfly;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/**
 * Patches the dcm4chee.
 * Note that this program checks if the file is patched already, so running it on a patched file is safe.
 * Intended for the installer repo or manual installation.
 *
 */
public class Dcm4cheePatcher {

    /**
     * Name of the empty marker file placed at the root of a patched zip or ear, and the entry
     * isPatched looks for.
     */
    private static final String PATCHINFO_FN = "patch.info";

    //---- main (by cmd) ----

    public static void main(String[] args) {

        // show usage
        if (args.length < 1 || "-?".equals(args[0])) {
            // No argument or "-?" prints usage and exits with status 1.
            System.out.println();
            System.out.println("Patches dcm4chee to be used in the installer repo or for manual installation or for manual Wildfly deployment.");
            System.out.println();
            System.out.println("Can be used to either patch the dcm4chee-arc-x.x.x-x.zip or dcm4chee-arc-ear-x.x.x-x.ear file.");
            System.out.println();
            System.out.println("The patched version will contain replacement images and the Dalvelia Viewer button in the dcm4chee web UI.");
            System.out.println();
            System.out.println("Note that the installer does not necessarily require a patched version of dcm4chee-arc-x.x.x-x.zip in the installer repo.");
            System.out.println("If an unpatched version is in the installer repo then the installer applies the patch during installation.");
            System.out.println();
            System.out.println("Note that this program checks if the file is patched already, so running it on a patched file is safe.");
            System.out.println();
            System.out.println("usage: " + Dcm4cheePatcher.class.getSimpleName() + " <zip or ear filename>");
            System.exit(1);
        }

        String fn = args[0];
        // Made absolute so that getParentFile, used to place the tmp dirs next to the archive, has
        // a real directory even for a bare name such as "x.zip".
        File file = new File(fn).getAbsoluteFile();

        try {
            Dcm4cheePatcher patcher = new Dcm4cheePatcher();
            patcher.patch(file);
        }
        catch (Exception e) {
            // Any failure prints its stack trace and exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Manual run with fixed paths: it patches a copy so the source ear stays untouched, then hands
     * the patched copy to the deploy helper.
     */
    private static void test() {
        try {
            File srcEar = new File("C:\\tmp\\dcm4chee-arc-ear-5.7.2-h2.ear");
            File tmpEar = new File("C:\\tmp\\dcm4chee_patched\\dcm4chee-arc-ear-5.7.2-h2.ear");
            File deployDir = new File("G:\\visuapps\\wildfly\\standalone\\deployments");
            FileCopy.copyFile(srcEar, tmpEar);
            Dcm4cheePatcher patcher = new Dcm4cheePatcher();
            patcher.patch(tmpEar);
            Wildfly.deploy(tmpEar, deployDir, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- patch zip or ear file ---

    /**
     * Patches either the dcm4chee.zip or the ear file.
     */
    public void patch(File zipOrEarFile) throws Exception {
        // Only a case-sensitive ".zip" suffix selects the zip path; any other name, such as
        // "a.ZIP" or "x.ear", is handled as an ear.
        if (zipOrEarFile.getName().endsWith(".zip")) {
            patchZipFile(zipOrEarFile);
        }
        else {
            patchEarFile(zipOrEarFile);
        }
    }

    /**
     * Extracts and patches an ear file form the dcm4chee.zip
     */
    public void patchZipFile(File zipFile) throws Exception {

        if (!zipFile.exists()) {
            throw new FileNotFoundException(zipFile.getAbsolutePath());
        }

        // no patch if already patched
        if (isPatched(zipFile)) {
            log("already patched: " + zipFile);
            return;
        }

        log("patching " + zipFile);

        // let the patching take place in a tmp dir
        File zipTmpDir = new File(zipFile.getParentFile(), "tmp");
        // unzip empties any existing tmp dir first, so files left by an earlier failed run are not
        // packed back in.
        unzip(zipFile, zipTmpDir);

        // run the patch
        patchZipDir(zipTmpDir);

        // zip the patched files back and clean up
        zip(zipFile, zipTmpDir, true);
    }

    /**
     * Patches the ear file inside the directory the dcm4chee.zip was extracted to.
     */
    public void patchZipDir(File tmpDir) throws Exception {

        // no patch if already patched
        if (isPatched(tmpDir)) {
            log("already patched: " + tmpDir);
            return;
        }

        // find the unzipped dir - note that there may be a sub-dir or not
        File[] subFiles = tmpDir.listFiles();
        // The first directory found is kept and all directories are counted. Exactly one means the
        // zip had a single top-level folder; for example, tmp holding dir "arc" and file "readme"
        // searches tmp/arc, while zero or two directories search tmp itself.
        int nSubDirs = 0;
        File theSubDir = null;
        for (int i=0; i<subFiles.length; i++) {
            if (subFiles[i].isDirectory()) {
                if (nSubDirs == 0) {
                    theSubDir = subFiles[i];
                }
                nSubDirs++;
            }
        }
        File earSearchDir = tmpDir;
        if (nSubDirs == 1) {
            earSearchDir = theSubDir;
        }

        // find the ear file
        File earFile = findDeployEar(earSearchDir);
        // patch the ear file
        patchEarFile(earFile);
    }

    // ---- patch ear file ----

    /**
     * Patches an ear file that was extracted form the dcm4chee.zip
     */
    private void patchEarFile(File earFile) throws Exception {

        if (!earFile.exists()) {
            throw new FileNotFoundException(earFile.getAbsolutePath());
        }

        // no patch if already patched
        if (isPatched(earFile)) {
            log("already patched: " + earFile);
            return;
        }

        log("patching " + earFile);

        // The war's tmp dir is nested inside this ear tmp dir. The war must be rezipped and its
        // tmp dir deleted before the ear is rezipped, otherwise the extracted war files would be
        // packed into the ear as well. When the call comes from patchZipDir, this dir lies under
        // deploy inside the zip's tmp dir and is deleted before the outer zip is rebuilt.
        File earTmpDir = new File(earFile.getParentFile(), "tmp");

        // unzip ear file
        unzip(earFile, earTmpDir);

        // find the war file
        File warFile = FindFile.find(earTmpDir, "dcm4chee-arc-ui-", ".war");

        // let the unzipping take place in a tmp dir
        File warTmpDir = new File(warFile.getParentFile(), "tmp");

        // unzip war file
        unzip(warFile, warTmpDir);

        // run the patch
        replaceImages(warTmpDir);

        // run the patch
        addDalveliaButton(warTmpDir);

        // zip the patched war file
        zip(warFile, warTmpDir, false);

        // zip the patched ear file
        zip(earFile, earTmpDir, true);
    }

    /**
     * Finds the *.ear file inside the specified dir.
     */
    public File findDeployEar(File tmpDir) throws Exception {

        // Only an ear whose name starts with this prefix and ends with "-h2.ear" under the deploy
        // dir is matched.
        String filename = "dcm4chee-arc-ear-";
        String fileext = "-h2.ear"; // h2 only!
        File srcDir = new File(OS.toPath(tmpDir + "/deploy")).getAbsoluteFile();

        return FindFile.find(srcDir, filename, fileext);
    }

    /**
     * Checks if the specified directory, zip or ear file is already patched.
     */
    public boolean isPatched(File dirOrZipOrEar) throws Exception  {

        // A file is opened as a zip archive and the marker must be a root entry; for a directory
        // only its top level is checked.
        if (dirOrZipOrEar.isFile()) {

            // open as ZipFile
            ZipFile zip = null;
            try {
                zip = new ZipFile(dirOrZipOrEar);

                // search for the patch.info file
                if (zip.getEntry(PATCHINFO_FN) == null) {
                    return false;
                }
            }
            finally {
                // Close errors are ignored so they never replace the lookup result or an error
                // from opening the archive.
                try { zip.close(); } catch (Exception ignore) { }
            }
            // Reached only when the marker entry exists.
            return true;
        }

        // search for the patch.info file in the dir structure
        File patchInfoFile = new File(dirOrZipOrEar, PATCHINFO_FN);
        return patchInfoFile.exists();
    }

    private void unzip(File zipFile, File tmpDir) throws Exception {
        // Existing contents are removed before extraction so that only this archive's files end up
        // in tmpDir.
        delete(tmpDir);

        Unzip.unzip(zipFile, tmpDir, true);
    }

    private void zip(File zipFile, File tmpDir, boolean addPatchInfo) throws Exception {

        Zip zip = new Zip(zipFile);
        try {

            // indicate that the ear or war is now patched
            if (addPatchInfo) {
                // Created at the root of tmpDir before addAllFiles so that, with the empty prefix,
                // it becomes the root entry that isPatched finds; createNewFile leaves an existing
                // file as it is.
                File patchInfoFile = new File(tmpDir, PATCHINFO_FN);
                patchInfoFile.createNewFile();
            }

            // add all the unzipped files to the zip
            zip.addAllFiles(tmpDir, "");
            // a failure to finish the archive fails the patch and keeps the tmp dir
            zip.close();
        }
        finally {
            // Ensures the archive is closed when addAllFiles throws; after a successful close in
            // the try block, any error from this second close is ignored.
            try { zip.close(); } catch (Exception ignore) { }
        }

        // clean up
        delete(tmpDir);
    }

    /**
     * A missing path is a no-op, so this is safe before a first extraction.
     */
    private void delete(File tmpDir) throws Exception {
        if (tmpDir.exists()) {
            DelTree.delete(tmpDir);
        }
    }

    // ---- add dalvelia button ----

    private void replaceImages(File warTmpDir) throws Exception {
        log("replacing images in " + warTmpDir);

        File imgDstDir = new File(warTmpDir, "img").getAbsoluteFile();

        // Each name is copied from resource/img into the war's img dir under the same name,
        // replacing any file of that name in the war.
        String[] imgNames = { "bg.jpg", "kenn.jpg", "logo.png", "viewer.png" };
        for (int i=0; i<imgNames.length; i++) {
            ResourceCopy.copyFile("resource/img/" + imgNames[i], new File(imgDstDir, imgNames[i]));
        }
    }

    private void addDalveliaButton(File warTmpDir) throws Exception {
        // Each step throws if its anchor lines are missing, which stops patchEarFile before
        // anything is rezipped.
        patchStudyListHtml(warTmpDir);
        patchStudyListJs(warTmpDir);
    }

    private void patchStudyListHtml(File warTmpDir) throws Exception {

        File studyListHtml = new File(warTmpDir, OS.toPath("templates/study_list.html"));
        log("adding dalvelia button to " + studyListHtml);

        // The whole template is read into memory; output is collected in outLines and written back
        // over the same file only after all three anchors have been found.
        String[] inLines = FileRead.readLines(studyListHtml);
        ArrayList<String> outLines = new ArrayList<>();

        boolean patchLocationFoundStudy = false;
        boolean patchLocationFoundSeries = false;
        boolean patchLocationFoundInstance = false;

        for (int i=0; i<inLines.length; i++) {
            String s = inLines[i];

            // Anchors match the start of the trimmed line, so indentation does not matter but the
            // attribute text must match exactly.
            if (s.trim().startsWith("<a ng-click=\"study.showAttributes = !study.showAttributes\"")) {
                patchLocationFoundStudy = true;

                // 16.66% is one sixth of the row width, set on the new button and on the anchors
                // that follow it in the same div.
                String widthStr = "style=\"width: 16.66%;\"";

                // 'view study' button
                outLines.add("<a " + widthStr + " ng-click=\"viewDalveliaStudy(study)\" href=\"\" title=\"View Study\">");
                outLines.add("<span><img src=\"img/viewer.png\"/></span>");
                outLines.add("</a>");

                // set the same width on the following buttons of the div
                for (int j=i; j<inLines.length; j++) {

                    String ss = inLines[j];

                    // find end of div
                    if (ss.trim().startsWith("</div>")) {
                        break;
                    }

                    // find 'a' start
                    if (ss.trim().startsWith("<a ")) {
                        int off = ss.indexOf("<a");
                        ss = "<a " + widthStr + " " + ss.substring(off+3);
                    }

                    inLines[j] = ss;
                }

                // Reloaded because the look-ahead has just rewritten inLines[i].
                s = inLines[i];
            }

            // 'view series' button
            if (s.trim().startsWith("<a ng-click=\"series.showAttributes = !series.showAttributes\"")) {
                patchLocationFoundSeries = true;

                outLines.add("<a ng-click=\"viewDalveliaSeries(series)\" href=\"\" title=\"View Series\">");
                outLines.add("<span><img src=\"img/viewer.png\"/></span>");
                outLines.add("</a>");
            }

            // 'view image' button
            if (s.trim().startsWith("<a ng-click=\"toggleAttributs(series.instances[key],'attributs')\"")) {
                patchLocationFoundInstance = true;

                outLines.add("<a ng-click=\"viewDalveliaInstance(instance)\" href=\"\" title=\"View Image\">");
                outLines.add("<span><img src=\"img/viewer.png\"/></span>");
                outLines.add("</a>");
            }

            outLines.add(s);
        }

        // Every anchor must appear at least once; otherwise the method throws before writing, and
        // the template stays unchanged.
        if (!patchLocationFoundStudy) {
            throw new Exception("patch location 'study' not found");
        }
        if (!patchLocationFoundSeries) {
            throw new Exception("patch location 'series' not found");
        }
        if (!patchLocationFoundInstance) {
            throw new Exception("patch location 'instance' not found");
        }

        // write out the patched lines
        FileWrite.writeLines(studyListHtml, outLines, "\n");
    }

    private void patchStudyListJs(File warTmpDir) throws Exception {
        File studyListJs = new File(warTmpDir, OS.toPath("js/controllers/study_list.js"));
        log("adding dalvelia button to " + studyListJs);

        String[] inLines = FileRead.readLines(studyListJs);
        ArrayList<String> outLines = new ArrayList<>();

        boolean patchLocationFound1 = false;
        boolean patchLocationFound2 = false;

        for (int i=0; i<inLines.length; i++) {
            String s = inLines[i];

            // The three view functions are inserted above viewInstance and call the URL builders
            // inserted at the second anchor, so the method requires both anchors.
            if (s.trim().startsWith("$scope.viewInstance = function (inst)")) {
                patchLocationFound1 = true;

                outLines.add("$scope.viewDalveliaStudy = function (study) {");
                outLines.add("$window.open(wadoURLDalveliaStudy(study));");
                outLines.add("}");

                outLines.add("$scope.viewDalveliaSeries = function (series) {");
                outLines.add("$window.open(wadoURLDalveliaSeries(series));");
                outLines.add("}");

                outLines.add("$scope.viewDalveliaInstance = function (inst) {");
                outLines.add("$window.open(wadoURLDalveliaInstance(inst));");
                outLines.add("}");
            }

            if (s.trim().startsWith("function wadoURL()")) {
                patchLocationFound2 = true;

                outLines.add("function wadoURLDalveliaStudy(study) {");
                outLines.add("var studyUID = study.attrs['0020000D'].Value[0];");
                outLines.add("var i, url = \"" + "../../va/cmd/wado?requestType=WADO&contentType=application/viewer&load=cget://" + "\" + $scope.aet + \"@localhost:11112\";");
                outLines.add("url += '&' + \"studyUID=\" + studyUID;");
                outLines.add("return url;");
                outLines.add("}");

                outLines.add("function wadoURLDalveliaSeries(series) {");
                // The series and image builders read further attribute values by key and append
                // them as extra query parameters in the order study, series, object.
                outLines.add("var studyUID = series.attrs['0020000D'].Value[0];");
                outLines.add("var seriesUID = series.attrs['0020000E'].Value[0];");
                outLines.add("var i, url = \"" + "../../va/cmd/wado?requestType=WADO&contentType=application/viewer&load=cget://" + "\" + $scope.aet + \"@localhost:11112\";");
                outLines.add("url += '&' + \"studyUID=\" + studyUID;");
                outLines.add("url += '&' + \"seriesUID=\" + seriesUID;");
                outLines.add("return url;");
                outLines.add("}");

                outLines.add("function wadoURLDalveliaInstance(inst) {");
                outLines.add("var studyUID = inst.attrs['0020000D'].Value[0];");
                outLines.add("var seriesUID = inst.attrs['0020000E'].Value[0];");
                outLines.add("var objectUID = inst.attrs['00080018'].Value[0];");
                outLines.add("var i, url = \"" + "../../va/cmd/wado?requestType=WADO&contentType=application/viewer&load=cget://" + "\" + $scope.aet + \"@localhost:11112\";");
                outLines.add("url += '&' + \"studyUID=\" + studyUID;");
                outLines.add("url += '&' + \"seriesUID=\" + seriesUID;");
                outLines.add("url += '&' + \"objectUID=\" + objectUID;");
                outLines.add("return url;");
                outLines.add("}");
            }

            outLines.add(s);
        }

        // As in the HTML step, a missing anchor throws before the file is written.
        if (!patchLocationFound1) {
            throw new Exception("patch location 1 not found");
        }
        if (!patchLocationFound2) {
            throw new Exception("patch location 2 not found");
        }

        // write out the patched lines
        FileWrite.writeLines(studyListJs, outLines, "\n");
    }

    //---- log ----

    private static void log(Object o) {
        // Every line is prefixed with the class's simple name.
        System.out.println(Dcm4cheePatcher.class.getSimpleName() + ": " + o);
    }
}
