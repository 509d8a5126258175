/*
 * Prepares Android resources for a plain JVM test build. main unpacks each AAR into its own folder
 * under target/android and spreads its jars over target/classes or target/test-classes. It then
 * collects the framework's resource names and every values macro, rewrites each unpacked resource
 * XML through fixRes, and runs aapt package once over the app and library res folders. The static
 * fw set and macros map must be filled before any fixRes call, since fixRes and macro read them.
 * Every external command goes through run, which stops the build on a nonzero exit.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** Args: local repository, target, AARs, test AARs. Unzips the AARs onto the class paths, rewrites what Debian's aapt v10
 *  can't read in their resources, runs aapt (resource APK and R) and writes Robolectric's test_config. */
public class AndroidPrep {
  /**
   * FW is passed to aapt with -I and also dumped to learn which android resources exist; MANIFEST
   * is relative to the working directory, so the tool must run from the project root.
   */
  static final String FW = "/usr/share/android-framework-res/framework-res.apk", MANIFEST = "src/main/AndroidManifest.xml";
  /**
   * The second group of ATTR_DECL is the attribute name, with an optional format attribute before
   * or after it; XML_ATTR and STYLE_ITEM capture the android attribute used in a layout tag or a
   * style item.
   */
  static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>"), MACRO_REF = Pattern.compile("@macro/([\\w.]+)"),
      XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""), STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>"),
      ATTR_DECL = Pattern.compile("<attr( format=\"[^\"]*\")? name=\"android:(\\w+)\"( format=\"[^\"]*\")?\\s*/>");
  /**
   * Holds framework entries as type/name, such as attr/textColor, matched by fixRes with an
   * "attr/" prefix.
   */
  static Set<String> fw = new HashSet<>();
  /**
   * Maps each macro name to its trimmed body across all unpacked values folders; a duplicate name
   * keeps the one met last in sorted path order.
   */
  static Map<String, String> macros = new HashMap<>();

  public static void main(String[] args) throws Exception {
    Path repo = Paths.get(args[0]), target = Paths.get(args[1]), work = target.resolve("android"), apk = work.resolve("resources.ap_");
    // The reverse-sorted walk yields children before their folder, so each folder is already empty
    // when it is deleted.
    if (Files.exists(work)) try (Stream<Path> s = Files.walk(work)) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
    List<Path> libs = new ArrayList<>();
    // args[2] and args[3] are comma-separated group:artifact:version coordinates; only main AARs
    // go into libs, so test AARs add classes but never an -S folder.
    for (String aar : args[2].split(",")) libs.add(unpack(repo, aar, work, target.resolve("classes")));
    for (String aar : args[3].split(",")) unpack(repo, aar, work, target.resolve("test-classes"));

    for (Matcher m = Pattern.compile("spec resource 0x01\\w+ android:(\\w+/[\\w.]+)").matcher(run("aapt", "dump", "resources", FW)); m.find(); ) fw.add(m.group(1));
    // Macros are gathered from all libraries before any rewrite, so a reference in one library can
    // resolve to a macro declared in another even after fixRes strips the declarations.
    for (Path f : xmlFiles(work)) if (f.getParent().getFileName().toString().startsWith("values"))
      for (Matcher m = MACRO.matcher(Files.readString(f)); m.find(); ) macros.put(m.group(1), m.group(2).trim());
    for (Path f : xmlFiles(work)) fixRes(f);

    // -S: app first, then dependents before dependencies (bigger R.txt)
    libs.sort(Comparator.comparingLong((Path l) -> -l.resolve("R.txt").toFile().length()).thenComparing(Path::toString));
    // -m with -J writes R.java under generated-sources/r, -F writes the resource APK, and
    // --auto-add-overlay lets later -S folders add resources the earlier ones lack.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FW,
        "-J", target.resolve("generated-sources/r").toString(), "-F", apk.toString(), "-S", "src/main/res"));
    Set<String> pkgs = new TreeSet<>();
    for (Path lib : libs) {
      if (Files.isDirectory(lib.resolve("res"))) Collections.addAll(cmd, "-S", lib.resolve("res").toString());
      // File.length gives 0 for a missing R.txt too, so only libraries with resources get their
      // own R class through --extra-packages.
      if (lib.resolve("R.txt").toFile().length() > 0) pkgs.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
    }
    String app = manifestPackage(Paths.get(MANIFEST));
    // The app package already gets R from -M; the TreeSet keeps the rest sorted and free of
    // duplicates, joined as a:b:c.
    pkgs.remove(app);
    Collections.addAll(cmd, "--extra-packages", String.join(":", pkgs));
    Files.createDirectories(target.resolve("generated-sources/r"));
    run(cmd.toArray(new String[0]));
    // Robolectric reads this file from the test class path to find the manifest, the APK just
    // built and the package whose R to use.
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Paths.get(MANIFEST).toAbsolutePath() + "\nandroid_resource_apk="
        + apk.toAbsolutePath() + "\nandroid_custom_package=" + app + "\n");
  }

  /**
   * Error output is merged into standard output and read to its end before waitFor, so a tool
   * writing much output can't stall on a full pipe.
   */
  static String run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
    return out;
  }

  /**
   * Coordinates g.h:a:1 resolve to g/h/a/1/a-1.aar under repo and unpack into work/g.h.a, which is
   * returned.
   */
  static Path unpack(Path repo, String coords, Path work, Path classes) throws Exception {
    String[] c = coords.split(":");
    Path aar = repo.resolve(c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2] + ".aar"), dir = work.resolve(c[0] + "." + c[1]);
    // Only the missing AAR is fetched, without its dependencies; it is then read from repo, so
    // repo must be the local repository mvn writes to.
    if (!Files.exists(aar)) run("mvn", "-B", "-q", "dependency:get", "-Dtransitive=false", "-Dartifact=" + coords + ":aar");
    unzip(Files.newInputStream(aar), dir, n -> true);
    List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
    if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
    // A missing classes.jar is skipped; META-INF is dropped except service registrations and
    // Kotlin module files, and a service file of the same name from a later jar replaces the
    // earlier one.
    for (Path jar : jars) if (Files.exists(jar))
      unzip(Files.newInputStream(jar), classes, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/") || n.endsWith(".kotlin_module"));
    return dir;
  }

  static void unzip(InputStream in, Path dest, Predicate<String> keep) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !keep.test(e.getName())) continue;
        Path out = dest.resolve(e.getName());
        Files.createDirectories(out.getParent());
        // Copies only the current entry's bytes; an entry whose path already exists is
        // overwritten.
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Rewrites aapt2-only syntax and attrs newer than the framework's; drops -v30+ resources. */
  static void fixRes(Path f) throws IOException {
    String folder = f.getParent().getFileName().toString(), s = Files.readString(f), o = s;
    // Matches an API-level qualifier such as values-v31 or layout-v30-land; v29 and below are
    // kept.
    Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(folder);
    if (v.find() && Integer.parseInt(v.group(1)) > 29) { Files.delete(f); return; }
    if (folder.startsWith("values")) {
      // Macro declarations are deleted, id tags become item type="id", and a percentage dimen such
      // as 50% or 10%p becomes a fraction item; a known android attr declaration later loses its
      // format, an unknown one is renamed android_ with a broad format.
      s = MACRO.matcher(s).replaceAll("").replaceAll("<id(\\s)", "<item type=\"id\"$1").replaceAll("</id>", "</item>")
          .replaceAll("<dimen name=\"(\\w+)\">(-?[\\d.]+%p?)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // an android attr that the framework lacks becomes android_x, so R.styleable fields stay
      s = replace(ATTR_DECL, s, m -> fw.contains("attr/" + m.group(2)) ? "<attr name=\"android:" + m.group(2) + "\"/>"
          : "<attr name=\"android_" + m.group(2) + "\" format=\"reference|string|color|float|dimension|integer|boolean|fraction\"/>");
      // A style item naming an android attribute the framework lacks is removed whole; known ones
      // stay unchanged.
      s = replace(STYLE_ITEM, s, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
    } else {
      // Unknown android attributes are stripped from tags, and @id references become @+id so aapt
      // creates the id even where no file declares it.
      s = replace(XML_ATTR, s, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "").replaceAll("\"@id/(\\w+)\"", "\"@+id/$1\"");
    }
    // Runs for values and other files alike, inlining each macro's body in place of its reference.
    s = replace(MACRO_REF, s, m -> macro(m.group(1)));
    if (!s.equals(o)) Files.writeString(f, s);
  }

  static String macro(String name) {
    // Follows a macro whose whole body is another reference: a gives @macro/b, which gives 12dp,
    // so a resolves to 12dp.
    Matcher m = MACRO_REF.matcher(macros.get(name));
    return m.matches() ? macro(m.group(1)) : macros.get(name);
  }

  static String replace(Pattern p, String s, Function<MatchResult, String> f) {
    // quoteReplacement keeps $ and backslashes in the produced text literal, so a body like $1 is
    // not read as a group reference.
    return p.matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
  }

  static String manifestPackage(Path manifest) throws IOException {
    // Takes the first package attribute in the file, or null if there is none.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      // Keeps only files exactly one folder below a folder named res, such as
      // lib/res/values/values.xml; sorting fixes the order in which macros are collected and files
      // rewritten.
      return s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getParent().getFileName().toString().equals("res")).sorted().collect(Collectors.toList());
    }
  }
}
