package com.bririrex.app.ui.activity;

/**
 * The legacy album's file screen (GlobalConfig.usesLegacyAlbum()): the same day list, opened from
 * a camera's album with "is_from_camerasfragment" so the camera's linked album is listed too.
 */
public class AlbumThumbActivity2New extends AlbumThumbActivity {
}
