/*
 * Plain holder for the feed tag names and the date format that parsing uses.
 */
package fr.tallanor.framework.rss;

public class RssKeyConfig {
	public String KEY_TITLE;
	public String KEY_CONTENT;
	public String KEY_CREATOR;
	public String KEY_DATE;
	public String KEY_DESCRIPTION;
	public String KEY_LANGUAGE;
	public String KEY_LINK;
	public String DATE_FORMAT;
}
