// Build step for the Android parts Maven can't do alone (run by pom.xml with `java PrepareAndroid.java`):
// unpacks the AARs' classes onto the class paths, patches their resources for Debian's aapt v1, links the
// resources with aapt (R.java, R.txt, resources.ap_), writes an R class for each library package, and tells
// Robolectric where the manifest and the linked resources are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Static base and target are set at the start of main and read by unpackAll and patch paths, so
 * main must run before any other method.
 */
public class PrepareAndroid {
    static Path base, target;

    /**
     * args[0] is the project folder, resolved to an absolute path; args[1] is passed to aapt as
     * the -I include.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkRes = Paths.get(args[1]);
        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libRTxt = new LinkedHashMap<>();
        // Test AARs get null collectors, so only their jars are unpacked and their res and R.txt
        // are ignored.
        unpackAll(target.resolve("test-aars"), target.resolve("test-classes"), null, null);
        // Main AARs also fill libRes (patched res folders for -S) and libRTxt (R.txt per library
        // package) for the aapt call and writeLibraryRs.
        unpackAll(target.resolve("aars"), target.resolve("classes"), libRes, libRTxt);

        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("r");
        // Clearing gen first drops R classes of libraries that are no longer present.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path assets = base.resolve("src/main/assets");
        // aapt's -A needs an existing folder, so an empty target/assets is used when the project
        // has none.
        if (!Files.isDirectory(assets)) { assets = target.resolve("assets"); Files.createDirectories(assets); }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Each library res folder is added after the app's own with its own -S, in the sorted AAR
        // order from unpackAll.
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-A", assets.toString(), "-J", gen.toString(),
                "--output-text-symbols", symbols.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages straight to the build output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any library R class or test config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R.txt is the symbol file that --output-text-symbols wrote into the symbols folder.
        writeLibraryRs(symbols.resolve("R.txt"), libRTxt, gen);

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The custom package matches the one writeLibraryRs skips, since aapt already wrote that
        // package's R.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=imox.condo.app\n");
    }

    /** Unzips each AAR; its classes.jar and libs/*.jar go into classesDir, its res into target/aar-res. */
    static void unpackAll(Path aars, Path classesDir, List<Path> libRes, Map<String, Path> libRTxt) throws IOException {
        // A missing folder means there is nothing to unpack, for example when there are no test
        // AARs.
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classesDir);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(files::add); }
        // Sorting makes the -S order and the libRTxt insertion order the same on every run.
        Collections.sort(files);
        for (Path aar : files) {
            // The file name without ".aar" names the aar/ and aar-res/ folders and starts the
            // libRTxt key.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = target.resolve("aar/" + name);
            // The old unpacked copy is removed first, so files dropped from a newer AAR do not
            // linger.
            deleteTree(out);
            unzip(aar, out, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs")))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(out.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
            // Each jar's META-INF entries are skipped; other entries are merged into classesDir,
            // and a later jar overwrites an entry of the same name.
            for (Path jar : jars) unzip(jar, classesDir, e -> !e.startsWith("META-INF/"));
            // Test AARs stop here, having only contributed classes.
            if (libRes == null) continue;
            Path res = out.resolve("res");
            // A res folder with no entries is not patched and gets no -S flag.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                Path patched = target.resolve("aar-res/" + name);
                deleteTree(patched);
                patchRes(res, patched);
                libRes.add(patched);
            }
            Path rtxt = out.resolve("R.txt"), manifest = out.resolve("AndroidManifest.xml");
            // Only AARs with a non-empty R.txt, a manifest and a package attribute are registered;
            // the key "name:package" keeps two AARs of one package apart until writeLibraryRs
            // merges them.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) libRTxt.put(name + ":" + m.group(1), rtxt);
            }
        }
    }

    /** Copies an AAR's res folder, mending what aapt v1 rejects. */
    static void patchRes(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                // Relativizing and resolving by string keeps each file at the same relative path
                // under the new root.
                Path dest = to.resolve(from.relativize(f).toString());
                // Files.walk visits a folder before its contents, so the folder exists before its
                // files are written.
                if (Files.isDirectory(f)) { Files.createDirectories(dest); continue; }
                // Non-XML files such as images are copied byte for byte.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                String s = Files.readString(f);
                // In values folders, <id name="x"/> becomes an item of type id, and format is
                // dropped from android: attr declarations in either attribute order; for example
                // <attr name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                } else {
                    // Elsewhere every quoted "@id/x" reference becomes "@+id/x", so aapt defines
                    // the id even when no values file declares it.
                    s = s.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(dest, s);
            }
        }
    }

    /** Writes package.R for each library, with the library's R.txt names and the app's linked values. */
    static void writeLibraryRs(Path appRTxt, Map<String, Path> libRTxt, Path gen) throws IOException {
        // R.txt lines look like "int id title 0x7f0a0001"; split at most 4 ways so a styleable's
        // "{ 0x.., 0x.. }" stays whole in t[3]. Keys are "type name", values are the Java type and
        // the linked value.
        Map<String, String[]> app = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            String[] t = line.split(" ", 4);
            if (t.length == 4) app.put(t[1] + " " + t[2], new String[]{t[0], t[3]});
        }
        // Tree maps and sets sort packages, types and names, so the generated files are stable
        // between runs.
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            // The package is everything after the first colon of the "name:package" key.
            String pkg = e.getKey().substring(e.getKey().indexOf(':') + 1);
            if (pkg.equals("imox.condo.app")) continue;
            Map<String, Set<String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(e.getValue())) {
                String[] t = line.split(" ", 4);
                // Only names the app's R.txt also has are kept, so the lookup below always finds a
                // value.
                if (t.length == 4 && app.containsKey(t[1] + " " + t[2]))
                    types.computeIfAbsent(t[1], k -> new TreeSet<>()).add(t[2]);
            }
        }
        for (Map.Entry<String, Map<String, Set<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> type : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    String[] v = app.get(type.getKey() + " " + name);
                    // A styleable line "int[] styleable Foo { 0x7f040001, 0x7f040002 }" becomes
                    // "public static int[] Foo = new int[] { 0x7f040001, 0x7f040002 };".
                    String value = v[0].equals("int[]") ? "new int[] " + v[1] : v[1];
                    sb.append("    public static ").append(v[0]).append(' ').append(name).append(" = ").append(value).append(";\n");
                }
                sb.append("  }\n");
            }
            // The package's dots become folders under gen, next to the app's R written by aapt's
            // -m.
            Path file = gen.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n").toString());
        }
    }

    /**
     * Gets each zip entry's name; unzip treats a null filter as keeping every entry.
     */
    interface Filter { boolean keep(String entry); }

    static void unzip(Path zip, Path to, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (filter != null && !filter.keep(e.getName())) continue;
                // Normalizing and then checking the prefix skips entries whose names lead outside
                // the target, such as "../x".
                Path dest = to.resolve(e.getName()).normalize();
                if (!dest.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                // Parents are created because a zip need not list folder entries before their
                // files.
                Files.createDirectories(dest.getParent());
                // The stream copy reads only the current entry's bytes, and an existing file is
                // replaced.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted; a failed delete is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
