/*
 * Runs external command lines as child processes and finds executables on disk. executeCommand
 * builds a _CliProcess, which sends the child's stdout and stderr to temporary files and waits for
 * the child to exit, with a bound when the timeout is positive. It then reads both files back as
 * lines and reports them to a Listener, on the Swing event thread when the listener asks for that,
 * and also returns the stdout lines. forkCommand runs the same path on an executor thread.
 * locateExec resolves a program name by checking the working directory, then `which` on Linux and
 * Mac, then a directory list gathered once at class load.
 */
package oz.zomg.fileaxy._common.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.ExecutorCentral;

public class CliUtil2 implements Design.Utility {                                                                                                       //////////////////////////////////////////////////////////////////////////////////
        /**
         * Private so the class is never instantiated; every member is static or a static nested
         * type.
         */
        private         CliUtil2                ( ) {                                                                                                   }


    //          static constants

    public  static final    String      UNIX_BIN_DASH   = "/bin/dash";                                                                                  //////////////////////////////////////////////////////////////////////////////////
    /**
     * With BASH_OPT_C, bash runs one command string, as in executeCommand(UNIX_BIN_BASH,
     * BASH_OPT_C, "ls -l | wc -l"), so pipes and redirections are interpreted by the shell rather
     * than passed as literal arguments.
     */
    public  static final    String      UNIX_BIN_BASH   = "/bin/bash";                                                                                  //////////////////////////////////////////////////////////////////////////////////
    public  static final    String      BASH_OPT_C      = "-c";                                                                                         //////////////////////////////////////////////////////////////////////////////////

    /**
     * cmd.exe with /C runs one command string and then exits, the Windows counterpart of bash -c,
     * e.g. executeCommand(COMMAND, CMD_SWITCH_C, "dir").
     */
    public  static final    String      COMMAND         = "cmd.exe";                                                                                    //////////////////////////////////////////////////////////////////////////////////
    public  static final    String      CMD_SWITCH_C    = "/C";                                                                                         //////////////////////////////////////////////////////////////////////////////////
                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    //          DEBUG                                                                                                                                   //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    private static final    boolean     _DEBUG                      = false;                                                                            //////////////////////////////////////////////////////////////////////////////
                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////
    private static final    boolean     _IS_WATCHDOGGED             = true;                                                                             //////////////////////////////////////////////////////////////////////////////
                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    //          magic ctor                                                                                                                              //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    private static final    Collection<String>  _KNOWN_PATH_COLLECTION               = new LinkedHashSet<>     (                                       );    //////////////////////////////////////////////////////////////////////////////
        static {                                                                                                                                        //////////////////////////////////////////////////////////////////////////////
            // Runs at class load, after the set above exists, because static initializers run in
            // text order. The argument order here fixes the order in which locateExec searches.
            // LinkedHashSet keeps only the first position of an entry that repeats across sources.
            // Both Path and PATH are read to cover either spelling of the variable. java.ext.dirs
            // falls back to "." when unset.
            _accumulateParentPaths      (_KNOWN_PATH_COLLECTION,
                    ".",
                    System.getProperty("user.dir"),
                    System.getenv().get("Path"),                                                                                                        //////////////////////////////////////////////////////////////////////////////
                    System.getenv().get("PATH"),                                                                                                        //////////////////////////////////////////////////////////////////////////////
                    System.getProperty("java.ext.dirs",                 "."),                                                                           //////////////////////////////////////////////////////////////////////////////
                    System.getProperty("java.class.path"),                                                                                              //////////////////////////////////////////////////////////////////////////////
                    System.getProperty("java.library.path"));                                                                                           //////////////////////////////////////////////////////////////////////////////
                                                                                                                                                        //////////////////////////////////////////////////////////////////////////////
            if (PlatformUtil.IS_JVM_ON_MAC) {                                                                                                           //////////////////////////////////////////////////////////////////////////////
                // Split at ':' because that is the path separator on Mac, giving two entries
                // appended after the generic ones.
                _accumulateParentPaths  (_KNOWN_PATH_COLLECTION,
                        "/opt/local/bin:/opt/local/sbin");                                                                                              //////////////////////////////////////////////////////////////////////////////
            }                                                                                                                                           //////////////////////////////////////////////////////////////////////////////
            else if (PlatformUtil.IS_JVM_ON_MSWIN) {                                                                                                    //////////////////////////////////////////////////////////////////////////////
                // Each of these is a single directory, and locateExec looks only directly inside
                // it, not in the program subfolders below it.
                _accumulateParentPaths  (_KNOWN_PATH_COLLECTION, System.getenv().get("ProgramFiles"));                                                  //////////////////////////////////////////////////////////////////////////////
                _accumulateParentPaths  (_KNOWN_PATH_COLLECTION, System.getenv().get("ProgramFiles(x86)"));                                             //////////////////////////////////////////////////////////////////////////////
            }                                                                                                                                           //////////////////////////////////////////////////////////////////////////////
        }                                                                                                                                               //////////////////////////////////////////////////////////////////////////////

    /**
     * Splits each non-null string at File.pathSeparatorChar (':' on Unix-likes, ';' on Windows)
     * and adds every piece to pathCollection.
     */
    private static void     _accumulateParentPaths                      (Collection<String> pathCollection,
                                                                         String...          paths)   {
            for (String p : paths) {
                // Skips unset properties and variables, which System.getProperty and
                // System.getenv().get return as null.
                if (p == null) { continue; }
                pathCollection.addAll               (Arrays.asList      (DelimitUtil.fastSplits (p, File.pathSeparatorChar)));
            }
        }


    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    //          util                                                                                                                                    //////////////////////////////////////////////////////////////////////////////
    //                                                                                                                                                  //////////////////////////////////////////////////////////////////////////////
    public  static String        locateExec                      (String  exec           ) {

        // Returns a path, or a bracketed marker text when nothing matches rather than null, so
        // callers must check the result. On Windows ".exe" is appended unless already present:
        // "git" becomes "git.exe", and "git.exe" stays as it is. The three lookups below run in
        // order, and the first hit wins.
        final String        convertedExec             = PlatformUtil.IS_JVM_ON_MSWIN && ! exec.endsWith(".exe")
                                                            ? Concat        .toStr(exec, ".exe")
                                                            : exec;

        // A relative name resolves against the JVM's working directory, so a bare name is found if
        // it sits there; an existing absolute path is returned as given.
        if (new File(convertedExec).exists()) { return convertedExec;}


        if (PlatformUtil.IS_JVM_ON_LINUX || PlatformUtil.IS_JVM_ON_MAC) {
            // Uses the overload with no timeout and a no-op listener, so a failing `which` yields
            // StrUtil.NO_STRINGS instead of an exception; only the first output line is kept.
            String whichResult = StrUtil.firstLine(executeCommand(-1, new String[] {"which", convertedExec}));

            // Accepts the answer from `which` only if it names an existing file, which rejects
            // empty output and message text.
            if (! whichResult.isEmpty() && new File(whichResult).exists()) {
                return whichResult;
            }
        }


        // Iterates in the insertion order set up by the static block, so working-directory entries
        // come before PATH entries, and those come before class-path and platform entries.
        for (String dirPath : _KNOWN_PATH_COLLECTION) {
            final File      location = new File(dirPath, convertedExec);
            if (location.exists()) {
                // Made absolute, unlike the first check, because dirPath may itself be relative,
                // such as ".".
                return location.getAbsolutePath();
            }
        }

        // Example on Windows with no match: locateExec("foo") returns "[foo.exe NOT FOUND]".
        return Concat.toStr("[", convertedExec, " NOT FOUND]");
    }

    /**
     * Delivers a failure to the listener. When the listener asks for deferment and the caller is
     * not on the Swing event thread, the call is posted with invokeLater and runs later; otherwise
     * the listener is called at once on the current thread.
     */
    private static void     _doException(   Exception           exc,
                                            Listener    listener) {
        if (    listener.cliProcessListenerNeedsSwingDeferment()
            &&  ! SwingUtilities.isEventDispatchThread())   {
                SwingUtilities.invokeLater(
                    () -> listener.cliProcessException(exc));
        }
        else {  listener.   cliProcessException(exc); }
    }

    /**
     * Overload chain: a missing timeout becomes -1 and a missing listener becomes a fresh Adapter,
     * so failures are silently dropped and only the returned lines remain.
     */
    public static String[]  executeCommand              (                                                                           String...   cmdLine    )   { return   executeCommand    (-1                 , cmdLine); }
    public static String[]  executeCommand              (Listener           listener,                                               String...   cmdLine    )   { return   executeCommand    (-1                 , listener, cmdLine); }
    public static String[]  executeCommand              (int                timeoutMillisec         ,                               String...   cmdLine    )   { return   executeCommand    ( timeoutMillisec   , new Adapter()                 , cmdLine); }
    /**
     * Runs cmdLine to completion on the calling thread and returns its stdout lines; a timeout of
     * zero or less waits without limit. On an IOException, which includes a timeout or a temp-file
     * failure, or on an InterruptedException, the listener gets cliProcessException and
     * StrUtil.NO_STRINGS is returned. An empty result therefore does not tell a failure apart from
     * a command that printed nothing.
     */
    public static String[]  executeCommand              (int                timeoutMillisec         , Listener   listerner,         String...   cmdLine    ) {
        try {
            return  new _CliProcess(timeoutMillisec, listerner, cmdLine).execute();
        }
        catch  (IOException | InterruptedException  exc) {
            _doException(exc, listerner);
        }

        return  StrUtil.NO_STRINGS;
    }

    /**
     * Same defaults as executeCommand: -1 for no timeout and a fresh Adapter for no listener.
     */
    public static Future<?> forkCommand                 (                                                                           String...   cmdLine    )   { return    forkCommand     (-1                 , cmdLine); }
    public static Future<?> forkCommand                 (Listener           listener,                                               String...   cmdLine    )   { return    forkCommand     (-1                 , listener, cmdLine); }
    public static Future<?> forkCommand                 (int                timeoutMillisec         ,                               String...   cmdLine    )   { return    forkCommand     ( timeoutMillisec   , new Adapter()                 , cmdLine); }
    /**
     * Submits executeCommand to ExecutorCentral.UNLIMITED_SERVICE and returns at once. The Future
     * wraps a Runnable, so its get() yields null; the captured lines reach the caller only through
     * the listener, for example a Receiver read after get() returns.
     */
    public static Future<?> forkCommand                 (int                timeoutMillisec         , Listener   listerner,         String...   cmdLine    ) {

        final Runnable     runnable    = () -> executeCommand(timeoutMillisec, listerner, cmdLine);

        return  ExecutorCentral.UNLIMITED_SERVICE.submit(runnable);
    }


    /**
     * Listener that ignores every callback and asks for no Swing deferment, so callbacks run on
     * whichever thread executes the command; subclasses override only the callbacks they need.
     */
    public static class Adapter                                                 implements  Listener {

        @Override public        boolean     cliProcessListenerNeedsSwingDeferment   ( ) { return false; }

        @Override public        void        cliProcessException                     (Exception           ex                             ) {                                                             }
        @Override public        void        cliProcessCompleted                     (int                 resultCode,
                                                                                     String[]            cliCapturedOutputLines,
                                                                                     String[]            cliCapturedErrorLines          ) {                                                             }
    }

    /**
     * Stores the outcome in volatile fields so that another thread sees the written values, for
     * example one that waited on the Future from forkCommand. Until a callback runs, the fields
     * keep their defaults: result code 0, no exception and empty line arrays. A 0 read too early
     * therefore does not mean success.
     */
    public static class Receiver                                                extends     Adapter  {

        public volatile         int                 vResultCode;
        public volatile         Exception           vException              = null;
        public volatile         String[]            vCliOutputLines         = StrUtil.NO_STRINGS;
        public volatile         String[]            vCliErrorLines          = StrUtil.NO_STRINGS;

        @Override public        void                cliProcessException     (Exception           ex)                             { vException = ex;  }
        @Override public        void                cliProcessCompleted     (int                 resultCode,
                                                                             String[]            cliCapturedOutputLines,
                                                                             String[]            cliCapturedErrorLines) {
                vResultCode  = resultCode;
                vCliOutputLines = cliCapturedOutputLines;
                vCliErrorLines  = cliCapturedErrorLines;
        }
    }

    /**
     * Callbacks for one command run. When the run ends normally, cliProcessCompleted is called;
     * when an IOException or InterruptedException escapes, cliProcessException is called instead.
     */
    public static interface Listener                                                                                                                    {

        /**
         * True makes callbacks arrive on the Swing event thread through invokeLater whenever the
         * command runs on another thread; false calls them directly on the running thread.
         */
        boolean cliProcessListenerNeedsSwingDeferment   ( );

        void    cliProcessException                     (Exception          ex                                                                  );
        /**
         * resultCode is the process exit value, and the arrays hold the stdout lines and the
         * stderr lines; stderr lines that begin with "Password:" are left out.
         */
        void    cliProcessCompleted                     (int                resultCode,
                                                         String[]           cliCapturedOutputLines,
                                                         String[]           cliCapturedErrorLines                                               );
    }

    /**
     * One run of one command line. The constructor prepares the ProcessBuilder and the two temp
     * files, and execute is then called to start the process, wait, read the files and notify the
     * listener.
     */
    private static class _CliProcess {

        /**
         * Shared by all instances across threads; gives each run a distinct sequence number for
         * log text.
         */
        private        static   final AtomicInteger   _CLI_COUNT_ATOM     = new AtomicInteger ( );

        private        final    int                 fConstructCount;
        private        final    int                 fTimeoutMillisec;
        private        final    Listener            fListener;
        private        final    ProcessBuilder      fProcessBuilder;
        private        final    String              fCommand;
        private        final    File                fOutputTempFile, fErrorTempFile;

        private         _CliProcess(int             timeoutMillisec         ,
                                    Listener        listener                ,
                                    String[]        cmdLine                 ) throws IOException {

            // Drops null and empty arguments before building the process, so {"ls", null, "",
            // "-l"} becomes {"ls", "-l"}, and a null or empty optional argument is simply left
            // out.
            final String[]      processFriendlyCmdLine  = Stream.of(cmdLine)  .filter   (Objects       ::nonNull)
                    .filter     (Fn             .  NOT_EMPTY_STRING)
                    .toArray    (StrUtil        .ARRAY_FACTORY);


            fConstructCount     = _CLI_COUNT_ATOM.getAndIncrement();

            fTimeoutMillisec    = timeoutMillisec;
            fListener           = listener;
            // Space-joined form of the arguments, used only in the timeout messages.
            fCommand            = Concat.separateWith   (" ", processFriendlyCmdLine);
            // The two files receive the child's stdout and stderr. File.createTempFile throws
            // IOException on failure, and executeCommand reports that to the listener.
            fOutputTempFile     = File.createTempFile   (_CliProcess.class.   toString(), "-out.txt");
            fErrorTempFile      = File.createTempFile   (_CliProcess.class.   toString(), "-err.txt");

            fProcessBuilder     = new ProcessBuilder       (processFriendlyCmdLine);
            // The child runs in the first filesystem root that File.listRoots reports, not in the
            // JVM's working directory, so relative paths inside the command resolve from there.
            fProcessBuilder.directory                      (File.listRoots()[0]);

            // With output going to files, the child never blocks on an unread pipe, and no stream
            // needs draining during the wait; the files are read only after the child exits.
            fProcessBuilder.redirectOutput(fOutputTempFile);
            fProcessBuilder.redirectError (fErrorTempFile);
        }

        /**
         * Returns the stdout lines after the listener has been notified or the notification has
         * been posted. Throws IOException when the timeout expires or reading fails, and
         * InterruptedException when the waiting thread is interrupted; the finally block removes
         * the temp files on those paths too.
         */
        private String[]    execute() throws IOException, InterruptedException {

            int                 resultCode              = 0;
            try {


            Process             process                 = fProcessBuilder.start();
            // Start time is taken after start() returns, so the elapsed figure in messages covers
            // only the wait.
            long                timeboxMillis           = System.currentTimeMillis();


            // Only a positive timeout bounds the wait; 0 or -1 falls through to the unbounded
            // waitFor below.
            if (fTimeoutMillisec > 0) {
                try {
                    if (! process.waitFor(fTimeoutMillisec, TimeUnit.MILLISECONDS)) {
                        // Sends control to the catch below, where the still-running child is
                        // killed before the timeout is reported.
                        process.exitValue();                                // THROWS "IllegalThreadStateException"

                        // The message reads like "CLI#3  TIMED OUT AFTER 5001ms  cmd=ping
                        // localhost".
                        final String        msg             = toString() + "  TIMED OUT AFTER " + (System.currentTimeMillis() - timeboxMillis) + "ms  cmd=" + fCommand;
                        System.err.println  (msg);

                        throw new IOException(msg);
                    }
                    // Reached only when the child exited within the timeout.
                    resultCode          = process.exitValue();
                }
                catch (IllegalThreadStateException  exc) {
                    // Kills the child so that it does not go on running past the timeout; the
                    // IOException then reaches the listener through executeCommand.
                    process.destroyForcibly();
                    final String        msg             = toString() + "  TIMED OUT AFTER " + (System.currentTimeMillis() - timeboxMillis) + "ms  cmd=" + fCommand;
                    System.err.println  (msg);

                    throw new IOException(msg);
                }
            }
            else {
                // Blocks until the child exits, however long that takes.
                resultCode          = process.waitFor();
            }

            final long      millisec                = System.currentTimeMillis()  -  timeboxMillis;

            // Read only after exit, once the child has stopped writing; Fn.truePredicate keeps
            // every stdout line.
            final String[] outputLines  = IoUtil.readLines  (fOutputTempFile,   IoUtil.PLATFORM_DEFAULT_CHARSET,                             Fn.truePredicate( ));
            // drops password prompts from the captured error output
            final String[]  errorLines  = IoUtil.readLines  (fErrorTempFile ,   IoUtil.PLATFORM_DEFAULT_CHARSET,   s  ->  ! s.startsWith("Password:"));

            // The files are removed before the listener is called, because the lines are already
            // in memory.
            fOutputTempFile.delete      ( );
            fErrorTempFile .delete      ( );


            if    ( fListener.   cliProcessListenerNeedsSwingDeferment()
            &&      (! SwingUtilities.isEventDispatchThread()))   {

                // Copied into an effectively final local because the lambda cannot capture
                // resultCode, which is reassigned above.
                final int   resultCopy      = resultCode;

                // invokeLater returns before the listener runs, so execute may return its lines
                // before cliProcessCompleted has been delivered.
                SwingUtilities.invokeLater(
                    () -> fListener.cliProcessCompleted(resultCopy, outputLines, errorLines));
            }
            else {  fListener.   cliProcessCompleted       (resultCode, outputLines, errorLines); }

            // Returns the same array object that was handed to the listener.
            return  outputLines;
            }
            finally {
                // Runs on every exit, including a timeout or an interruption, so the temp files
                // are removed there too; on the normal path they are already gone.
                fOutputTempFile.delete  ( );
                fErrorTempFile .delete  ( );
            }
        }

        /**
         * A label such as "CLI#0" for the first instance, used as the prefix of timeout messages.
         */
        @Override public    String      toString                            ( ) { return "CLI#" + fConstructCount; }
    }


    /**
     * Runs `locate fileaxy` synchronously, then forks 100 runs of `uname -a` with the no-op
     * Adapter, so their output is discarded; main does not wait on the returned Futures.
     */
    public  static void main(String[]  args   ) {
        CliUtil2.executeCommand("locate", "fileaxy");


        for (int    q = 0;  q < 100;    ++q) {
            CliUtil2.forkCommand("uname", "-a");
        }
    }
}
