/*
 * Wraps Windows command-line tools to query and control the server's Windows service and to find a
 * running process by name, parsing their text output. Each query runs a fresh command through
 * runProcessWithOutput and searches its standard output for fixed text or a state pattern. Install
 * and uninstall run batch files and throw IllegalStateException when the expected success text is
 * missing. runProcess starts a command without waiting and drops its output.
 */
package com.calvilia.triplestore.adminconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class WindowsServiceControl
{
    /**
     * These patterns match the STATE line of sc query output, for example "STATE : 4 RUNNING",
     * with any amount of whitespace between the parts.
     */
    private static final Pattern STOPPED_SERVICE = Pattern.compile("STATE\\s+:\\s+1\\s+STOPPED");
    private static final Pattern RUNNING_SERVICE = Pattern.compile("STATE\\s+:\\s+4\\s+RUNNING");

    public static boolean isServiceInstalled() throws IOException
    {
        String output = runProcessWithOutput("sc", "query", "Triplestore Basic");
        return output.contains("SERVICE_NAME: Triplestore Basic");
    }

    public static boolean isServiceRunning() throws IOException
    {
        String output = runProcessWithOutput("sc", "query", "Triplestore Basic");
        return RUNNING_SERVICE.matcher(output.toString()).find();
    }

    public static boolean isServiceStopped() throws IOException
    {
        String output = runProcessWithOutput("sc", "query", "Triplestore Basic");
        // Unlike the other queries, this one throws when the service is not installed, so false
        // means installed but not stopped.
        if (!output.contains("SERVICE_NAME: Triplestore Basic")) throw new IllegalStateException("tsc not installed.");
        return STOPPED_SERVICE.matcher(output.toString()).find();
    }

    /**
     * Output is read to the end, so the call returns only after the command closes its output; the
     * text itself is not checked.
     */
    public static void startService() throws IOException
    {
        runProcessWithOutput("net", "start", "Triplestore Basic");
    }

    public static void stopService() throws IOException
    {
        runProcessWithOutput("net", "stop", "Triplestore Basic");
    }
    
    public static void installAsService() throws IOException
    {
        String output = runProcessWithOutput("InstallAsService.bat", "auto");
        if (!output.contains("successfully installed")) throw new IllegalStateException("TSC could not be installed as service.");
    }

    public static void uninstallAsService() throws IOException
    {
        String output = runProcessWithOutput("UninstallAsService.bat");
        if (!output.contains("Successfully uninstalled")) throw new IllegalStateException("TSC could not be uninstalled.");
    }

    public static boolean isProcessRunning(String processName) throws IOException
    {
        // With /NH and /FO CSV each line starts with the quoted image name, so the first column,
        // quotes included, is compared with the quoted process name.
        String output = runProcessWithOutput("tasklist", "/NH", "/FO", "CSV");
        String[] lines = output.split("\n");

        for (String line : lines)
        {
            String[] columns = line.split(",");
            if (columns[0].equals("\""+processName+"\"")) return true;
        }

        return false;
    }

    /**
     * Reads only standard output, until end of stream, decoding each chunk of up to 1024 bytes in
     * the platform charset. Standard error is closed unread.
     */
    public static String runProcessWithOutput(String... command) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb = pb.command(command);

        Process p = pb.start();
        try (InputStream is = p.getInputStream(); OutputStream os = p.getOutputStream(); InputStream es = p.getErrorStream())
        {
            StringBuffer output = new StringBuffer();
            byte[] buffer = new byte[1024];

            int i = 0;
            do
            {
                i = is.read(buffer);
                if (i != -1) output.append(new String(buffer, 0, i));
            } while (i != -1);
            
            return output.toString();
        }
    }

    public static void runProcess(String... command) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb = pb.command(command);
        // Starts the command without waiting for it or reading its output, which is discarded, so
        // no pipe to it stays open.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true);
        pb.start().getOutputStream().close();
    }
}
