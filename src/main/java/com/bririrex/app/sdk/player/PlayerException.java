package com.bririrex.app.sdk.player;

/**
 * Checked exception for player errors. It adds no fields.
 */
public class PlayerException extends Exception {

}
