/*
 * Stand-in for the Facebook Android SDK (see Facebook.java): an error of the sign-in screen.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
