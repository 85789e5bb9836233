/*
 * Static helper with one method that reads /proc/cpuinfo line by line into a single string.
 */
package chat.colombia.net;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the processor description of the device from /proc/cpuinfo.
 */
public class CpuInfo {

    /**
     * Returns the lines of /proc/cpuinfo joined by newlines, or "" when it can't be read.
     */
    public static String readCpuInfo() {
        StringBuilder info = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a non-empty result always ends with '\n'.
                info.append(line).append('\n');
            }
            reader.close();
        } catch (Exception ignored) {
        }
        return info.toString();
    }
}
