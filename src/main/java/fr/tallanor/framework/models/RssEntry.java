/*
 * Builds one feed item from a tag-to-text map, looking each field up under the key names held in
 * an RssKeyConfig, so feeds with different tag names share this class. A key that is missing
 * leaves its field null. The raw date text is kept, and it is also parsed into a Date with the
 * config's pattern.
 */
package fr.tallanor.framework.models;

import fr.tallanor.framework.rss.RssKeyConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RssEntry
{
	String title;
	String link;
	String dateString;
	Date date;
	String language;
	String creator;
	String content;
	String description;
	
	public RssEntry(HashMap<String, String> entryMap, RssKeyConfig keyConfig)
	{
		title = entryMap.get(keyConfig.KEY_TITLE);
		link = entryMap.get(keyConfig.KEY_LINK);
		dateString = entryMap.get(keyConfig.KEY_DATE);
		language = entryMap.get(keyConfig.KEY_LANGUAGE);
		creator = entryMap.get(keyConfig.KEY_CREATOR);
		content = entryMap.get(keyConfig.KEY_CONTENT);
		description = entryMap.get(keyConfig.KEY_DESCRIPTION);
		
		
		// Locale.FRANCE sets how month or day names in the pattern are matched, so such names in
		// the feed must be French to parse.
		SimpleDateFormat formatter = new SimpleDateFormat(keyConfig.DATE_FORMAT, Locale.FRANCE);
		try
		{
			// Without a date or on a parse failure date stays null and only dateString is kept.
			if (dateString != null)
				date = formatter.parse(dateString);
		}
		catch (ParseException e)
		{
			// The failure is only printed; construction still succeeds.
			e.printStackTrace();
		}
	}

	public String getDescription()
	{
		return description;
	}

	public String getContent()
	{
		return content;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLink()
	{
		return link;
	}

	public Date getDate()
	{
		return date;
	}
	
	public String getDateString()
	{
		return dateString;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getCreator()
	{
		return creator;
	}
	
	
	
}
