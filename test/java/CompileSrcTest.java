/*
 * Builds a small project with one Java 17 source and one resource, runs the CompileSrc tool in it
 * as a separate JVM, then checks the jar's manifest and entries. It then runs both the jar and the
 * generated shell script, and each must print the same line. The run helper starts every child JVM
 * from the test's own JDK and fails the test on a timeout or a nonzero exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;

/** CompileSrc, run from a project's root as its users do, builds src/ into a jar and run scripts that start it. */
public class CompileSrcTest {

   @Test
   public void buildsAJarAndScriptsThatRun() throws Exception {
      final File root = new File(TestSupport.HOME.getParentFile(), "compile-src");
      // Cleared first, so the single Hello-build- folder counted below can only come from this
      // run.
      TestSupport.delete(root);
      final File java = new File(root, "src/main/java/Hello.java");
      java.getParentFile().mkdirs();
      // Level 17 syntax and an internal package that needs its export
      Files.writeString(java.toPath(),
            "public class Hello {\n"
          + "  public static void main(String[] a) throws Exception {\n"
          + "    var in = Hello.class.getResourceAsStream(\"/greeting.txt\");\n"
          + "    String s = \"\"\"\n      bits \"\"\";\n"
          + "    System.out.println(new String(in.readAllBytes()).trim() + \" \" + s.trim() + new sun.security.util.BitArray(3).length());\n"
          + "  }\n}\n");
      final File resource = new File(root, "src/main/resources/greeting.txt");
      resource.getParentFile().mkdirs();
      Files.writeString(resource.toPath(), "hello");

      // The child runs headless, in the project root, with only the code source that CompileSrc
      // was loaded from on its classpath.
      run(root, "-Djava.awt.headless=true", "-cp", new File(CompileSrc.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "CompileSrc");

      final File[] builds = root.listFiles(f -> f.getName().startsWith("Hello-build-"));
      assertEquals(1, builds.length);
      final File jar = new File(builds[0], "Hello.jar");
      try (JarFile jf = new JarFile(jar)) {
         final Attributes main = jf.getManifest().getMainAttributes();
         assertEquals("Hello", main.getValue(Attributes.Name.MAIN_CLASS));
         // Hello uses sun.security.util.BitArray, so the manifest must declare that export for
         // java -jar to run it.
         assertTrue(main.getValue("Add-Exports").contains("java.base/sun.security.util"));
         assertNotNull("resources at the jar's root", jf.getEntry("greeting.txt"));
      }
      // Expected line: the resource text hello, a space, the text block trimmed to bits, then
      // BitArray(3).length(), which is 3, giving hello bits3.
      assertEquals("hello bits3", run(builds[0], "-jar", "Hello.jar").trim());
      final String script = Files.readString(new File(builds[0], "run-Hello.sh").toPath()).trim();
      // The script's trimmed text runs through sh -c with the build folder as its working folder,
      // and it must print the same line.
      final Process p = new ProcessBuilder("sh", "-c", script).directory(builds[0]).redirectErrorStream(true).start();
      assertEquals("hello bits3", new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
   }

   private static String run(final File dir, final String... args) throws Exception {
      final String[] cmd = new String[args.length + 1];
      cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
      System.arraycopy(args, 0, cmd, 1, args.length);
      final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      // Output is read to its end before waiting, so a child with a lot of output cannot block on
      // a full pipe.
      final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(p.waitFor(300, TimeUnit.SECONDS));
      assertEquals(out, 0, p.exitValue());
      return out;
   }
}
