/*
 * Writes a diagnostic text report about the Java runtime and a Spectrum SDK installation. The
 * constructor opens a new timestamped report file. Then process writes the system properties, the
 * SPECTRUM_* environment variables, a scan of PATH for SDK and proxy jars, and the XML files in
 * the config directory under the resolved home. The teltavelHome field carries the resolved
 * install directory from step to step. Every write goes through the buffered writer in file, so
 * close must be called at the end to flush the report to disk.
 */
package com.teltavel.sdk.support;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Validator {

    private final String version = "1.0.0";
    private final String eol = System.getProperty("line.separator");
    /**
     * Report writer opened by the constructor; it stays null if opening fails, which is why close
     * checks for null before closing it.
     */
    private BufferedWriter file = null;
    /**
     * Install directory shared by the steps of process; it may be null between steps and is read
     * last to locate the config directory.
     */
    private String teltavelHome = null;
    /**
     * Value of SPECTRUM_CONFIGFILENAME; when it is non-empty, its path rather than the home is the
     * one checked for existence.
     */
    private String configFile = null;

    /**
     * A failure while opening the report or writing its header is only printed to standard error,
     * which leaves file unset and skips the console banner.
     */
    public Validator() {
        try {
            FileWriter fstream = new FileWriter(getFileName(), false);
            file = new BufferedWriter(fstream);

            writeln("Example Payments SDK Validator Spectrum Java Report");
            writeln();

            System.out.println("Example Payments SDK Validator, Version " + version);
            System.out.println("Spectrum Java");
            System.out.println("Copyright 2013, Example Payments Corp");
            System.out.println();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
    }

    /**
     * Get the StackTrace from a Throwable as a String.
     * 
     * @param aThrowable the Throwable to get StackTrace from
     * @return stack trace in a String.
     */
    public String getStackTrace(Throwable aThrowable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    private boolean isEmpty(String text) {
        // Whitespace-only values count as empty, so a variable set to spaces is treated as unset.
        return (text == null) || (text.trim().length() == 0);
    }

    public void close() throws IOException {
        if (file != null) {
            file.close();
        }
    }

    private boolean FileExists(String filename) {
        return new File(filename).exists();
    }

    /**
     * Builds the report name from the current local time, using an unpadded day of month, in the
     * working directory.
     */
    private String getFileName() {
        Date date = new Date();
        Format formatter = new SimpleDateFormat("yyyy-MM-d-HH-mm-ss");
        String dateTime = formatter.format(date);
        String baseFilename = String.format("SDKReport-%s", dateTime);
        String filename = baseFilename + ".txt";

        int i = 1;
        // On a name collision it tries <base>(1).txt, then (2), and so on, so an existing report
        // from the same second is not overwritten.
        while (FileExists(filename)) {
            filename = String.format("%s(%d).txt", baseFilename, i++);
        }

        return filename;
    }

    /**
     * Writes a line separator.
     * 
     * @throws IOException Error with file write
     */
    private void writeln() throws IOException {
        writeln("");
    }

    private void writeln(String format, Object ... args) throws IOException {
        // Without arguments the text is written as is, so '%' characters in stack traces or dumped
        // file contents are not read as format specifiers; with arguments it goes through
        // String.format. Either way eol is appended.
        if (args.length == 0) {
            file.write(format + eol);
        } else {
            file.write(String.format(format, args) + eol);
        }
    }

    /**
     * The order matters. ValidateEnvironment sets teltavelHome, validatePath fills it only if it
     * is still null, and dumpConfigFiles reads it.
     */
    public void process() throws IOException {
        //Target System
        validateTargetSystem();
        
        //Environment
        ValidateEnvironment();
        
        //PATH
        validatePath();

        //ConfigFiles
        dumpConfigFiles();
    }

    /**
     * Writes all system properties to the report.
     * 
     * @throws IOException Error with file write
     */
    private void validateTargetSystem() throws IOException {
        // Entries come out in the property table's own iteration order, not sorted, and
        // java.class.path is framed by blank lines so it stands apart.
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            if (e.getKey().equals("java.class.path")) {
                writeln();
                writeln("%s: %s", e.getKey(), e.getValue());
                writeln();
            } else {
                writeln("%s: %s", e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Validate that the SPECTRUM_HOME environment variable is properly set
     * 
     * @throws IOException Error with file write
     */
    private void ValidateEnvironment() throws IOException {
        writeln();
        writeln("****** Examining environment variables ******");
        writeln();

        try {
            //ENV SPECTRUM_HOME
            teltavelHome = System.getenv("SPECTRUM_HOME");
            String logDir = System.getenv("SPECTRUM_LOGDIR");
            configFile = System.getenv("SPECTRUM_CONFIGFILENAME");

            // The path checked below is the config file when SPECTRUM_CONFIGFILENAME is set, else
            // <home>/lib/spectrum.jar when only SPECTRUM_HOME is set, else ../lib/spectrum.jar
            // relative to the working directory.
            String path = configFile;

            writeln("SPECTRUM_HOME=%s", teltavelHome);
            writeln("SPECTRUM_LOGDIR=%s", logDir);
            writeln("SPECTRUM_CONFIGFILENAME=%s", configFile);

            if (isEmpty(configFile) && !isEmpty(teltavelHome)) {
                path = teltavelHome + "/lib/spectrum.jar";
            }

            if (isEmpty(configFile) && isEmpty(teltavelHome)) {
                path = "../lib/spectrum.jar";
            }

            if (isEmpty(teltavelHome)) {
                System.out.println("SPECTRUM_HOME is not set. Are you specifying it in your code?");
            }

            // This local File hides the report writer field of the same name within this block,
            // while writeln still uses the field.
            File file = new File(path);
            if (!file.exists()) {
                writeln("WARNING: \"%s\" does not exist.", path);
                System.out.println(String.format("WARNING: \"%s\" does not exist.", path));
                // Clearing the home lets validatePath search PATH for an installation instead.
                teltavelHome = null;
            } else if (isEmpty(teltavelHome)) {
                // Derives the home from the checked path by cutting it at lib/spectrum.jar, so
                // ../lib/spectrum.jar gives ../, while a config file path without that text
                // becomes the home unchanged.
                teltavelHome = path;

                int pos = teltavelHome.indexOf("lib/spectrum.jar");
                if (pos != -1) {
                    teltavelHome = teltavelHome.substring(0, pos);
                }
            }
        } catch (Exception ex) {
            // The exception is logged with its trace and swallowed, so the remaining checks still
            // run.
            System.out.println("Failed to examine the Environment variables. Skipping this check.");
            writeln("Failed to examine the Environment variables. Skipping this check.");
            writeln(getStackTrace(ex));
        }
    }

    /**
     * Checks each PATH entry for a Spectrum SDK (spectrum.jar, also under lib) or a
     * standalone Spectrum Proxy (spectrumproxy.jar, also under bin) instance.
     * 
     * @throws IOException Error with file write
     */
    private void validatePath() throws IOException {
        writeln();
        writeln("****** Examining the PATH ******");
        writeln();

        try {
            // If PATH is unset, split throws and the catch below logs the failure, which leaves
            // teltavelHome without the ../ default.
            String env = System.getenv("PATH");

            String[] paths = env.split(File.pathSeparator);
            int instances = 0;
            int proxyInstances = 0;
            List<String> sdks = new ArrayList<String>();
            List<String> proxies = new ArrayList<String>();
            
            for (String path : paths) {
                File jar1, jar2, proxy1, proxy2;

                jar1 = new File(path, "lib/spectrum.jar");
                jar2 = new File(path, "spectrum.jar");

                // An entry holding lib/spectrum.jar is taken as the home itself, while one holding
                // spectrum.jar directly gives its parent, so /opt/sdk/lib gives /opt/sdk. Only the
                // first match sets the home, because later matches see it non-null.
                if (jar1.exists() || jar2.exists()) {
                    instances++;
                    sdks.add(String.format("Found spectrum.jar in %s", path));

                    if (teltavelHome == null) {
                        teltavelHome = jar1.exists() ? path : new File(path).getAbsoluteFile().getParent();
                    }
                } else {
                    // Proxy jars are looked for only in entries without spectrum.jar, so each
                    // entry counts toward at most one of the two totals.
                    proxy1 = new File(path, "bin/spectrumproxy.jar");
                    proxy2 = new File(path, "spectrumproxy.jar");

                    if (proxy1.exists() || proxy2.exists()) {
                        proxyInstances++;
                        proxies.add(String.format("Found spectrumproxy.jar in %s", path));

                        if (teltavelHome == null) {
                            teltavelHome = jar1.exists() ? path + "bin" : path;
                        }
                    }
                }
            }

            // Fallback so dumpConfigFiles has a directory to look in, relative to the working
            // directory.
            if (teltavelHome == null) {
                teltavelHome = "../";
            }

            for (int i=0; i<sdks.size(); i++) {
                writeln(sdks.get(i));
            }
            writeln("%d Spectrum SDK's were found in the PATH.", instances);

            for (int i=0; i<proxies.size(); i++) {
                writeln(proxies.get(i));
            }
            writeln("%d standalone Spectrum Proxies were found in the PATH.", proxyInstances);
        } catch (Exception ex) {
            System.out.println("Failed to examine the PATH. Skipping this check.");
            writeln("Failed to examine the PATH. Skipping this check.");
            writeln(getStackTrace(ex));
        }
    }

    /**
     * Dumps the contents of all the XML files in config dir to the report.
     * 
     * @throws IOException Error with file write
     */
    private void dumpConfigFiles() throws IOException {
        // Uses teltavelHome as the previous steps left it; listFiles returns null when that
        // directory is missing or cannot be listed, and the check below reports that.
        File dir = new File(teltavelHome + "/config");
        File[] files = dir.listFiles();

        if (files == null) {
            writeln("WARNING: Could not find config files.");
            System.out.println(String.format("WARNING: Could not find config files."));
            return;
        }

        List<String> filenames = new ArrayList<String>();
        for (int i=0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith(".xml")) {
                filenames.add(files[i].getAbsolutePath());
            }
        }

        for (String name : filenames) {
            // Each file has its own try, so one unreadable file is reported and the rest are still
            // dumped.
            try {
                writeln();
                writeln("\n\n====================================================================");
                writeln("Dumping config file %s", name);
                writeln("====================================================================\n");
                writeln();
                writeln(readTextFile(name));
                writeln();
            } catch (Exception e) {
                writeln("Failed to read file %s", name);
            }
        }
    }

    /**
     * Read a text file in and return the results as a String
     * 
     * @param filename The filename to read
     * @return Contents of the filename
     * @throws IOException Error with file read
     */
    private String readTextFile(String filename) throws IOException {
        FileInputStream inputStream = new FileInputStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String sep = System.getProperty("line.separator");

        try {
            StringBuffer text = new StringBuffer();
            String line;
            // Lines are rejoined with the platform separator, so the original line endings are
            // replaced and a trailing separator is added even if the file had none. Bytes are
            // decoded with the default charset.
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append(sep);
            }

            return text.toString();
        } finally {
            reader.close();
            inputStream.close();
        }
    }
}
