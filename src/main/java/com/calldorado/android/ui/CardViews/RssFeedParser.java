/*
 * SAX handler that downloads an RSS document and turns each item element into a CardData, keeping
 * at most 20. Text is gathered in textBuffer from the last opening tag. When a title, pubDate,
 * link or description element ends, the buffer fills a field of the current item, and the end of
 * an item appends it and starts a new one. The limit works by throwing SAXException, which
 * parseFeed catches like any other error before returning the list built so far. Items pile up
 * across calls on one instance.
 */
package com.calldorado.android.ui.CardViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.calldorado.android.DebugLog;

final public class RssFeedParser extends DefaultHandler
{
	private List<CardData> items = new ArrayList<>();
	StringBuilder textBuffer = new StringBuilder();
	/**
	 * Filled field by field as tags close; replaced after each item end tag.
	 */
	private CardData currentItem = new CardData();

	private int itemCount = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// Resetting at every opening tag leaves only text read since the most recent opening tag.
		this.textBuffer = new StringBuilder();
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		// Channel-level title and link tags before the first item also land in currentItem; the
		// first item's own tags then overwrite them.
		if (localName.equalsIgnoreCase("title"))
		{
			DebugLog.log("CardNews", "title " + textBuffer.toString());
			currentItem.title = textBuffer.toString();
		} else if (localName.equalsIgnoreCase("pubDate"))
		{
			currentItem.footer = textBuffer.toString();
		} else if (localName.equalsIgnoreCase("link"))
		{
			currentItem.subtitle = textBuffer.toString();
		} else if (localName.equalsIgnoreCase("description"))
		{
			currentItem.body = textBuffer.toString();
		}

		if (localName.equalsIgnoreCase("item"))
		{
			this.items.add(currentItem);
			currentItem = new CardData();
			itemCount++;
			// Throwing on the 20th item stops the parse at once; parseFeed treats it like a parse
			// error.
			if (itemCount >= 20)
			{
				throw new SAXException();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text may arrive in several chunks for one element, so each chunk is appended.
		this.textBuffer.append(new String(ch, start, length));
	}

	public List<CardData> parseFeed(String url)
	{
		try
		{
			DebugLog.log("CardNews", "get feeds");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes localName non-empty, which endElement depends on.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Do not resolve external entities from the feed
			try
			{
				// Turns off external entities; a parser that does not support these features keeps
				// its defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e)
			{
				// Feature not supported by this parser, continue with its defaults
			}
			URL feedUrl = new URL(url);
			reader.setContentHandler(this);
			// The stream is closed when parsing ends or throws.
			try (InputStream in = feedUrl.openStream())
			{
				InputSource is = new InputSource(in);
				reader.parse(is);
			}
		} catch (IOException e)
		{
			DebugLog.log("CardNews", "IOException");
		} catch (SAXException e)
		{
			DebugLog.log("CardNews", "SAXException");
		} catch (ParserConfigurationException e)
		{
			DebugLog.log("CardNews", "ParserConfigurationException");
		}

		// Returns the partial list after any caught error, an empty list if nothing parsed.
		return items;
	}


}
