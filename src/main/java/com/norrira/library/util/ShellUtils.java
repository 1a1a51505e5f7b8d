/*
 * Runs shell commands by starting one sh or su process, writing each command and a newline to its
 * input, and then writing exit. It returns the exit code and, when asked, the standard and error
 * output. CommandResult carries the three values back; the output fields are null when output was
 * not requested or the command list was empty.
 */
package com.norrira.library.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    public static class CommandResult {
        /**
         * 结果码
         **/
        public int exitCode;
        /**
         * 成功结果
         **/
        public String output;
        /**
         * 失败结果
         **/
        public String errorOutput;

        public CommandResult(int result, String output, String errorOutput) {
            this.exitCode = result;
            this.output = output;
            this.errorOutput = errorOutput;
        }
    }

    /**
     * 执行命令
     *
     * @param command         命令
     * @param root            是否需要root权限执行
     */
    public static CommandResult execCommand(String command, boolean root) {
        return execCommands(new String[]{command}, root, true);
    }

    /**
     * 执行命令
     *
     * @param commands        命令数组
     * @param root            是否需要root权限执行
     * @param needResultMsg   是否需要结果消息
     */
    public static CommandResult execCommands(String[] commands, boolean root, boolean needResultMsg) {
        // -1 is returned when there are no commands or when an exception occurs before waitFor
        // completes.
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        DataOutputStream os = null;
        BufferedReader strResultReader = null;
        BufferedReader errorResultReader = null;
        StringBuilder strResultBuilder = null;
        StringBuilder errorResultBuilder = null;

        try {
            process = Runtime.getRuntime().exec(root ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped; command bytes use the platform default charset.
                if (command == null) continue;
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            // The trailing exit makes the shell end after the commands, so the reads below reach
            // end of stream.
            os.writeBytes("exit\n");
            os.flush();

            // The output is read before waiting for the exit, so a long output cannot fill the pipe
            // and block the command.
            if (needResultMsg) {
                strResultBuilder = new StringBuilder();
                errorResultBuilder = new StringBuilder();
                strResultReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errorResultReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                String s;
                // Standard output is read to its end before the error stream. Lines are joined
                // with "\n" and no trailing newline, so "a\nb\n" becomes "a\nb".
                while ((s = strResultReader.readLine()) != null) {
                    if (strResultBuilder.length() > 0) strResultBuilder.append("\n");
                    strResultBuilder.append(s);
                }
                while ((s = errorResultReader.readLine()) != null) {
                    if (errorResultBuilder.length() > 0) errorResultBuilder.append("\n");
                    errorResultBuilder.append(s);
                }
            } else {
                // Without result messages, standard output is still drained and discarded, and
                // both output fields stay null.
                byte[] buffer = new byte[1024];
                while (process.getInputStream().read(buffer) != -1) ;
            }

            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed and the process destroyed on every path, failures included.
            IoUtils.closeAll(os, strResultReader, errorResultReader);
            if (process != null) {
                process.destroy();
            }
        }

        return new CommandResult(result, strResultBuilder == null ? null : strResultBuilder.toString(), errorResultBuilder == null ? null : errorResultBuilder.toString());
    }

}
