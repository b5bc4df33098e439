/*
 * Prepares Android resources for host-side tests without a build plugin: it unpacks the classes
 * and resources of each .aar on the classpaths, merges library manifests into the app's, and runs
 * aapt v1 to build a resource package and R.java classes. A stamp key made from both classpath
 * strings and this source's hash decides freshness. When the key matches, unpacking and the
 * framework attribute scan are skipped, but manifest merging and aapt packaging still run. It then
 * writes a test_config.properties under test-classes pointing at the outputs, and makes the
 * keystore that RelayStub loads, once.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/** Usage: java tools/Prepare.java TARGET_DIR MAIN_CLASSPATH TEST_CLASSPATH (run from the project folder). */
public class Prepare {
    static final String APP = "app.calroren", NS = "http://schemas.android.com/apk/res/android";
    static final String FW = "/usr/share/android-framework-res/framework-res.apk";
    static Set<String> known;

    public static void main(String[] a) throws Exception {
        Path t = Path.of(a[0]).toAbsolutePath(), out = t.resolve("android"), rDir = t.resolve("generated-sources/r");
        List<Path> main = aars(a[1]), all = aars(a[2]);
        Path stamp = t.resolve("aar-res/.stamp");
        // Both classpaths plus the hash code of this tool's source form the key, so a dependency
        // change or an edit to this file forces a full re-unpack; the source is read relative to
        // the working directory, hence the run-from-project-folder usage.
        String key = a[1] + "\n" + a[2] + "\n" + Files.readString(Path.of("tools/Prepare.java")).hashCode();
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(key);
        if (fresh) {
            // Old unpacked output is removed first, so files from dropped libraries don't linger.
            for (String d : List.of("aar-main", "aar-test", "aar-res")) delete(t.resolve(d));
            // known is filled only on a fresh run; fix() reads it, and fix() runs only from
            // unpack, which likewise runs only when fresh.
            known = new HashSet<>();
            // Collects the names of framework android: attributes that aapt reports with this flag
            // value; fix() keeps only attribute declarations named in this set.
            Matcher m = Pattern.compile("spec resource \\S+ android:attr/(\\w+): flags=0x40000000")
                    .matcher(new String(run(true, "aapt", "dump", "resources", FW)));
            while (m.find()) known.add(m.group(1));
        }

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"));
        // Library components are merged into this application element, and library permissions are
        // inserted before it.
        Element app = (Element) doc.getElementsByTagName("application").item(0);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", out.resolve("AndroidManifest.xml").toString(), "-I", FW, "-S", "src/main/res"));
        // A TreeSet keeps --extra-packages sorted and free of duplicates, so the command is the
        // same from run to run.
        Set<String> pkgs = new TreeSet<>();
        int i = 0;
        for (Path aar : all) {
            // Each aar gets a res folder numbered by its position among all aars of the test
            // classpath; since that classpath is part of the stamp key, the numbering stays valid
            // on later non-fresh runs.
            Path res = t.resolve("aar-res/" + i++);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                // Classes of aars that are also on the main classpath go to aar-main, the rest to
                // aar-test.
                if (fresh) unpack(z, t.resolve(main.contains(aar) ? "aar-main" : "aar-test"), res);
                Document m = f.newDocumentBuilder().parse(z.getInputStream(z.getEntry("AndroidManifest.xml")));
                ZipEntry r = z.getEntry("R.txt");
                // Only libraries with a non-empty R.txt get an R class under their own package;
                // the others are left out of --extra-packages.
                if (r != null && r.getSize() > 0) pkgs.add(m.getDocumentElement().getAttribute("package"));
                merge(doc, app, m);
            }
            // Only aars that had res/ entries get a folder, so aapt is never handed a missing -S
            // directory.
            if (Files.isDirectory(res)) Collections.addAll(cmd, "-S", res.toString());
        }
        // The stamp is written only after every aar was handled without an exception, so a failed
        // run is redone in full next time.
        if (fresh) Files.writeString(stamp, key);

        Files.createDirectories(out);
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        // ${applicationId} placeholders in app and library manifests become the app id, since
        // nothing else substitutes them here.
        Files.writeString(out.resolve("AndroidManifest.xml"), w.toString().replace("${applicationId}", APP));

        // R.java output is cleared on every run, so classes for packages no longer present don't
        // remain.
        delete(rDir);
        Files.createDirectories(rDir);
        if (Files.isDirectory(Path.of("src/main/assets"))) Collections.addAll(cmd, "-A", "src/main/assets");
        Collections.addAll(cmd, "-F", out.resolve("resources.ap_").toString(), "-J", rDir.toString(),
                "--extra-packages", String.join(":", pkgs));
        run(false, cmd.toArray(String[]::new));
        try (Stream<Path> s = Files.walk(rDir)) {
            for (Path p : s.filter(p -> p.endsWith("R.java")).toList()) {
                String src = Files.readString(p);
                // Adds a ColorStateListItem_android_lStar field with the same value right after
                // ColorStateListItem_lStar; $0 is the matched declaration and $1 its leading
                // whitespace, so both names exist afterward.
                Files.writeString(p, src.replaceFirst("(\\s+)public static final int ColorStateListItem_lStar = (\\d+);",
                        "$0$1public static final int ColorStateListItem_android_lStar = $2;"));
            }
        }

        Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + out.resolve("AndroidManifest.xml")
                + "\nandroid_resource_apk=" + out.resolve("resources.ap_")
                + "\nandroid_merged_assets=" + Path.of("src/main/assets").toAbsolutePath()
                + "\nandroid_custom_package=" + APP + "\n");

        Path ks = t.resolve("stub-keystore.p12");
        if (!Files.exists(ks))
            run(false, Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12", "-storepass", "changeit",
                    "-keypass", "changeit", "-dname", "CN=push-server.example",
                    "-ext", "SAN=dns:push-server.example,dns:site.example,dns:localhost,ip:127.0.0.1", "-keystore", ks.toString());
    }

    static List<Path> aars(String cp) {
        return Arrays.stream(cp.split(File.pathSeparator)).filter(s -> s.endsWith(".aar")).map(Path::of).toList();
    }

    static void unpack(ZipFile z, Path classes, Path res) throws IOException {
        for (ZipEntry e : Collections.list(z.entries())) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; )
                        if (!c.isDirectory()) copy(in, classes.resolve(c.getName()));
                }
            } else if (n.startsWith("res/")) {
                // The res/ prefix is cut off, so files land directly under the numbered res
                // folder.
                Path p = res.resolve(n.substring(4));
                // Only values XML passes through fix(); all other resources are copied byte for
                // byte.
                if (n.startsWith("res/values") && n.endsWith(".xml")) {
                    Files.createDirectories(p.getParent());
                    Files.writeString(p, fix(new String(z.getInputStream(e).readAllBytes(), "UTF-8")));
                } else copy(z.getInputStream(e), p);
            }
        }
    }

    /** aapt v1: no aapt2 {@code <id name>} form, no android: attributes newer than the framework-res it links against. */
    static String fix(String s) {
        // The aapt2 short id form is rewritten into the item form with type id, keeping the name.
        s = s.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Each android: attribute declaration, together with its leading whitespace, is removed
        // unless its name is in known; quoteReplacement returns a kept match unchanged.
        return Pattern.compile("\\s*<attr name=\"android:(\\w+)\"\\s*/>").matcher(s)
                .replaceAll(m -> known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
    }

    static void merge(Document doc, Element app, Document lib) {
        Element root = lib.getDocumentElement();
        // Only top-level uses-permission and permission elements are taken from a library
        // manifest, and they are inserted before the app's application element.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (e.getTagName().equals("uses-permission") || e.getTagName().equals("permission")))
                add(doc, doc.getDocumentElement(), e, app);
        NodeList apps = root.getElementsByTagName("application");
        // A library manifest without an application element adds no components.
        if (apps.getLength() > 0)
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element e) add(doc, app, e, null);
    }

    /** Adds e to parent unless an element of that tag and android:name is there; then its children are merged into it. */
    static void add(Document doc, Element parent, Element e, Node before) {
        // A missing android:name reads as an empty string, so two elements of the same tag without
        // a name count as the same element and are merged.
        String name = e.getAttributeNS(NS, "name");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element x && x.getTagName().equals(e.getTagName()) && x.getAttributeNS(NS, "name").equals(name)) {
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element ce) add(doc, x, ce, null);
                return;
            }
        // importNode copies e with its whole subtree into doc; a null before appends it at the
        // end.
        parent.insertBefore(doc.importNode(e, true), before);
    }

    static void copy(InputStream in, Path p) throws IOException {
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their folders, so each folder is already empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }

    /**
     * With capture, output (stderr merged in) is read fully before waitFor, so a large output
     * cannot fill the pipe and stall the process; without capture, output goes to this console,
     * and a failure message then carries no output.
     */
    static byte[] run(boolean capture, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (!capture) pb.inheritIO();
        Process p = pb.start();
        byte[] o = capture ? p.getInputStream().readAllBytes() : new byte[0];
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd) + "\n" + new String(o));
        return o;
    }
}
