package com.bririrex.app.sdk.player;

/**
 * Unchecked exception for player errors, so callers may catch it around any open call. It adds
 * no fields.
 */
public class PlayerException extends RuntimeException {

}
