/*
 * Turns AAR dependencies and app resources into ordinary build outputs. main sets the static base
 * and target paths first, and every other method reads them, so main must run before the others.
 * It unpacks the main and test AAR sets, links the app's resources together with each unpacked
 * library's res folder in one aapt run, and loads the resulting R.txt into a map keyed by resource
 * type and name. checkAppR checks the app's R source against that map, and only if it passes does
 * writeLibraryRs generate and compile library R classes from the same map.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Build step for the Maven-only Android build: unpacks the AARs that maven-dependency-plugin copied,
 * merges their classes into the class output, links the app's and the AARs' resources with aapt,
 * checks the committed R.java against aapt's table and compiles one R class per AAR package.
 * Args: basedir, build directory, framework-res.apk.
 */
public class PackAars {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        List<Path> libs = new ArrayList<>();
        libs.addAll(unpack("main", target.resolve("classes")));
        libs.addAll(unpack("test", target.resolve("test-classes")));
        Path out = target.resolve("aapt");
        Files.createDirectories(out);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", base + "/src/main/AndroidManifest.xml", "-I", args[2], "-F", target + "/tarv.apk",
            "-J", out.toString(), "--output-text-symbols", out.toString(),
            "-A", base + "/src/main/assets", "-S", base + "/src/main/res"));
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> table = new HashMap<>();
        // Each R.txt line has four space-separated fields. For example, "int string title
        // 0x7f0b0003" gives the key "string title" and the value "0x7f0b0003". The limit of 4
        // keeps a styleable array's spaced brace list whole as the value.
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            table.put(p[1] + " " + p[2], p[3]);
        }
        checkAppR(table);
        writeLibraryRs(libs, table);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target + "/tarv.apk\nandroid_merged_manifest=" + base
            + "/src/main/AndroidManifest.xml\nandroid_merged_assets=" + base + "/src/main/assets\n"
            + "android_custom_package=org.bradelio.tarv\n");
    }

    /** Extracts each AAR once (a folder per AAR is the stamp) and merges its jars into classes. */
    static List<Path> unpack(String set, Path classes) throws IOException {
        List<Path> done = new ArrayList<>();
        File[] aars = target.resolve("aar/" + set).toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return done;
        // Sorting fixes the merge order. Because unzip never overwrites, the alphabetically first
        // AAR's copy wins when two jars hold the same entry.
        Arrays.sort(aars);
        for (File aar : aars) {
            Path dir = target.resolve("aar-x/" + aar.getName().replace(".aar", ""));
            // The folder is listed even when an earlier run extracted it, so its res and R.txt
            // still reach the link.
            done.add(dir);
            if (Files.isDirectory(dir)) continue;
            // Extraction goes into a .tmp sibling that is moved into place only at the end, so a
            // run that stops early leaves no folder that passes the stamp check.
            Path tmp = Paths.get(dir + ".tmp");
            unzip(new FileInputStream(aar), tmp, n -> true);
            Path classesJar = tmp.resolve("classes.jar");
            if (Files.exists(classesJar)) unzip(Files.newInputStream(classesJar), classes, PackAars::keepClassEntry);
            Path libsDir = tmp.resolve("libs");
            if (Files.isDirectory(libsDir)) for (File f : libsDir.toFile().listFiles()) unzip(new FileInputStream(f), classes, PackAars::keepClassEntry);
            Path res = tmp.resolve("res");
            if (Files.isDirectory(res)) try (var files = Files.walk(res)) {
                // Only files whose parent folder name starts with values, such as values-v21, are
                // rewritten. Bare <id name="x"/> elements become <item type="id" name="x"/>, and
                // the bare android:lStar attr declaration is removed.
                for (Path f : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString().startsWith("values"))::iterator) {
                    String xml = Files.readString(f);
                    Files.writeString(f, xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replace("<attr name=\"android:lStar\"/>", ""));
                }
            }
            Files.move(tmp, dir);
        }
        return done;
    }

    static boolean keepClassEntry(String n) {
        return !n.equals("META-INF/MANIFEST.MF") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)");
    }

    /** First file wins, so an earlier AAR's class is never replaced. */
    static void unzip(InputStream in, Path to, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path dst = to.resolve(e.getName()).normalize();
                if (e.isDirectory() || !keep.test(e.getName()) || !dst.startsWith(to) || Files.exists(dst)) continue;
                Files.createDirectories(dst.getParent());
                Files.copy(zin, dst);
            }
        }
    }

    /** The committed R.java must name the ids aapt assigned (res/values/public.xml pins them). */
    static void checkAppR(Map<String, String> table) throws IOException {
        String java = Files.readString(base.resolve("src/main/java/org/bradelio/tarv/R.java"));
        // Each match is one nested class. The lazy DOTALL body ends at the first line that is a
        // four-space-indented closing brace, so the R source must keep that indent.
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(java);
        while (cls.find()) {
            // Only int fields with a hex value match, so int[] styleable fields are not checked.
            Matcher f = Pattern.compile("int (\\w+) = (0x\\w+);").matcher(cls.group(2));
            while (f.find()) {
                String got = table.get(cls.group(1) + " " + f.group(1));
                if (!f.group(2).equals(got))
                    throw new IllegalStateException("R." + cls.group(1) + "." + f.group(1) + " is " + f.group(2) + ", aapt gave " + got);
            }
        }
    }

    /** One R class per AAR package, ids from the linked table; names aapt dropped get unique ids. */
    static void writeLibraryRs(List<Path> libs, Map<String, String> table) throws IOException {
        Path src = target.resolve("generated-sources/r");
        List<File> files = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // Ids for names missing from the linked table count up from here across all libraries. The
        // first two become 0x7f7f0000 and 0x7f7f0001.
        int spare = 0x7f7f0000;
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            // A manifest without a package attribute is skipped, and so is a package an earlier
            // library already produced. Two AARs sharing a package therefore yield one R.
            if (!m.find() || !packages.add(m.group(1))) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                String value = table.get(p[1] + " " + p[2]);
                // An int[] line missing from the table keeps the library's own brace list, while
                // an int takes the next spare id.
                if (value == null) value = p[0].equals("int[]") ? p[3] : String.format("0x%08x", spare++);
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder r = new StringBuilder("package " + m.group(1) + ";\npublic final class R {\n");
            types.forEach((t, body) -> r.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Path file = src.resolve(m.group(1).replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
            files.add(file.toFile());
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        try (var fm = javac.getStandardFileManager(null, null, null)) {
            List<String> opts = List.of("-nowarn", "-d", target.resolve("classes").toString());
            if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(files)).call())
                throw new IllegalStateException("R classes failed to compile");
        }
    }
}
