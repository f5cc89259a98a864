package com.facebook.login;

/** Stand-in for the Facebook SDK's sign-in result (never produced: every sign-in is cancelled). */
public class LoginResult {
}
