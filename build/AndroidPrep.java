// Build step run by exec-maven-plugin (see pom.xml): Maven puts no AAR on a class path and
// has no aapt step, so this takes each AAR copied to target/aars apart, puts its classes in
// target/classes, and compiles the app's res with the libraries' res into R classes
// (target/generated-sources/r) and the resource APK that Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Keeps no state between runs and writes only under target; aapt runs only after every AAR is
 * unpacked, since its -S and --extra-packages lists are gathered in that first pass.
 */
public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory, and the manifest, res and assets paths are all
        // resolved from it.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path libRes = target.resolve("aar-res");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by file name keeps the order of the library -S directories and extra packages
        // the same on every build.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            // Each AAR gets its own folder, named after the file without .aar, so equal resource
            // paths in two libraries do not overwrite each other.
            Path res = libRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // Classes of all AARs share one tree, so a class path written by an
                        // earlier AAR is overwritten by a later one.
                        unjarClasses(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // The entry name keeps its res/ prefix, so files land in
                        // aar-res/<name>/res, the directory later handed to aapt.
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = readAll(zip.getInputStream(e));
                        // Only XML under a values folder is rewritten; every other res file is
                        // copied byte for byte.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(readAll(zip.getInputStream(e)), "UTF-8"));
                        // Takes the first package attribute in the manifest and skips a package
                        // already listed.
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    }
                }
            }
            // An AAR without res entries adds no -S directory.
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // The app's res is the first -S directory, and aapt lets the leftmost match win, so app
        // resources override library ones of the same name; --auto-add-overlay lets libraries add
        // resources the app lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The colon-joined library packages make aapt also write an R class in each of those
        // packages.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's output in the Maven console, and waitFor blocks until it exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unjarClasses(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().endsWith(".class") || e.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // readAll on the ZipInputStream stops at the end of the current entry, not at the
                // end of the jar.
                Files.write(out, readAll(jar));
            }
        }
    }

    // Debian's aapt reads neither <id name="x"/> nor a format on a redeclared android: attribute.
    static String fixValues(String xml) {
        // <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Example: <attr format="color" name="android:textColor"/> becomes <attr
        // name="android:textColor"/>; attrs outside the android namespace keep their format.
        xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        // The same removal when the format is written after the name.
        return xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Copies 64 KiB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
