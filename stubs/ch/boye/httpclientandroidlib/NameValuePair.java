/*
 * Replacement for httpclientandroidlib: a form field.
 */
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

	String getName();

	String getValue();
}
