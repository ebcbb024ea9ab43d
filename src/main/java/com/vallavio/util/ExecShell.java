package com.vallavio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a fixed shell command and returns its output lines.
 */
public class ExecShell {

    private static final String TAG = ExecShell.class.getSimpleName();

    public enum SHELL_CMD {
        /** Prints the path of the su binary when there is one on the PATH. */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        final String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    /**
     * The command's output lines, or null when the command cannot run or prints nothing (Root
     * treats any non-null result as "found").
     */
    public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
        Process process;
        try {
            process = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception e) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            in.close();
            process.waitFor();
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            process.destroy();
        }
        return lines.isEmpty() ? null : lines;
    }
}
