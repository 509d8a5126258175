import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android step of the Maven build (no Gradle, no SDK). Args: local repository, target dir, AARs, test AARs (g:a:v lists).
 * Unzips each AAR's classes into target/classes (test AARs into target/test-classes), rewrites the AAR resources
 * that Debian's aapt v10 cannot read, runs aapt (resource APK + R for the app and every AAR package) and writes
 * the test_config.properties that Robolectric's binary resource mode reads.
 */
public class AndroidPrep {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] args) throws Exception {
    Path repo = Paths.get(args[0]), target = Paths.get(args[1]), work = target.resolve("android");
    deleteTree(work);
    List<Path> libs = new ArrayList<>();
    for (String aar : args[2].split(",")) libs.add(unpack(repo, aar, work, target.resolve("classes")));
    for (String aar : args[3].split(",")) unpack(repo, aar, work, target.resolve("test-classes"));

    Set<String> fw = new HashSet<>();
    Matcher m = Pattern.compile("spec resource 0x01\\w+ android:(\\w+/[\\w.]+)").matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK)));
    while (m.find()) fw.add(m.group(1));
    Map<String, String> macros = new HashMap<>();
    for (Path lib : libs) for (Path f : xmlFiles(lib.resolve("res"), "values"))
      for (Matcher x = MACRO.matcher(Files.readString(f)); x.find(); ) macros.put(x.group(1), x.group(2).trim());
    for (Path lib : libs) fixRes(lib.resolve("res"), macros, fw);

    // -S order: app first (wins), then dependents before dependencies (a bigger R.txt is further up the graph)
    libs.sort(Comparator.comparingLong((Path l) -> lines(l.resolve("R.txt"))).reversed().thenComparing(Path::toString));
    String gen = target.resolve("generated-sources/r").toString(), apk = work.resolve("resources.ap_").toString();
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
        "-I", FRAMEWORK, "-J", gen, "-F", apk, "-S", "src/main/res"));
    Set<String> pkgs = new TreeSet<>();
    for (Path lib : libs) {
      if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
      if (lines(lib.resolve("R.txt")) > 0) pkgs.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
    }
    String appPkg = manifestPackage(Paths.get("src/main/AndroidManifest.xml"));
    pkgs.remove(appPkg);
    cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs));
    Files.createDirectories(Paths.get(gen));
    System.out.print(run(cmd));
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
        + "\nandroid_resource_apk=" + Paths.get(apk).toAbsolutePath() + "\nandroid_custom_package=" + appPkg + "\n");
  }

  static String run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
    return out;
  }

  static Path unpack(Path repo, String coords, Path work, Path classes) throws Exception {
    String[] c = coords.split(":");
    Path aar = repo.resolve(c[0].replace('.', '/')).resolve(c[1]).resolve(c[2]).resolve(c[1] + "-" + c[2] + ".aar");
    if (!Files.exists(aar)) run(List.of("mvn", "-B", "-q", "dependency:get", "-Dtransitive=false", "-Dartifact=" + coords + ":aar"));
    Path dir = work.resolve(c[0] + "." + c[1]);
    unzip(Files.newInputStream(aar), dir, n -> true);
    List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
    if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
    for (Path jar : jars) if (Files.exists(jar))
      unzip(Files.newInputStream(jar), classes, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/") || n.endsWith(".kotlin_module"));
    return dir;
  }

  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> keep) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !keep.test(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
  static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
  static final Pattern ANDROID_STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>");
  static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr( format=\"[^\"]*\")? name=\"android:(\\w+)\"( format=\"[^\"]*\")?\\s*/>");

  /** Rewrites aapt2-only syntax, and attrs newer than the API 29 framework, in a library's resources. */
  static void fixRes(Path res, Map<String, String> macros, Set<String> fw) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.list(res)) {
      for (Path d : s.collect(Collectors.toList())) {
        Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(d.getFileName().toString());
        if (v.find() && Integer.parseInt(v.group(1)) > 29) deleteTree(d);
      }
    }
    for (Path f : xmlFiles(res, "")) {
      String s = Files.readString(f), o = s;
      if (f.getParent().getFileName().toString().startsWith("values")) {
        s = MACRO.matcher(s).replaceAll("");
        s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replaceAll("</id>", "</item>");
        s = s.replaceAll("<dimen name=\"(\\w+)\">(-?[\\d.]+%p?)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // an android attr that the framework lacks becomes a local attr android_x, so that R.styleable fields stay
        s = replace(ANDROID_ATTR_DECL, s, x -> fw.contains("attr/" + x.group(2)) ? "<attr name=\"android:" + x.group(2) + "\"/>"
            : "<attr name=\"android_" + x.group(2) + "\" format=\"reference|string|color|float|dimension|integer|boolean|fraction\"/>");
        s = replace(ANDROID_STYLE_ITEM, s, x -> fw.contains("attr/" + x.group(1)) ? x.group() : "");
      } else {
        s = replace(ANDROID_XML_ATTR, s, x -> fw.contains("attr/" + x.group(1)) ? x.group() : "");
        s = s.replaceAll("\"@id/(\\w+)\"", "\"@+id/$1\"");
      }
      s = replace(MACRO_REF, s, x -> resolveMacro(x.group(1), macros, 0));
      if (!s.equals(o)) Files.writeString(f, s);
    }
  }

  static String resolveMacro(String name, Map<String, String> macros, int depth) {
    String v = macros.get(name);
    if (v == null || depth > 20) throw new IllegalStateException("unresolved @macro/" + name);
    Matcher m = MACRO_REF.matcher(v);
    return m.matches() ? resolveMacro(m.group(1), macros, depth + 1) : v;
  }

  static String replace(Pattern p, String s, java.util.function.Function<MatchResult, String> f) {
    return p.matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    m.find();
    return m.group(1);
  }

  static long lines(Path f) {
    try (Stream<String> s = Files.lines(f)) { return s.filter(l -> !l.isBlank()).count(); } catch (IOException e) { return 0; }
  }

  static List<Path> xmlFiles(Path dir, String folder) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith(folder)).sorted().collect(Collectors.toList());
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
