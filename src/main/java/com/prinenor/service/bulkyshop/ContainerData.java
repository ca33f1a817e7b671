package com.prinenor.service.bulkyshop;

import android.content.Context;
import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class ContainerData 
{
	  
    public static Context context;

    /**
     * Parses the XML content of the store items and returns the items found, or null if the parsing failed.
     */
    public static ArrayList getFeeds(String string) 
    {
      ArrayList entries = null;
      ParserXMLHandler handler = new ParserXMLHandler();				// Instanciation of a Items parser

      try 
      {
    	  // Parses the whole string synchronously. On a SAXException the method returns null
    	  // instead of a list.
    	  Xml.parse(string, handler);					// Parsing the entire XML file with the handler
          entries = handler.getData();
      } 
      catch (SAXException e) 
      {
    	  e.printStackTrace();
      }
         
      return entries;
    }

}
