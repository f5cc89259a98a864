/*
 * Builds command strings that end in a checksum field. The body and the number field are joined
 * first, then "check:" is appended with a weighted byte sum of everything before it.
 */
package com.bririrex.app.sdk.bz.device3;

/**
 * Builder class that constructs a signed command string.
 */
public class SignedCommandBuilder {

    public static String buildCommand() {
        return buildSignedCommand("", "");
    }

    public static String buildDefaultCommand() {
        return buildSignedCommand("", "");
    }

    private static String buildSignedCommand(String commandBase, String content) {
        String command = "".replace("{event}", commandBase);
        command = command + "number:{number},".replace("{number}", content);
        command = command + "check:{check}".replace("{check}", String.valueOf(computeChecksum(command)));
        return command;
    }

    /**
     * Each default-charset byte is multiplied by its 1-based position, so "ab" gives 1*97 + 2*98 =
     * 293. Bytes above 127 count as negative.
     */
    private static int computeChecksum(String s) {
        if ((s == null) || (s.length() == 0)) {
            return 0;
        }
        byte[] bytes = s.getBytes();
        int checksum = 0;
        for (int i = 0; i < bytes.length; i++) {
            checksum += (i + 1) * bytes[i];
        }
        return checksum;
    }
}
