import java.awt.HeadlessException;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
Command-line accessible program.
Compiles the sources under 'src' into a runnable Java Archive.
*/
public class CompileSrc {
////////////////////////////////////////////////////////////////////////////////

   static private final String _JAVA_DEVELOPMENT_KIT="jdk";
   /**
    * Only the ".jar" and ".java" extensions are matched by endsWith, so their case matters on
    * every platform.
    */
   static private final String _JAVA_ARCHIVE_EXTENSION=".jar";
   static private final String _JAVA_SOURCE_EXTENSION=".java";
   static private final String _JAVA_CLASS_EXTENSION=".class";

   static private final String _SLASH=File.separator;
   /**
    * Separators on both sides make lastIndexOf match a whole folder named src, not a name that
    * merely contains "src".
    */
   static private final String _SOURCE_NAME=CompileSrc._SLASH+"src"+CompileSrc._SLASH;
   static private final String _DESTINATION="OUT-classes";
   static private final String _EXCLUDE_PACKAGE= "_experimental";
   static private final String _SELF= CompileSrc.class.getSimpleName();
   /**
    * Sources and output both resolve against the launch folder, not against this class's location.
    */
   static private final String _THIS_JAR_PATH_NAME= System.getProperty("user.dir");
   static private final String _NL= System.lineSeparator();
   /**
    * JDK internal packages that the sources use. javac, the run scripts and the jar manifest
    * export them all to the unnamed module, and the scripts and the manifest also open _OPENS.
    */
   static private final String[] _EXPORTS= {"java.base/sun.security.util","java.base/sun.nio.ch","java.base/jdk.internal.ref","java.desktop/sun.awt.shell"};
   static private final String _OPENS= "java.desktop/java.awt";
   static private final String _ALL_UNNAMED= "=ALL-UNNAMED";

   private CompileSrc() {}

////////////////////////////////////////////////////////////////////////////////

   static private final FileFilter _NON_HIDDEN_FILE_FILTER= file-> file.getName().charAt(0)!='.';
   /**
    * Only siblings of java.home whose names start with "jdk" are considered.
    */
   static private final FileFilter _JDK_FILE_FILTER= file-> file.isDirectory() && file.getName().startsWith(_JAVA_DEVELOPMENT_KIT);
   /**
    * Keeps top-level classes only: '$' marks nested or anonymous classes, and this tool's own
    * classes are left out.
    */
   static private final FileFilter _MAIN_CANDIDATE_FILE_FILTER= file-> {
      final String NAME= file.getName();
      return !file.isDirectory() && !NAME.startsWith(_SELF) && NAME.endsWith(_JAVA_CLASS_EXTENSION) && NAME.indexOf('$')==-1;
   };
   /**
    * Since && binds tighter than ||, folders are descended unless their names start with the
    * exclude prefix, and files are kept only when they end in ".java".
    */
   static private final FileFilter _SRC_FILE_FILTER= file-> {
      String name= file.getName();
      return _NON_HIDDEN_FILE_FILTER.accept(file) &&
             (file.isDirectory() && !name.startsWith(_EXCLUDE_PACKAGE) || name.endsWith(_JAVA_SOURCE_EXTENSION));
   };
   /**
    * Same folder rule as the source filter, but keeps every file that is not ".java", so resources
    * are kept.
    */
   static private final FileFilter _NON_SRC_FILE_FILTER= file-> {
      final String NAME= file.getName();
      return _NON_HIDDEN_FILE_FILTER.accept(file) &&
             (file.isDirectory() ? !NAME.startsWith(_EXCLUDE_PACKAGE) : !NAME.endsWith(_JAVA_SOURCE_EXTENSION));
   };
   /**
    * A null filter makes listFiles return every entry, hidden ones included.
    */
   static private final FileFilter _NO_FILE_FILTER= null;

   /**
   Recursively add {@link File} instances to {@link Collection}.
   @param collection List instance in which to add items
   @param fileFilter File predicate
   @param file File(s) to add
   @return same List instance
   */
   static private Collection<String> _recursiveAdd(final Collection<String> collection, final FileFilter fileFilter, final File... file) {
      // Null or empty input is a no-op, which covers listFiles returning null. The filter applies
      // only to children, so files passed in directly are always added. Folders themselves are
      // never added.
      if (file!=null && file.length!=0) {
         for(final File FILE: file) {
            if (FILE.isDirectory()) {
               _recursiveAdd(collection, fileFilter, FILE.listFiles(fileFilter));
            } else {
               collection.add(FILE.getAbsolutePath());
            }
         }
      }

      return collection;
   }

   /**
   Read file contents.
   @param file File to read
   @return byte[] array derived from content
   */
   static private byte[] _readFileBytes(final File file) {
      try (final DataInputStream input= new DataInputStream(new FileInputStream(file))) {
         // The buffer is sized from the length when reading starts. If the file shrinks, readFully
         // throws EOFException, which ends up in the fatal exit.
         final byte[] BUFFER= new byte[(int)file.length()];
         input.readFully(BUFFER);
         return BUFFER;
      } catch(final IOException x) {
         // _exitFatal calls System.exit, so the return below is never reached.
         _exitFatal("Could not read "+file);
         // SNH
         return null;
      }
   }

   /**
   Copy file contents and timestamp.
   @param input Existing file
   @param output File to create
   */
   static private void _copyFile(final File input, final File output) {
      // Nested resource paths need their package folders made first.
      if (!output.getParentFile().exists()) {
         output.getParentFile().mkdirs();
      }

      try (final OutputStream OUTPUT= new FileOutputStream(output, false)) {
         OUTPUT.write(_readFileBytes(input));
         // Keeps the source timestamp, so the archive entry time matches the resource.
         output.setLastModified(input.lastModified());
      } catch(final IOException x) {
         _exitFatal("Failed to copy into "+output);
      }
   }

   /**
   Create a text file.
   @param file File to create
   @param text Text content
   */
   static private void _writeTextFile(final File file, final String text) {
      try (final Writer OUTPUT= new FileWriter(file)) {
         OUTPUT.write(text);
         // Every text file ends with the platform line separator.
         OUTPUT.write(_NL);
      } catch(final IOException x) {
         _exitFatal("Could not write "+file+"\n with content '"+text+'\'');
      }
   }

   /**
   Create a Java Archive.
   @param move Move all archived files into an 'UNUSED' folder afterwards
   @param path Parent folder containing compiled classes and resources
   @param destination Archive file to create
   @param mainClass Main-Class of the manifest
   */
   static private void _writeJarFile(final boolean move, final File path, final File destination, final String mainClass) {
      final List<String> FILE_LIST= new ArrayList<>(128);
      // This listing is taken before the archive is opened. The jar being written is therefore not
      // archived into itself, and everything else under path is, including hidden files and
      // build-date.txt.
      _recursiveAdd(FILE_LIST, _NO_FILE_FILTER, path);
      // Sorting gives the same entry order on every run.
      Collections.sort(FILE_LIST);
      _consoleOut(">>> Archiving "+ FILE_LIST.size()+" files.");

      // The manifest lets 'java -jar' find the main class and grant the exports and opens.
      final Manifest MANIFEST= new Manifest();
      final Attributes ATTRIBUTES= MANIFEST.getMainAttributes();
      ATTRIBUTES.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      ATTRIBUTES.put(Attributes.Name.MAIN_CLASS, mainClass);
      ATTRIBUTES.putValue("Add-Exports", String.join(" ", _EXPORTS));
      ATTRIBUTES.putValue("Add-Opens", _OPENS);
      try (final JarOutputStream OUTPUT= new JarOutputStream(new FileOutputStream(destination), MANIFEST)) {
         for(final String FILE_NAME: FILE_LIST) {
            final File FILE= new File(FILE_NAME);
            // Cuts the path after the last "OUT-classes" and one separator. For example,
            // ".../OUT-classes/pkg/A.class" becomes "pkg/A.class". Zip entry names need '/', so
            // backslashes are replaced.
            final String NAME= FILE_NAME.substring(1+FILE_NAME.lastIndexOf(_DESTINATION)+_DESTINATION.length()).
               replace('\\','/');
            final ZipEntry ENTRY= new ZipEntry(NAME);
            ENTRY.setTime(FILE.lastModified());
            OUTPUT.putNextEntry(ENTRY);
            OUTPUT.write(_readFileBytes(FILE));
            OUTPUT.closeEntry();
         }
      } catch (final IOException x) {
         _exitFatal("Failed to create Java Archive\n"+ destination);
      }

      if (move) {
         // UNUSED is created after the listing, so it is never archived.
         final File UNUSED= new File(path, "UNUSED");
         UNUSED.mkdirs();

         for(final String FILE_NAME: FILE_LIST) {
            final File FILE= new File(FILE_NAME);
            final String NAME= FILE.getName();
            // Files are moved by simple name only, so the package folders are not kept under
            // UNUSED.
            FILE.renameTo(new File(UNUSED, NAME));
         }
      }
   }

   /**
   Identify the main entry class Java compiler generated for the default package.
   @param compiled Compiled class files
   @return Class name
   */
   static private String _getDefaultPackageMain(final File compiled) {
      // Listing is not recursive, so only default-package classes are candidates.
      final File[] CLASSES= compiled.listFiles(_MAIN_CANDIDATE_FILE_FILTER);
      // Ensure that repeated runs of the compiler maintain the same results
      Arrays.sort(CLASSES);

      if (CLASSES.length==0) {
         _exitFatal("There is no '"+ _JAVA_CLASS_EXTENSION+"'"+" with a suitable '.main()' entry method in the default package.");
      }
      // The first class in name order wins, cut at its first dot. With "App.class" and
      // "Zed.class", the result is "App".
      return CLASSES[0].getName().split("[.]")[0];
   }

   static private int _countFilesExcluded(final File file) {
      final Collection<String> INCLUSIVE_FILES= _recursiveAdd(new HashSet<>(),_NON_HIDDEN_FILE_FILTER,file);
      // Files reached by the source filter or the resource filter count as included. Sets remove
      // duplicates.
      final Collection<String> INCLUDED_FILES=_recursiveAdd(_recursiveAdd(new HashSet<>(),_SRC_FILE_FILTER,file),_NON_SRC_FILE_FILTER,file);
      // What remains are files that only the plain hidden-file walk reaches.
      INCLUSIVE_FILES.removeAll(INCLUDED_FILES);
      return INCLUSIVE_FILES.size();
   }

////////////////////////////////////////////////////////////////////////////////

   static private void _consoleOut(final String message) {
      System.out.println(message);
   }

   static private void _showMessage(final String message) {
      _consoleOut(message);
      try {
         // The "<HTML>" prefix makes Swing render the <BR> line breaks. The message is already on
         // the console for headless runs.
         JOptionPane.showMessageDialog(null,
            "<HTML>"+ message.replace("\n", "<BR>"),
            "Message from "+ _SELF,
            JOptionPane.INFORMATION_MESSAGE);
      } catch (final HeadlessException x) {
         // No GUI available
      }
   }

   static private void _exitFatal(final String errorMessage) {
      System.err.println(errorMessage);
      try {
         JOptionPane.showMessageDialog(null,
            "<HTML>"+ errorMessage.replace("\n","<BR>"),
            "Problem report from "+ _SELF,
            JOptionPane.ERROR_MESSAGE);
      } catch (final HeadlessException x) {
         // No GUI available
      }

      System.exit(1);
   }

////////////////////////////////////////////////////////////////////////////////

   static public void main(final String[] ARGS) {
      final File JAVA_HOME= new File(System.getProperty("java.home"));

      _consoleOut(">>> Using Java "+ System.getProperty("java.version") +" at "+ JAVA_HOME);

      JavaCompiler javac= null;
      try {
         // This fails on runtimes that lack the compiler API classes. A null compiler means a JRE.
         Class.forName(ToolProvider.class.getName());
         javac= ToolProvider.getSystemJavaCompiler();
      } catch (final ClassNotFoundException x) {
         // A JRE
      }

      if (javac==null) {
         // First, look among installed JDK folders
         final File PARENT_JAVA_HOME= JAVA_HOME.getParentFile();
         // A java.home at the file system root has no parent.
         final File[] JDK_FOLDERS= PARENT_JAVA_HOME!=null? PARENT_JAVA_HOME.listFiles(_JDK_FILE_FILTER) : null;
         if (JDK_FOLDERS==null || JDK_FOLDERS.length==0) {
            _exitFatal("No recognizable Java Development Kit (JDK) is available on your computer." +
               '\n'+
               "Use you package manager or App Store to install openjdk-devel 17 or newer" + '\n' +
               "or downloaded from https://adoptopenjdk.net or https://openjdk.java.net " + '\n' +
               "or https://www.oracle.com/technetwork/java/javase/downloads/index.html " +
               '\n');
         } else {
            // Script with full path to the latest sorted JDK installed, if multiple
            Arrays.sort(JDK_FOLDERS,Comparator.reverseOrder());
            // Order is by folder name, not by version: in reverse order, "jdk-9" comes before
            // "jdk-17".
            final File LATEST_JDK_FOLDER= JDK_FOLDERS[0];
            // Quotes keep a JDK path that contains spaces intact. The .bat and .sh scripts get
            // identical content.
            final String JAVA_SHELL_COMMAND= '"'+
            LATEST_JDK_FOLDER.getAbsolutePath() + _SLASH + "bin" + _SLASH + "java" + '"' +
            ' ' + _SELF;

            _writeTextFile(new File(_SELF + ".bat"),JAVA_SHELL_COMMAND);
            _writeTextFile(new File(_SELF + ".sh"),JAVA_SHELL_COMMAND);
            // Nothing is compiled in this run. The user has to rerun through the script.
            _exitFatal("Invoking the Java compiler requires using the full path of an installed Java Development Kit (JDK)."
               +
               '\n' +
               "Found latest JDK on your computer and created a script to" +
               '\n' +
               '\n' + JAVA_SHELL_COMMAND + '\n' +
               '\n' +
               "This will enable compilation of the source code into an application.");
         }
      }
      else {
         // Opt for including all source files in compilation
         final File SOURCE_FOLDER= new File(_THIS_JAR_PATH_NAME,_SOURCE_NAME).getAbsoluteFile();
         if (!SOURCE_FOLDER.exists()) {
            _exitFatal(SOURCE_FOLDER +" does not exist." +
               '\n' +
               "No '"+ _JAVA_SOURCE_EXTENSION +"' source code is available for compilation.");
         }
         // Only line-number debug info is kept, and sources are compiled at language level 17 with
         // the internal packages exported.
         final String[] COMMAND= new String[]{
            "-g:lines",
            "-source","17",
            "-target","17",
            "--add-exports",_EXPORTS[0]+_ALL_UNNAMED,
            "--add-exports",_EXPORTS[1]+_ALL_UNNAMED,
            "--add-exports",_EXPORTS[2]+_ALL_UNNAMED,
            "--add-exports",_EXPORTS[3]+_ALL_UNNAMED,
            "-d",_DESTINATION};
         final List<String> COMMAND_ARG= new ArrayList<>(Arrays.asList(COMMAND));
         _recursiveAdd(COMMAND_ARG,_SRC_FILE_FILTER,SOURCE_FOLDER);

         final String[] COMMAND_ARGS= new String[COMMAND_ARG.size()];
         COMMAND_ARG.toArray(COMMAND_ARGS);
         // Source count is all arguments minus the fixed options. For example, 22 arguments mean 7
         // sources.
         final int COUNT_SOURCE= COMMAND_ARGS.length -COMMAND.length;
         if (COUNT_SOURCE==0) {
            _exitFatal("No '"+ _JAVA_SOURCE_EXTENSION +"' source code available for compilation.");
         }

         // Compiled classes and resources are placed together in one output folder
         final File DESTINATION_FOLDER= new File(_THIS_JAR_PATH_NAME,_DESTINATION).getAbsoluteFile();
         // Created before the compiler runs, because -d writes class files into it.
         DESTINATION_FOLDER.mkdirs();
         if (!DESTINATION_FOLDER.exists()) {
            _exitFatal(DESTINATION_FOLDER +" could not be created." +
               '\n' +
               "No place to put compiled '"+ _JAVA_CLASS_EXTENSION +"' files, '"+ _JAVA_ARCHIVE_EXTENSION +"' program, and start scripts.");
         }

         final int COUNT_EXP= _countFilesExcluded(SOURCE_FOLDER);
         if (COUNT_EXP!=0) {
            _consoleOut(">>> Excluding "+COUNT_EXP+" files in '"+ _EXCLUDE_PACKAGE +"' from compilation.");
         }

         _consoleOut(">>> Compiling "+COUNT_SOURCE+" source files from "+SOURCE_FOLDER);
         _consoleOut("--------------------------------------------------------------------------------");
         // A zero result means success. Diagnostics go to System.out.
         if (!(javac.run(null,null,System.out,COMMAND_ARGS) ==0)) {
            _exitFatal("The source code did not compile correctly."
               +
               '\n' +
               "There is no newly created '"+ _JAVA_ARCHIVE_EXTENSION +"' application to run.");
         }

         // Place timestamp
         _writeTextFile(new File(DESTINATION_FOLDER,"build-date.txt"),(new Date()).toString());

         // Copy resources
         COMMAND_ARG.clear();
         _recursiveAdd(COMMAND_ARG,_NON_SRC_FILE_FILTER,SOURCE_FOLDER);

         _consoleOut("--------------------------------------------------------------------------------");
         _consoleOut(">>> Copying "+COMMAND_ARG.size() +" resources");
         for(final String FILE_NAME: COMMAND_ARG) {
            // For ".../proj/src/img/a.png", the index of "/src/" plus 5 leaves "img/a.png"; a
            // Maven layout's "main/resources/" folder is dropped as well, so its files sit at the root.
            final int PREFIX_LENGTH= FILE_NAME.lastIndexOf(_SOURCE_NAME) +_SOURCE_NAME.length();
            _copyFile(new File(FILE_NAME), new File(DESTINATION_FOLDER, FILE_NAME.substring(PREFIX_LENGTH).replaceFirst("^main[/\\\\]resources[/\\\\]","")));
         }

         // This must run before archiving, because the move empties the folder.
         final String COMPILED_MAIN= _getDefaultPackageMain(DESTINATION_FOLDER);
         final File JAR_FILE= new File(DESTINATION_FOLDER,COMPILED_MAIN + _JAVA_ARCHIVE_EXTENSION);

         // Done with compilation, move into Java Archive
         _writeJarFile(true, DESTINATION_FOLDER, JAR_FILE, COMPILED_MAIN);

         // The jar name is relative, so the scripts must run from the output folder.
         final String RUN_ARGS= "java -Xmx1023m --add-exports "+ String.join(_ALL_UNNAMED+" --add-exports ", _EXPORTS) +_ALL_UNNAMED+
            " --add-opens "+ _OPENS +_ALL_UNNAMED +" -cp "+JAR_FILE.getName() +' '+ COMPILED_MAIN;
         _writeTextFile(new File(DESTINATION_FOLDER,"run-"+COMPILED_MAIN+".bat"),RUN_ARGS);
         _writeTextFile(new File(DESTINATION_FOLDER,"run-"+COMPILED_MAIN+".sh"),RUN_ARGS);

         final File FINISHED=
           new File(DESTINATION_FOLDER.getParent(),COMPILED_MAIN +"-build-"+System.currentTimeMillis());
         // Renaming frees "OUT-classes", so the next run starts with an empty folder.
         DESTINATION_FOLDER.renameTo(FINISHED);

         _showMessage("\nTo run the "+ COMPILED_MAIN +" application, do ONE of the following"
            +
            '\n' + "* In file manager, right-click launch the '"+JAR_FILE.getName() +"'."
            +
            '\n' + "* In desktop manager, double-click the 'run-"+ COMPILED_MAIN +"' script."
            +
            '\n' + "* In command terminal, enter '"+ RUN_ARGS +"'"
            +
            '\n' + "* Or on command line interface, enter 'java -jar "+JAR_FILE.getName() +"'."
            +
            '\n'
            +
            '\n' + "Note: of the files copied into '"+ FINISHED +"',"
            +
            '\n' + "only the "+ _JAVA_ARCHIVE_EXTENSION.toUpperCase() +" is needed." +
            '\n');
      }
   }
}
