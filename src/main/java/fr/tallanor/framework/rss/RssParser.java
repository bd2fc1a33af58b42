/*
 * Downloads a feed with a GET request and turns each item element into an RssEntry. The
 * constructor builds the request and attaches requestListener to it. start() runs the request.
 * When the response arrives, the body is parsed as DOM and the direct children of each item are
 * matched against the RssKeyConfig tag names. The matched text goes into a map that builds one
 * entry per item. The entries are kept for getEntries(), and the RssListener is then told of
 * success or failure.
 */
package fr.tallanor.framework.rss;

import android.util.Log;

import fr.tallanor.framework.models.RssEntry;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequest.ISUHttpRequestListener;
import fr.tallanor.framework.net.ISUHttpRequest.Method;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RssParser {
	public interface RssListener{
		public void onRssReceived(RssParser rssParser);
		public void onRssFailed(RssParser rssParser);
	}
	ISUHttpRequest request;
	String rssUrl;
	RssListener listener;
	RssKeyConfig keyConfig;
	
	/**
	 * Stays null until the first response arrives; it is then replaced by a new list on every
	 * completion.
	 */
	ArrayList<RssEntry> entries;
	
	ISUHttpRequestListener requestListener = new ISUHttpRequestListener() {
		
		@Override
		public void onISUHttpRequestFailed(String error) {
			// The error text is dropped; the listener receives only the parser.
			listener.onRssFailed(RssParser.this);
		}
		
		@Override
		public void onISUHttpRequestCompleted(ISUHttpRequest request) {
			boolean success = false;
			// A fresh list is made before parsing, so a failed parse leaves getEntries() with an
			// empty list rather than the previous feed.
			entries = new ArrayList<RssEntry>();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// the feed comes from the network: do not resolve external entities
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				// The features are set first because a factory applies its settings to the
				// builders it creates afterwards.
				DocumentBuilder db = dbf.newDocumentBuilder();
				// A feed that is not sent as text (e.g. application/rss+xml) comes as a stream.
				InputSource in = request.getResult() != null ? new InputSource(new StringReader(request.getResult())) : new InputSource(request.getInputStream());
				Document doc = db.parse(in);
				if(doc != null && doc.hasChildNodes())
				{
					// Merging adjacent text nodes keeps getTextContent() from returning a value
					// split across nodes.
					doc.getDocumentElement().normalize();
					NodeList channel = doc.getElementsByTagName("channel");
					if(channel != null)
					{
						// Items are searched across the whole document, not only inside the
						// channel element.
						NodeList items = doc.getElementsByTagName("item");
						
						Log.d("RssParser", "items : "+items.getLength());
						HashMap<String, String> hash = new HashMap<String, String>();
						for (int i = 0; i < items.getLength(); i++) {
							hash.clear();
							NodeList child = items.item(i).getChildNodes();
							// Only direct children of an item are checked, and names must match
							// exactly. If an item has two title children, the second put
							// overwrites the first, so the last one's text is kept.
							for (int j = 0; j < child.getLength(); j++) {
								Node elem = child.item(j);
								if(elem.getNodeName().compareTo(keyConfig.KEY_TITLE) == 0)
								{
									hash.put(keyConfig.KEY_TITLE, elem.getTextContent());
									Log.d("RssParser", "item : " +i+" "+elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_CONTENT) == 0)
								{
									hash.put(keyConfig.KEY_CONTENT, elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_CREATOR) == 0)
								{
									hash.put(keyConfig.KEY_CREATOR, elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_DATE) == 0)
								{
									hash.put(keyConfig.KEY_DATE, elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_DESCRIPTION) == 0)
								{
									hash.put(keyConfig.KEY_DESCRIPTION, elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_LANGUAGE) == 0)
								{
									hash.put(keyConfig.KEY_LANGUAGE, elem.getTextContent());
								}
								else if(elem.getNodeName().compareTo(keyConfig.KEY_LINK) == 0)
								{
									hash.put(keyConfig.KEY_LINK, elem.getTextContent());
								}
							}
							entries.add(new RssEntry(hash,keyConfig));
							
						}
					}
					
				}
				// Reached even when the document has no items; that case counts as success with an
				// empty list.
				success = true;
			}
			catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			finally
			{
				// Every completion gives exactly one callback. An unchecked exception skips
				// success, so onRssFailed is called and the exception still propagates.
				if(success)
					listener.onRssReceived(RssParser.this);
				else
					listener.onRssFailed(RssParser.this);
			}
		}
	};

	public RssParser(String rssUrl, RssKeyConfig keyConfig, RssListener listener) {
		this.rssUrl = rssUrl;
		this.listener = listener;
		this.keyConfig = keyConfig;
		request = new ISUHttpRequest(rssUrl);
		request.setMethod(Method.GET);
		request.setISUHttpRequestListener(requestListener);	
		
	}
	
	public ArrayList<RssEntry> getEntries()
	{
		return entries;
	}
	
	public void start()
	{
		request.execute();
	}
}
