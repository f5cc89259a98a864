/*
 * Holds one CDN path per file kind, filled in by parsing a bracketed "[NAME:path]" config string
 * into the matching constants.
 */
package com.bririrex.app.sdk.bz.cloud;

public enum CloudFileKind {
    IMG, VIDEO, GPS, GIMG, DRIVE, AVATAR;
    public String cdnPath;

    /**
     * Example: "[IMG:a][GPS:b]" splits on "]" into "[IMG:a" and "[GPS:b", which sets IMG to a and
     * GPS to b; names that match no constant are skipped.
     */
    public static void parseCdnConfig(String config) {
        CloudFileKind[] values = values();
        String[] parts = config.split("]");
        for (String part : parts) {
            part = part.replace("[", "").replace("]", "");
            String[] pair = part.split(":");
            for (CloudFileKind value : values) {
                if (value.name().equals(pair[0])) {
                    value.cdnPath = pair[1];
                    break;
                }
            }
        }
    }
}
