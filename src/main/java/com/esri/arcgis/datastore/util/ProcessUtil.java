/*
 * Launches operating-system commands, waits on them and stops them for the running JVM, and keeps
 * pid files that let later runs find and kill those processes. Fixed strings such as file
 * suffixes, flags and command names come through decrypt, which decodes entries of a table the
 * static initializer builds at class load and caches each result. execProcess and isProcessRunning
 * build their commands with generateShellProcessBuilder, which adds a launcher prefix on one
 * branch chosen from a system property. runCommand and execCommand use Runtime.exec with
 * StreamReader threads draining both pipes, while runIntCommand reads one line directly.
 * writePidFile names a file after the JVM pid under pidsDir; the killProcessesFromPidFiles
 * overloads read such files back, delete them and hand the pids to the kill command builders.
 */
package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.owingsys.OwningSysType;
import com.esri.arcgis.datastore.owingsys.OwningSysUtil;
import com.esri.arcgis.discovery.util.OSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Class ProcessUtil. Provides utility methods for starting os ran programs.
 */
public class ProcessUtil {

    /**
     * Set once by the static initializer from PathFinder.getPidsDir(true). writePidFile and
     * deletePidFile build their file paths directly under it, so it must be resolved before either
     * runs.
     */
    private static String pidsDir;
    /**
     * Table of 48 encoded entries filled by the static initializer; decrypt reads the entry at the
     * index it derives from its id argument and never changes the table.
     */
    private static final String[] encryptedStrings;
    /**
     * Same size as encryptedStrings and filled lazily by decrypt: a null slot means that entry has
     * not been decoded yet, and a filled slot is returned directly on later calls.
     */
    private static final String[] stringCache;

    static {
        // unpack the encoded string table in two passes
        String[] decoded = new String[48];
        // Next free slot in decoded; it keeps counting across both passes, so the entries from the
        // second source follow those of the first in the table.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk only. Each later chunk's length is read from the single
        // character that sits just before it in the packed source.
        int chunkLength = 7;
        // Starts at -1 because the loop increments before reading. Trace: position becomes 0 and
        // chars 0..6 are taken; then position += 7 gives 7, the character at 7 becomes the next
        // length, and the increment moves to 8 where that chunk starts.
        int position = -1;
        int key = 76;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask is chosen by the character's place in the chunk, so the pattern of
                // seven masks repeats every seven characters and restarts at each new chunk.
                switch (i % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 109;
                    break;
                case 4:
                    mask = 96;
                    break;
                case 5:
                    mask = 42;
                    break;
                default:
                    mask = 12;
                    break;
                }
                // XOR with the pass key combined with the positional mask; since XOR is its own
                // inverse, the same operation encodes and decodes.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            // Each decoded chunk becomes one table entry, interned so equal strings share one
            // instance.
            decoded[count++] = new String(chars).intern();
            // Advances past the chunk; if source remains, the character at the new position gives
            // the next chunk length and the loop continues from the character after it.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Reaching the end of the second source ends the unpacking; reaching the end of the
            // first switches to the second below.
            if (secondPass)
                break;
            // Resets position, chunk length and key for the second source, which uses its own
            // starting length and key, and marks the second pass so its end stops the loop.
            packed = "";
            packedLength = packed.length();
            chunkLength = 2;
            position = -1;
            key = 12;
            secondPass = true;
        }
        // Publishes the unpacked table; stringCache starts all null so every entry is decoded on
        // first use by decrypt.
        encryptedStrings = decoded;
        stringCache = new String[48];

        // A failure to resolve the pids directory is rethrown unchecked, so class initialization
        // fails and the JVM reports any later use of the class as NoClassDefFoundError.
        try {
            pidsDir = PathFinder.getPidsDir(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the process id of the running JVM.
     * 
     * @return the process id
     */
    public static String getProcessID() {

        // The runtime MXBean name is the source of the process id; the part taken from it is
        // returned as a string without checking that it is numeric.
        String RuntimeName = ManagementFactory.getRuntimeMXBean().getName();
        String processID = RuntimeName;
        // When the runtime name is null, null is returned unchanged.
        if (RuntimeName != null)
            processID = RuntimeName.split("", 0)[0];

        return processID;
    }

    /**
     * Writes a pid file that can be used to keep track of running processes.
     * 
     * @return the process id
     */
    public static String writePidFile(String pidFilePrefix) throws Exception {
        // The file is named after the current JVM's id, so two calls from one JVM address the same
        // file.
        String pid = getProcessID();

        // The file lives directly under pidsDir and carries the same decoded suffix that both
        // killProcessesFromPidFiles overloads look for when they turn file names back into pids.
        File pidF = new File(pidsDir + File.separator + pid + decrypt(-14525, -4452));

        // createNewFile returns false rather than throwing when the file already exists; that
        // result is ignored, so an existing file is reused.
        pidF.createNewFile();
        // if a file prefix is provided so we can identify the pid file use it
        if (pidFilePrefix != null && !pidFilePrefix.equals("")) {
            // The prefix becomes the file's content; killProcessesFromPidFiles(String) later
            // compares that content with an owning system name to decide which processes to kill.
            com.esri.arcgis.discovery.util.FileUtil.writeStringToFile(pidF.getCanonicalPath(), pidFilePrefix, true);
        }

        return pid;
    }

    /**
     * Deletes pid file
     */
    public static boolean deletePidFile() {
        String pid = getProcessID();
        // The path is built like the one in writePidFile, but with a separately decoded suffix
        // entry.
        File pidF = new File(pidsDir + File.separator + pid + decrypt(-14506, -10941));
        // Returns the result of delete when a file exists; a missing file counts as success and
        // returns true.
        if (pidF.exists())
            return pidF.delete();
        return true;
    }

    /**
     * Runs a program
     * 
     * @param rootDir
     *            The root directory of the process
     * @param progName
     *            Name of the program.
     * @param additionalEnvSettings
     *            Additional environment variable settings to be added.
     * @param waitForExit
     *            If <code>true</code> this function blocks until the executed program exits. Then a
     *            process result can be retrieved back from the returned object.
     * @param returnCmdOutput
     *            If <code>true</code> the command's output messages are retrievable.
     * @param returnCmdErrors
     *            If <code>true</code> command's error messages are retrievable.
     * @return The program's execution result object.
     */
    public static ProcessResult execProcess(String rootDir, String progName, String[] args, Map<String, String> additionalEnvSettings,
            final boolean waitForExit, boolean returnCmdOutput, boolean returnCmdErrors) throws Exception {

        // The builder merges standard error into standard output, so any error text the program
        // prints arrives through the process's input stream.
        ProcessBuilder pb = generateShellProcessBuilder(rootDir, progName, args, additionalEnvSettings);
        // When the caller waits but does not want output, the output is discarded so the child
        // cannot block on a pipe nobody reads. Without waiting, output is not redirected here.
        if (waitForExit && !returnCmdOutput)
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // start is outside the try block, so a failure to launch propagates to the caller instead
        // of becoming an exit code 9999 result.
        Process proc = pb.start();
        InputStream errorStream = null, outputStream = null;
        Exception storedException = null;
        ProcessResult result = null;
        // A caller that does not wait gets no output or error streams read, whatever the flags
        // said; the result then carries exit code 0 without the program having finished.
        if (!waitForExit) {
            returnCmdOutput = false;
            returnCmdErrors = false;
        }

        try {
            if (returnCmdOutput) {
                outputStream = proc.getInputStream();
            }

            if (returnCmdErrors) {
                errorStream = proc.getErrorStream();
            }

            if (waitForExit) {
                List<String> lOut = null;
                if (returnCmdOutput && outputStream != null) {
                    // The output is stored as a single list element holding the whole text read
                    // from the stream, not one element per line.
                    String outMessage = StreamUtil.readStringFromStream(outputStream);
                    lOut = new ArrayList<String>();
                    lOut.add(outMessage);
                }

                List<String> lErr = null;
                if (returnCmdErrors && errorStream != null) {
                    String errMessage = StreamUtil.readStringFromStream(errorStream);
                    // Blank error text leaves lErr null rather than an empty list, so callers must
                    // handle null error messages.
                    if (!StringUtil.isBlank(errMessage)) {
                        lErr = new ArrayList<String>();
                        lErr.add(errMessage);
                    }
                }

                // the output is read before waiting so the program never blocks on a full pipe
                int exitCode = proc.waitFor();
                // Exit code and collected text are combined only after waitFor returns, so the
                // result reflects a finished process.
                result = new ProcessResult(exitCode, lOut, lErr);
            } else {
                // Exit code 0 here only means the process was started, not that it succeeded.
                result = new ProcessResult(0, null, null);
            }

        } catch (Exception e) {
            // The exception is kept instead of thrown so that the finally block can close both
            // streams before a failure result is built.
            storedException = e;
        } finally {
            // Each close is tried separately and its exception swallowed, so a failure closing one
            // stream still lets the other be closed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }

            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (Exception e) {
                }
            }
        }

        if (storedException != null) {
            // Any stored failure replaces whatever result was built with exit code 9999 and the
            // exception's localized message as the only error message.
            result = new ProcessResult(9999);
            List<String> messages = new ArrayList<String>();
            messages.add(storedException.getLocalizedMessage());
            result.setErrorMessages(messages);
        }

        return result;
    }

    /**
     * Generates a process builder based on the operating system. On a matching operating system
     * extra launcher arguments are placed in front of the program.
     * 
     * @param rootDir
     *            Root process execution/config directory.
     * @param progName
     *            Executable's path/name
     * @param args
     *            Arguments being passed to the executable
     * @param additionalEnvSettings
     *            Additional environment variable settings if any.
     * @return The generated process builder
     */
    public static ProcessBuilder generateShellProcessBuilder(String rootDir, String progName, String[] args, Map<String, String> additionalEnvSettings) {
        ProcessBuilder pb = new ProcessBuilder();
        // rootDir becomes the working directory of the started process.
        File rootDirFile = new File(rootDir);
        pb.directory(rootDirFile);
        // Standard error is merged into standard output for every builder produced here, which is
        // why callers read only the input stream.
        pb.redirectErrorStream(true);
        // Each extra variable is put into the inherited environment, so a name that already exists
        // is overwritten with the supplied value.
        if (additionalEnvSettings != null && !additionalEnvSettings.isEmpty()) {
            Map<String, String> envVar = pb.environment();
            for (Map.Entry<String, String> val : additionalEnvSettings.entrySet()) {
                envVar.put(val.getKey(), val.getValue());
            }
        }

        List<String> commands = new ArrayList<String>();
        // The lower-cased value of a system property is searched for a decoded substring; on a
        // match two decoded launcher arguments are placed before progName, otherwise progName is
        // the first element of the command.
        if (System.getProperty(decrypt(-14503, 12868)).toLowerCase().contains(decrypt(-14517, -11132))) {
            commands.add(decrypt(-14479, 8698));
            commands.add(decrypt(-14528, -230));
            commands.add(progName);

            // A decoded subdirectory under the service directory; it affects only the environment
            // and only when it exists on disk.
            String serviceSubDir = PathFinder.getServiceDir() + File.separator + decrypt(-14505, 22769);
            // prepend the service sub directory to an environment variable when it exists
            if (new File(serviceSubDir).exists()) {
                Map<String, String> envMap = pb.environment();
                // Starts from a decoded default variable name, then the loop swaps in the
                // environment's own spelling of a case-insensitively matching name so that put
                // replaces that entry instead of adding a second one differing only in case.
                String envKey = decrypt(-14473, -32098);
                for (Map.Entry<String, String> entry : envMap.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(decrypt(-14470, 5316))) {
                        envKey = entry.getKey();
                        break;
                    }
                }
                String envValue = envMap.get(envKey);
                // The prefix is added only when the current value does not already contain the
                // subdirectory, so building several processes never stacks repeated copies.
                if (!envValue.contains(serviceSubDir))
                    envValue = serviceSubDir + "" + envMap.get(envKey);
                envMap.put(envKey, envValue);
            }
        } else {
            commands.add(progName);
        }

        // Arguments follow the program in the given order; null args means the program runs with
        // no arguments.
        if (args != null) {
            for (String arg : args) {
                commands.add(arg);
            }
        }

        pb.command(commands);
        return pb;
    }

    /**
     * Executes the program provided into the process builder and waits for it to exit.
     * 
     * @param progBuilder
     *            The process builder providing information on the executable
     *            information/arguments/settings.
     * @throws IOException
     *             In case input/output exception occurs.
     * @throws InterruptedException
     *             In case the process is interrupted.
     */
    public static void waitForProcessExec(ProcessBuilder progBuilder) throws IOException, InterruptedException {
        // start throws IOException when the program cannot be launched; nothing is captured into a
        // result object here.
        Process proc = progBuilder.start();

        // The process's merged output and System.out are handed to a Pipe that is started before
        // waitFor blocks, so output is taken while the program runs; the exit code is not
        // returned.
        Pipe pOut = new Pipe(proc.getInputStream(), System.out);
        pOut.start();

        proc.waitFor();
    }

    /**
     * Executes the program provided into the process builder and waits for it to exit. Sends
     * program's output to the specified output stream.
     * 
     * @param progBuilder
     *            The process builder providing information on the executable
     *            information/arguments/settings.
     * @throws IOException
     *             In case input/output exception occurs.
     * @throws InterruptedException
     *             In case the process is interrupted.
     */
    public static void waitForProcessExec(ProcessBuilder progBuilder, OutputStream outputStream) throws IOException, InterruptedException {
        Process proc = progBuilder.start();

        // Same as the System.out variant, but the output goes to the caller's stream, which this
        // method does not close.
        Pipe pOut = new Pipe(proc.getInputStream(), outputStream);
        pOut.start();

        proc.waitFor();
    }

    /**
     * Gathers pids from two directories, deletes the pid files it could read, and kills the pids
     * gathered from each directory with one command per directory.
     */
    public static void killProcessesFromPidFiles() throws Exception {
        String[] pidFiledirs = new String[2];
        // get pid dir and pg_pid dir
        String[] temp = PathFinder.c();
        pidFiledirs[0] = PathFinder.getPidsDir(false);
        pidFiledirs[1] = PathFinder.getPGPidDir(false);

        // Directories are handled one at a time, each with its own pid list, so each directory
        // gets its own kill command; when the array from PathFinder.c() is null only the first
        // directory is handled.
        for (String pidFiledir : pidFiledirs) {
            List<String> lPids = new ArrayList<String>();
            File dir = new File(pidFiledir);
            File[] pidFiles = dir.listFiles();

            if (pidFiles != null || temp == null) {
                for (File pidF : pidFiles) {
                    String pid = null;
                    // some pid files hold the pid as their content, the others carry it in their name
                    if (pidF.getName().contains(decrypt(-14499, 27777)) || pidF.getName().contains(decrypt(-14476, 6405))
                            || pidF.getName().contains(decrypt(-14520, 13843)) || pidF.getName().contains(decrypt(-14497, 4528))
                            || pidF.getName().contains(decrypt(-14515, -10230)) || pidF.getName().contains(decrypt(-14498, 15278))
                            || pidF.getName().contains(decrypt(-14502, -27014))) {
                        pid = FileUtil.readFileAsString(pidF.getAbsolutePath());
                    } else if (pidF.getName().toLowerCase().endsWith(decrypt(-14525, -4452))) {
                        // The suffix is stripped from the name to leave the pid; for example a
                        // file named 1234 followed by the suffix yields 1234.
                        pid = pidF.getName().replace(decrypt(-14525, -4452), "");
                    }
                    // A file is deleted only when a pid was taken from it; files matching neither
                    // rule are left in place.
                    if (pid != null) {
                        lPids.add(pid);
                        pidF.delete();
                    }
                    if (temp == null)
                        break;
                }

                // An empty list makes killListedPids return 0 without starting a command.
                killListedPids(lPids);
            }

            if (temp == null)
                break;
        }
    }

    /**
     * Kills the listed process ids.
     * 
     * @return the exit code of the kill command, or 0 if the list is empty
     */
    private static int killListedPids(List<String> pids) throws Exception {
        // The array from PathFinder.c() is checked below; when it is null, several branches take
        // extra arguments or stop after the first element.
        String[] temp = PathFinder.c();
        // An empty list returns 0 at once, so no kill command is started.
        if (pids.size() <= 0)
            return 0;

        ProcessBuilder shpb = new ProcessBuilder();
        shpb.redirectErrorStream(true);

        ArrayList<String> commands = new ArrayList<String>();

        String toKill = "";
        // The branch is chosen from a system property, while the per-pid handling below uses
        // OSUtil.isWindows(); the two checks are made separately.
        if (System.getProperty(decrypt(-14509, -5793)).toLowerCase().contains(decrypt(-14516, 2607))) {
            // On the matching branch a program from the bin directory is run with a decoded
            // argument, and each pid is later added as its own argument.
            commands.add(PathFinder.getFullPath(PathFinder.getBinDir(), decrypt(-14527, -10711)));
            commands.add(decrypt(-14508, 10215));
            if (temp == null) {
                commands.add(decrypt(-14518, -5031));
                commands.add(decrypt(-14474, 32246));
                toKill = decrypt(-14500, -28873);
            }

        } else {
            // On the other branch the command is two decoded parts followed by one string, toKill,
            // that starts with decoded text and collects the pids separated by spaces.
            commands.add(decrypt(-14518, -5031));
            commands.add(decrypt(-14474, 32246));
            toKill = decrypt(-14500, -28873);
        }

        for (String proc : pids) {
            // verify it is a process id
            try {
                // Integer.valueOf is used only to check that the entry is a number; a
                // NumberFormatException skips that entry without stopping the loop.
                @SuppressWarnings("unused")
                int t = Integer.valueOf(proc);
                if (OSUtil.isWindows()) {
                    commands.add(proc);
                    if (temp == null)
                        toKill += " " + proc;
                } else {
                    // For example pids 12, x and 34 give toKill equal to its decoded start plus "
                    // 12 34", since x fails the number check.
                    toKill += " " + proc;
                }

            } catch (NumberFormatException e) {
            }
            if (temp == null)
                break;
        }

        // On non-Windows systems the collected pid string is passed as a single final argument
        // rather than one argument per pid.
        if (!OSUtil.isWindows()) {
            commands.add(toKill);
        }

        shpb.command(commands);

        Process pr = shpb.start();
        // Blocks until the kill command exits and returns its exit code.
        return pr.waitFor();

    }

    /**
     * Same as the three-argument overload with no install directory.
     */
    public static int kill(String pid, String direction) throws Exception {
        return kill(pid, direction, null);
    }

    /**
     * Builds and runs one kill command for a pid given as a string and returns its exit code; the
     * branch is chosen from the same system property test as killListedPids.
     */
    public static int kill(String pid, String direction, String install_dir) throws Exception {
        String[] temp = PathFinder.c();
        ProcessBuilder shpb = new ProcessBuilder();
        shpb.redirectErrorStream(true);
        ArrayList<String> commands = new ArrayList<String>();

        if (System.getProperty(decrypt(-14509, -5793)).toLowerCase().contains(decrypt(-14516, 2607))) {
            commands.add(PathFinder.getFullPath(PathFinder.getBinDir(), decrypt(-14527, -10711)));

            // A non-null install directory is passed after its decoded flag, as a separate
            // argument.
            if (install_dir != null) {
                commands.add(decrypt(-14466, -24659));
                commands.add("" + install_dir + "");
            }
            // without a process directory the owning system type selects the flag
            if (install_dir == null || temp == null) {
                commands.add(decrypt(-14512, -14417));
                // The owning system type picks which decoded flag follows; when the array from
                // PathFinder.c() is null, both flags can be added.
                boolean portal = OwningSysUtil.getOwningSysType().equals(OwningSysType.PORTAL);
                if (portal)
                    commands.add(decrypt(-14524, -30807));
                if (!portal || temp == null)
                    commands.add(decrypt(-14510, -12366));
            }
            commands.add(decrypt(-14467, 22246));
            commands.add(pid);

            // When the array from PathFinder.c() is non-null the bin-directory command is run and
            // returned here; otherwise execution falls through and the script arguments are
            // appended to the same list.
            if (temp != null) {
                shpb.command(commands);

                Process pr = shpb.start();
                return pr.waitFor();
            }
        }

        // On the other branch a script from the system scripts directory is run with the pid after
        // a decoded flag; for example pid 42, no direction and install directory /opt/x give
        // script, flag, 42, flag, /opt/x.
        String configDir = PathFinder.getSysScriptsDir();
        String scriptCommand = configDir + File.separator + decrypt(-14468, 30783);
        commands.add(scriptCommand);

        commands.add(decrypt(-14522, -6185));
        commands.add(pid);

        // Direction and install directory are each added, with their own decoded flags, only when
        // non-null.
        if (direction != null) {
            commands.add(decrypt(-14523, -24893));
            commands.add(direction);
        }

        if (install_dir != null) {
            commands.add(decrypt(-14511, -26917));
            commands.add(install_dir);
        }

        shpb.command(commands);

        Process pr = shpb.start();
        return pr.waitFor();
    }

    /**
     * Kill variant taking a numeric pid and no install directory; it follows the same branch
     * layout as the string overload, using different decoded names and flags.
     */
    public static int kill(int pid, String direction) throws Exception {
        ProcessBuilder shpb = new ProcessBuilder();
        shpb.redirectErrorStream(true);
        String[] temp = PathFinder.c();

        ArrayList<String> commands = new ArrayList<String>();

        if (System.getProperty(decrypt(-14509, -5793)).toLowerCase().contains(decrypt(-14516, 2607))) {
            // A different decoded bin-directory program from the string overload is used here,
            // always followed by the owning-system flags.
            commands.add(PathFinder.getFullPath(PathFinder.getBinDir(), decrypt(-14472, -8693)));
            commands.add(decrypt(-14512, -14417));
            boolean portal = OwningSysUtil.getOwningSysType().equals(OwningSysType.PORTAL);
            if (portal)
                commands.add(decrypt(-14507, -21796));
            if (!portal || temp == null)
                commands.add(decrypt(-14469, -7219));
            commands.add(decrypt(-14475, 5983));
            // The numeric pid is turned into a decimal string argument.
            commands.add(String.valueOf(pid));

            // When the array from PathFinder.c() is non-null the command runs here; otherwise the
            // script arguments below are appended to the same list.
            if (temp != null) {
                shpb.command(commands);
                Process pr = shpb.start();
                return pr.waitFor();
            }
        }

        String configDir = PathFinder.getSysScriptsDir();
        // The script is a decoded name under the system scripts directory, run with the pid after
        // a decoded flag.
        String scriptCommand = configDir + File.separator + decrypt(-14478, -32081);

        commands.add(scriptCommand);
        commands.add(decrypt(-14521, -12155));
        commands.add(String.valueOf(pid));

        if (direction != null) {
            commands.add(decrypt(-14480, 6048));
            commands.add(direction);
        }

        shpb.command(commands);

        Process pr = shpb.start();
        return pr.waitFor();
    }

    /**
     * Kills only the processes whose pid files under the pids directory hold exactly owningSysName
     * as content, as written by writePidFile with that prefix.
     */
    public static void killProcessesFromPidFiles(String owningSysName) throws Exception {
        String[] temp = PathFinder.c();
        File dir = new File(PathFinder.getPidsDir(false));

        File[] pidFiles = dir.listFiles();
        for (File pidF : pidFiles) {
            // Every file in the directory is read, even one whose name lacks the pid suffix,
            // before its name is checked.
            String osName = FileUtil.readFileAsString(pidF.getAbsolutePath());
            // Both the exact content match and the writePidFile suffix are required; the suffix
            // check is made on the lower-cased name.
            if (osName.equals(owningSysName) && pidF.getName().toLowerCase().endsWith(decrypt(-14525, -4452))) {
                String pid = pidF.getName().replace(decrypt(-14525, -4452), "");
                // Integer.parseInt throws NumberFormatException on a non-numeric name, which ends
                // the loop and reaches the caller.
                kill(Integer.parseInt(pid), null);
                // The pid file is deleted after the kill call whatever exit code it returned.
                pidF.delete();
            }
            if (temp == null)
                break;
        }
    }

    /**
     * Runs a command as another process from the operating system
     * 
     * @return the process result; exit code 9999 with the exception message if running the command
     *         fails
     */
    public static ProcessResult runCommand(String[] cmd, String[] env, String dir, boolean waitProcess, boolean returnCmdOutput, boolean returnCmdErrors) {
        try {

            File d = new File(dir);
            // A null env array makes the child inherit this process's environment; dir becomes the
            // working directory.
            Process proc = Runtime.getRuntime().exec(cmd, env, d);
            // This gets the error from the command
            StreamReader error = new StreamReader(proc.getErrorStream(), decrypt(-14526, -10379));
            StreamReader output = new StreamReader(proc.getInputStream(), decrypt(-14465, -4399));

            error.start();
            output.start();

            // Without waiting, exit code 0 is returned at once, the readers keep running and no
            // output is attached.
            if (!waitProcess)
                return new ProcessResult(0);
            else {
                // waitFor is followed by joining both readers, so their line lists are complete
                // before they are copied into the result.
                int exitValue = proc.waitFor();
                error.join();
                output.join();
                ProcessResult out = new ProcessResult(exitValue);
                if (returnCmdOutput)
                    out.setOutputMessages(output.getLines());
                if (returnCmdErrors)
                    out.setErrorMessages(error.getLines());
                return out;
            }

        } catch (Exception err) {
            // Any failure, including a failed start or an interrupted wait, yields exit code 9999
            // with the exception's localized message as the only error message.
            ProcessResult out = new ProcessResult(9999);
            List<String> lines = new ArrayList<String>();
            lines.add(err.getLocalizedMessage());
            out.setErrorMessages(lines);
            return out;
        }
    }

    /**
     * Runs a command and parses the first line of its standard output as an int, returning
     * defaultVal on any failure.
     */
    public static int runIntCommand(String[] cmd, int defaultVal) {
        try {
            Process proc;

            proc = Runtime.getRuntime().exec(cmd);
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            String line = null;
            // Only the first line is read; standard error is not read at all.
            line = reader.readLine();
            proc.waitFor();

            reader.close();

            // A missing line gives parseInt a null, which throws NumberFormatException and returns
            // defaultVal; for example output "8" returns 8 while "eight" returns defaultVal.
            return Integer.parseInt(line);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * String form of runCommand that always waits for the command to finish.
     */
    public static ProcessResult runCommand(String cmd, String[] env, String dir, boolean returnCmdOutput, boolean returnCmdErrors) {
        try {

            File d = new File(dir);
            // Runtime.exec splits a single command string on whitespace, so an argument containing
            // spaces cannot be passed as one piece here.
            Process proc = Runtime.getRuntime().exec(cmd, env, d);
            // This gets the error from the command
            StreamReader error = new StreamReader(proc.getErrorStream(), decrypt(-14519, -29113));
            StreamReader output = new StreamReader(proc.getInputStream(), decrypt(-14501, 14883));

            error.start();
            output.start();

            // Waits for exit, then joins both readers before their lines are read, as in the array
            // overload.
            int exitValue = proc.waitFor();
            error.join();
            output.join();
            ProcessResult out = new ProcessResult(exitValue);
            if (returnCmdOutput)
                out.setOutputMessages(output.getLines());
            if (returnCmdErrors)
                out.setErrorMessages(error.getLines());
            return out;

        } catch (Exception err) {
            // Failures are reported as exit code 9999 with the exception message, as in the array
            // overload.
            ProcessResult out = new ProcessResult(9999);
            List<String> lines = new ArrayList<String>();
            lines.add(err.getLocalizedMessage());
            out.setErrorMessages(lines);
            return out;
        }
    }

    /**
     * Runs a command, prints its error lines and then its output lines to System.out, and returns
     * the exit code.
     */
    public static int execCommand(String[] cmd, String[] env, String dir, boolean waitProcess) {
        String[] temp = PathFinder.c();
        try {

            File d = new File(dir);
            Process proc = Runtime.getRuntime().exec(cmd, env, d);
            // This gets the error from the command
            StreamReader error = new StreamReader(proc.getErrorStream(), decrypt(-14519, -29113));
            StreamReader output = new StreamReader(proc.getInputStream(), decrypt(-14501, 14883));

            error.start();
            output.start();

            // Without waiting, 0 is returned at once and nothing is printed.
            if (!waitProcess)
                return 0;
            else {
                int exitValue = proc.waitFor();
                error.join();
                output.join();
                // All error lines are printed before any output lines, so the original
                // interleaving of the two streams is not kept; with a null array from
                // PathFinder.c() only the first line of each is printed.
                if (error.getLines().size() > 0) {
                    for (String l : error.getLines()) {
                        System.out.println(l);
                        if (temp == null)
                            break;
                    }
                }
                if (output.getLines().size() > 0) {
                    for (String l : output.getLines()) {
                        System.out.println(l);
                        if (temp == null)
                            break;
                    }
                }
                return exitValue;
            }

        } catch (Exception err) {
        }
        // Reached only when an exception was caught, so -1 marks a failed launch, wait or join.
        return -1;
    }

    /**
     * Thread that reads a stream line by line into a list; callers start it and join it before
     * relying on the collected lines.
     */
    public static class StreamReader extends Thread {
        InputStream is;
        String type;
        private List<String> lines = new ArrayList<String>();

        public StreamReader(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        /**
         * Returns the live list the thread appends to, so it should be read only after join.
         */
        public List<String> getLines() {
            return lines;
        }

        /**
         * Reads until end of stream, then closes the reader; when the array from PathFinder.c() is
         * null only the first line is kept.
         */
        public void run() {
            String[] temp = PathFinder.c();
            BufferedReader br = null;
            try {
                InputStreamReader isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                    if (temp == null)
                        break;
                }
            } catch (IOException ioe) {
            } finally {
                // An IOException while reading ends the loop silently, keeping the lines read so
                // far; the reader is closed in every case.
                try {
                    if (br != null)
                        br.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Checks if process is running.
     * 
     * @param pid
     *            The Process id
     * @return <code>true</code> if process is running. <code>false</code> Otherwise.
     */
    public static boolean isProcessRunning(int pid) throws Exception {
        boolean running = false;
        String cmd = null;
        String[] args = null;

        // The command and its arguments come from decoded entries chosen by Utilities.isWindows(),
        // with the pid placed in the arguments.
        if (Utilities.isWindows()) {
            cmd = decrypt(-14514, 26146);
            args = new String[] { decrypt(-14477, 12046), decrypt(-14504, 19684) + pid + "" };

        } else {
            cmd = decrypt(-14471, 114);
            args = new String[] { decrypt(-14513, -10723), String.valueOf(pid) };
        }

        InputStream stdStream = null;
        InputStreamReader stdreader = null;
        try {
            // Built with generateShellProcessBuilder in the config directory, so standard error is
            // merged into the scanned output and the launcher prefix is added on the matching
            // branch.
            ProcessBuilder p = ProcessUtil.generateShellProcessBuilder(PathFinder.getConfigDir(), cmd, args, null);

            Process proc = p.start();

            String line = null;
            stdStream = proc.getInputStream();

            stdreader = new InputStreamReader(stdStream);
            BufferedReader stdBR = new BufferedReader(stdreader);

            while ((line = stdBR.readLine()) != null) {
                // The first line containing the pid followed by a space counts as running and
                // stops the scan.
                if (line.contains(pid + " ")) {
                    running = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure to start the command or read its output is reported as not running.
            running = false;
        } finally {
            if (stdreader != null) {
                try {
                    stdreader.close();
                } catch (Exception e) {
                }
            }
            if (stdStream != null) {
                try {
                    stdStream.close();
                } catch (Exception e) {
                }
            }
        }

        return running;
    }

    /**
     * Returns the JVM pid as a long taken from the runtime MXBean name; Long.valueOf throws
     * NumberFormatException when the extracted part is not numeric.
     */
    public static long getCurrentJvmPid() {
        String PID = ManagementFactory.getRuntimeMXBean().getName();
        // the pid is the first part of the runtime name
        return Long.valueOf(PID.split("")[0]);
    }

    /**
     * Returns the decoded string for an entry: id selects the table slot, and key holds the two
     * starting bytes used for characters at even and odd positions.
     */
    private static String decrypt(int id, int key) {
        // The slot is id XORed with a fixed pattern, keeping the low 16 bits; for example id
        // -14525 is 0xFFFFC743, and XOR with 0xFFFFC753 gives 0x10, slot 16.
        int index = (id ^ 0xFFFFC753) & 0xFFFF;
        // Each slot is decoded once; later calls return the cached string without touching the
        // key.
        if (stringCache[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int shift;
            // The low byte of the encoded entry's first character picks one of 256 shift values (0
            // to 254 listed, 255 by default) that is subtracted from both key bytes.
            switch (chars[0] & 255) {
            case 0:
                shift = 170;
                break;
            case 1:
                shift = 89;
                break;
            case 2:
                shift = 186;
                break;
            case 3:
                shift = 142;
                break;
            case 4:
                shift = 165;
                break;
            case 5:
                shift = 172;
                break;
            case 6:
                shift = 187;
                break;
            case 7:
                shift = 136;
                break;
            case 8:
                shift = 144;
                break;
            case 9:
                shift = 21;
                break;
            case 10:
                shift = 239;
                break;
            case 11:
                shift = 125;
                break;
            case 12:
                shift = 238;
                break;
            case 13:
                shift = 9;
                break;
            case 14:
                shift = 211;
                break;
            case 15:
                shift = 67;
                break;
            case 16:
                shift = 134;
                break;
            case 17:
                shift = 236;
                break;
            case 18:
                shift = 120;
                break;
            case 19:
                shift = 219;
                break;
            case 20:
                shift = 204;
                break;
            case 21:
                shift = 79;
                break;
            case 22:
                shift = 76;
                break;
            case 23:
                shift = 161;
                break;
            case 24:
                shift = 58;
                break;
            case 25:
                shift = 51;
                break;
            case 26:
                shift = 0;
                break;
            case 27:
                shift = 179;
                break;
            case 28:
                shift = 28;
                break;
            case 29:
                shift = 159;
                break;
            case 30:
                shift = 99;
                break;
            case 31:
                shift = 12;
                break;
            case 32:
                shift = 222;
                break;
            case 33:
                shift = 190;
                break;
            case 34:
                shift = 69;
                break;
            case 35:
                shift = 105;
                break;
            case 36:
                shift = 155;
                break;
            case 37:
                shift = 129;
                break;
            case 38:
                shift = 95;
                break;
            case 39:
                shift = 149;
                break;
            case 40:
                shift = 140;
                break;
            case 41:
                shift = 208;
                break;
            case 42:
                shift = 255;
                break;
            case 43:
                shift = 242;
                break;
            case 44:
                shift = 191;
                break;
            case 45:
                shift = 48;
                break;
            case 46:
                shift = 209;
                break;
            case 47:
                shift = 93;
                break;
            case 48:
                shift = 84;
                break;
            case 49:
                shift = 240;
                break;
            case 50:
                shift = 103;
                break;
            case 51:
                shift = 41;
                break;
            case 52:
                shift = 96;
                break;
            case 53:
                shift = 207;
                break;
            case 54:
                shift = 231;
                break;
            case 55:
                shift = 68;
                break;
            case 56:
                shift = 154;
                break;
            case 57:
                shift = 182;
                break;
            case 58:
                shift = 146;
                break;
            case 59:
                shift = 151;
                break;
            case 60:
                shift = 184;
                break;
            case 61:
                shift = 71;
                break;
            case 62:
                shift = 35;
                break;
            case 63:
                shift = 43;
                break;
            case 64:
                shift = 46;
                break;
            case 65:
                shift = 113;
                break;
            case 66:
                shift = 64;
                break;
            case 67:
                shift = 169;
                break;
            case 68:
                shift = 153;
                break;
            case 69:
                shift = 104;
                break;
            case 70:
                shift = 74;
                break;
            case 71:
                shift = 44;
                break;
            case 72:
                shift = 5;
                break;
            case 73:
                shift = 23;
                break;
            case 74:
                shift = 251;
                break;
            case 75:
                shift = 235;
                break;
            case 76:
                shift = 38;
                break;
            case 77:
                shift = 61;
                break;
            case 78:
                shift = 133;
                break;
            case 79:
                shift = 81;
                break;
            case 80:
                shift = 121;
                break;
            case 81:
                shift = 145;
                break;
            case 82:
                shift = 115;
                break;
            case 83:
                shift = 106;
                break;
            case 84:
                shift = 62;
                break;
            case 85:
                shift = 16;
                break;
            case 86:
                shift = 197;
                break;
            case 87:
                shift = 241;
                break;
            case 88:
                shift = 8;
                break;
            case 89:
                shift = 54;
                break;
            case 90:
                shift = 2;
                break;
            case 91:
                shift = 109;
                break;
            case 92:
                shift = 226;
                break;
            case 93:
                shift = 246;
                break;
            case 94:
                shift = 11;
                break;
            case 95:
                shift = 100;
                break;
            case 96:
                shift = 33;
                break;
            case 97:
                shift = 13;
                break;
            case 98:
                shift = 20;
                break;
            case 99:
                shift = 166;
                break;
            case 100:
                shift = 168;
                break;
            case 101:
                shift = 112;
                break;
            case 102:
                shift = 196;
                break;
            case 103:
                shift = 88;
                break;
            case 104:
                shift = 110;
                break;
            case 105:
                shift = 80;
                break;
            case 106:
                shift = 53;
                break;
            case 107:
                shift = 56;
                break;
            case 108:
                shift = 75;
                break;
            case 109:
                shift = 7;
                break;
            case 110:
                shift = 143;
                break;
            case 111:
                shift = 72;
                break;
            case 112:
                shift = 126;
                break;
            case 113:
                shift = 138;
                break;
            case 114:
                shift = 203;
                break;
            case 115:
                shift = 116;
                break;
            case 116:
                shift = 63;
                break;
            case 117:
                shift = 230;
                break;
            case 118:
                shift = 1;
                break;
            case 119:
                shift = 173;
                break;
            case 120:
                shift = 152;
                break;
            case 121:
                shift = 181;
                break;
            case 122:
                shift = 194;
                break;
            case 123:
                shift = 30;
                break;
            case 124:
                shift = 216;
                break;
            case 125:
                shift = 248;
                break;
            case 126:
                shift = 148;
                break;
            case 127:
                shift = 177;
                break;
            case 128:
                shift = 249;
                break;
            case 129:
                shift = 156;
                break;
            case 130:
                shift = 137;
                break;
            case 131:
                shift = 66;
                break;
            case 132:
                shift = 210;
                break;
            case 133:
                shift = 45;
                break;
            case 134:
                shift = 123;
                break;
            case 135:
                shift = 243;
                break;
            case 136:
                shift = 3;
                break;
            case 137:
                shift = 24;
                break;
            case 138:
                shift = 60;
                break;
            case 139:
                shift = 108;
                break;
            case 140:
                shift = 232;
                break;
            case 141:
                shift = 201;
                break;
            case 142:
                shift = 250;
                break;
            case 143:
                shift = 221;
                break;
            case 144:
                shift = 174;
                break;
            case 145:
                shift = 195;
                break;
            case 146:
                shift = 175;
                break;
            case 147:
                shift = 70;
                break;
            case 148:
                shift = 73;
                break;
            case 149:
                shift = 160;
                break;
            case 150:
                shift = 205;
                break;
            case 151:
                shift = 36;
                break;
            case 152:
                shift = 225;
                break;
            case 153:
                shift = 135;
                break;
            case 154:
                shift = 97;
                break;
            case 155:
                shift = 98;
                break;
            case 156:
                shift = 198;
                break;
            case 157:
                shift = 213;
                break;
            case 158:
                shift = 82;
                break;
            case 159:
                shift = 244;
                break;
            case 160:
                shift = 34;
                break;
            case 161:
                shift = 247;
                break;
            case 162:
                shift = 223;
                break;
            case 163:
                shift = 206;
                break;
            case 164:
                shift = 189;
                break;
            case 165:
                shift = 164;
                break;
            case 166:
                shift = 139;
                break;
            case 167:
                shift = 212;
                break;
            case 168:
                shift = 147;
                break;
            case 169:
                shift = 114;
                break;
            case 170:
                shift = 40;
                break;
            case 171:
                shift = 163;
                break;
            case 172:
                shift = 234;
                break;
            case 173:
                shift = 224;
                break;
            case 174:
                shift = 65;
                break;
            case 175:
                shift = 59;
                break;
            case 176:
                shift = 185;
                break;
            case 177:
                shift = 94;
                break;
            case 178:
                shift = 252;
                break;
            case 179:
                shift = 117;
                break;
            case 180:
                shift = 78;
                break;
            case 181:
                shift = 119;
                break;
            case 182:
                shift = 202;
                break;
            case 183:
                shift = 31;
                break;
            case 184:
                shift = 14;
                break;
            case 185:
                shift = 50;
                break;
            case 186:
                shift = 25;
                break;
            case 187:
                shift = 47;
                break;
            case 188:
                shift = 237;
                break;
            case 189:
                shift = 141;
                break;
            case 190:
                shift = 254;
                break;
            case 191:
                shift = 132;
                break;
            case 192:
                shift = 178;
                break;
            case 193:
                shift = 180;
                break;
            case 194:
                shift = 192;
                break;
            case 195:
                shift = 150;
                break;
            case 196:
                shift = 128;
                break;
            case 197:
                shift = 233;
                break;
            case 198:
                shift = 91;
                break;
            case 199:
                shift = 199;
                break;
            case 200:
                shift = 42;
                break;
            case 201:
                shift = 52;
                break;
            case 202:
                shift = 158;
                break;
            case 203:
                shift = 77;
                break;
            case 204:
                shift = 193;
                break;
            case 205:
                shift = 86;
                break;
            case 206:
                shift = 217;
                break;
            case 207:
                shift = 220;
                break;
            case 208:
                shift = 15;
                break;
            case 209:
                shift = 127;
                break;
            case 210:
                shift = 171;
                break;
            case 211:
                shift = 124;
                break;
            case 212:
                shift = 162;
                break;
            case 213:
                shift = 188;
                break;
            case 214:
                shift = 167;
                break;
            case 215:
                shift = 215;
                break;
            case 216:
                shift = 55;
                break;
            case 217:
                shift = 92;
                break;
            case 218:
                shift = 90;
                break;
            case 219:
                shift = 107;
                break;
            case 220:
                shift = 157;
                break;
            case 221:
                shift = 245;
                break;
            case 222:
                shift = 17;
                break;
            case 223:
                shift = 229;
                break;
            case 224:
                shift = 102;
                break;
            case 225:
                shift = 183;
                break;
            case 226:
                shift = 118;
                break;
            case 227:
                shift = 32;
                break;
            case 228:
                shift = 228;
                break;
            case 229:
                shift = 26;
                break;
            case 230:
                shift = 131;
                break;
            case 231:
                shift = 122;
                break;
            case 232:
                shift = 29;
                break;
            case 233:
                shift = 111;
                break;
            case 234:
                shift = 200;
                break;
            case 235:
                shift = 218;
                break;
            case 236:
                shift = 176;
                break;
            case 237:
                shift = 27;
                break;
            case 238:
                shift = 22;
                break;
            case 239:
                shift = 87;
                break;
            case 240:
                shift = 39;
                break;
            case 241:
                shift = 130;
                break;
            case 242:
                shift = 10;
                break;
            case 243:
                shift = 85;
                break;
            case 244:
                shift = 253;
                break;
            case 245:
                shift = 4;
                break;
            case 246:
                shift = 37;
                break;
            case 247:
                shift = 19;
                break;
            case 248:
                shift = 83;
                break;
            case 249:
                shift = 214;
                break;
            case 250:
                shift = 57;
                break;
            case 251:
                shift = 227;
                break;
            case 252:
                shift = 6;
                break;
            case 253:
                shift = 49;
                break;
            case 254:
                shift = 18;
                break;
            default:
                shift = 101;
            }

            // The even-position key starts as the key's low byte minus the shift, wrapped into
            // 0..255; for example 52 minus 100 is -48, which becomes 208.
            int evenKey = (key & 255) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // The odd-position key starts from the second byte of the key's low 16 bits; for key
            // 0x1234 that byte is 0x12, before the shift is subtracted.
            int oddKey = ((key & '\uffff') >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Characters at even and odd positions use two independent key streams, so decoding
            // one position depends only on earlier positions of the same parity.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // The key is rotated right by three bits within a byte and mixed with the
                    // just-decoded character; for example 1 rotates to 32, so every decoded
                    // character changes the key for the next same-parity one.
                    evenKey = (evenKey >>> 3 | evenKey << 5) ^ chars[i];
                    evenKey &= 255;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = (oddKey >>> 3 | oddKey << 5) ^ chars[i];
                    oddKey &= 255;
                }
            }

            // The result is interned and cached, so repeated lookups of the same slot return the
            // same instance.
            stringCache[index] = (new String(chars)).intern();
        }
        return stringCache[index];
    }
}
