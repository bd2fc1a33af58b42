// Stand-in for the old Facebook Android SDK (com.facebook.android): the dialog error type
// DialogListener receives; the stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {
}
