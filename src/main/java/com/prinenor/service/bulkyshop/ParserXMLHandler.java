/*
 * SAX handler that turns each item element into an Item and collects them in the list that getData
 * returns. Attributes of item fill the new Item; img, detail and confirmessage elements write into
 * the most recent item, so they must come after an item start. Detail URLs and confirmation
 * messages are taken for the device language when present, with the en variant held aside and
 * applied at the item's end when none matched.
 */
package com.prinenor.service.bulkyshop;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserXMLHandler extends DefaultHandler 
{

	/**
	 * Item being filled; replaced at each item start and added to entries at its end.
	 */
	private Item currentFeed;
	/**
	 * Reset at every element start and appended to by characters.
	 */
	private StringBuffer buffer;
	private ArrayList entries;
	private boolean inItem;
	/**
	 * Reset at each item start so fallbacks never carry over from one item to the next.
	 */
	private String url_detail_en;
	private String message_en;
    private static final String ITEM = "item";
    private static final String IMG = "img";
    private static final String DETAIL = "detail";
    private static final String CONFIRMESSAGE = "confirmessage";
	
	public void processingInstruction (String target, 
            String data) 
throws SAXException {
		super.processingInstruction(target, data);
	}
	
@Override
public void startDocument() throws SAXException {
super.startDocument();

// A fresh list per parse, so getData returns only the items of the latest document.
entries = new ArrayList();
}

@Override
public void startElement( String uri, 
              String localName, 
              String name, 
              Attributes attributes) 
throws SAXException {
	
	
	String temp;
	buffer = new StringBuffer();
	
	if( localName.equalsIgnoreCase(ITEM) ){
		
		currentFeed = new Item();
		url_detail_en="";
		message_en="";
		inItem= true;

		// item attributes: id, productid, consummable, free, title, price
		temp = attributes.getValue( "id" );
		if (temp != null )
		{
			// A non-numeric id throws NumberFormatException out of the parse.
			currentFeed.itemid=Integer.parseInt(temp); 
		}
		temp = attributes.getValue("productid");
		if (temp != null) currentFeed.setProductid(temp);
		
		temp = attributes.getValue("consummable");
		if (temp != null) 
		   { 
			// "true" in any case gives CONSUMMABLE, any other value NONCONSUMMABLE, and a missing
			// attribute leaves NONE.
			if (temp.equalsIgnoreCase("true")) currentFeed.setType(Item.BULKYSHOP_ITEM_TYPE_CONSUMMABLE);
			else currentFeed.setType(Item.BULKYSHOP_ITEM_TYPE_NONCONSUMMABLE);
		   }
		
		temp = attributes.getValue( "free" );
		if ((temp != null)&&(temp.equalsIgnoreCase("true")))
		   { 
			   currentFeed.setbFree(true);
		   }
		
		temp = attributes.getValue("title");
		if (temp != null) currentFeed.setTitle(temp);
		
		temp = attributes.getValue("price");
		// Only the display string is set; pricenumber stays 0.0.
		if (temp != null) currentFeed.setPrice(temp);
		
	}

	if( localName.equalsIgnoreCase(IMG))
	{
			temp = attributes.getValue("url");
			if (temp != null) currentFeed.setUrl_img(temp);
			
	}
	
	if( localName.equalsIgnoreCase(DETAIL )){
			temp = attributes.getValue("lang");
			if (temp!=null)
			{ if (temp.equalsIgnoreCase("en"))
			   {
				 String url = attributes.getValue("url");
				 if (url != null) url_detail_en=url;
			   }
			  // When the device language is en, both branches run and the URL is also set
			  // directly. Example: on a fr device, lang="en" with url A and lang="fr" with url B
			  // gives B; with only the en entry, A is applied at the item's end.
			  if (temp.equalsIgnoreCase(Locale.getDefault().getLanguage()) )
			   {
				 temp = attributes.getValue("url");
				 if (temp != null) currentFeed.setUrl_detail(temp);
			   }
			}
	}
	
	if( localName.equalsIgnoreCase(CONFIRMESSAGE) )
	{
		temp = attributes.getValue("lang");
		if (temp!=null)
		{ if (temp.equalsIgnoreCase("en"))
		  {
			 String message = attributes.getValue("message");
			 if (message != null) message_en=message;
		  }
		  if (temp.equalsIgnoreCase(Locale.getDefault().getLanguage()) )
		  {
			 temp = attributes.getValue("message");
			 if (temp != null) currentFeed.setMessageok(temp);
		  }
		}
		
	}
	
}
@Override
public void endElement(String uri, 
              String localName, 
              String name) 
throws SAXException {

	if( localName.equalsIgnoreCase( ITEM ) ){
		
		// Done at the end so a device-language entry wins whether it comes before or after the en
		// entry.
		if(currentFeed.getUrl_detail()==null) {currentFeed.setUrl_detail(url_detail_en);}
		if (currentFeed.getMessageok()==null) { currentFeed.setMessageok(message_en); }
	
		
		entries.add(currentFeed);
		inItem=false;
        } 
}
@Override
public void characters(char[] ch, 
              int start, 
              int length) 
throws SAXException {
	String reading = new String( ch, start, length );
	if( this.buffer != null ) {
		this.buffer.append(reading);    
}
}

/**
 * Null until a document has been started.
 */
public ArrayList getData(){
return entries;
}

}
