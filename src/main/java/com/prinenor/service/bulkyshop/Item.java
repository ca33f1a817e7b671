/*
 * Holds one shop item's catalogue and state fields, mostly behind plain getters and setters, with
 * integer type codes and a validity check. The three-argument setPrice derives the free flag from
 * the numeric price, which keeps the two consistent for isValid, while the full constructor and
 * the single setters store values as given. Fields are protected, so classes in this package, such
 * as the XML parser, may write them directly.
 */
package com.prinenor.service.bulkyshop;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Locale;

public class Item { 
	/**
	 * Codes for the type field; NONE is the default, and only CONSUMMABLE and NONCONSUMMABLE have
	 * their own test methods.
	 */
	public static final int BULKYSHOP_ITEM_TYPE_NONE = 0;
	public static final int BULKYSHOP_ITEM_TYPE_SUBSCRIPTION = 1;
	public static final int BULKYSHOP_ITEM_TYPE_CONSUMMABLE = 2;
	public static final int BULKYSHOP_ITEM_TYPE_NONCONSUMMABLE = 3;

		protected int itemid;				//internal code for item
		protected String title;				//title 
		protected String description=null;			//description
		protected String productid=null;			//Product ID
		protected String price;				//formatted price (for show)
		/**
		 * Numeric price read by isValid; setPrice(String) leaves it alone, and only the
		 * constructor, setPricenumber and the three-argument setPrice change it.
		 */
		protected float pricenumber=0.0f;		//price in local currency
		/**
		 * Taken from the device's default locale when the item is built, e.g. "en", until a two-
		 * or three-argument setPrice or the full constructor replaces it.
		 */
		protected String priceLocale=Locale.getDefault().getLanguage();
		protected String messageok=null;			//message when buy OK
		protected int type=BULKYSHOP_ITEM_TYPE_NONE;
		protected int catid=0;				//category
		protected java.util.Date	itemdate=null;			//date for item
		protected String url_img;			//Url for image
		protected String url_detail=null;			//Url for detail link (if used)
		protected String url_video=null;			//Url for video link (if used)
		protected boolean bUpdated=false;				//updated flag
		protected boolean bPromo=false;				//promo flag
		protected boolean bBought=false;				//bought flag
		protected boolean bFree=false;				//Free item
		protected boolean bDisabled=false;			//disabled flag
		protected boolean bHidden=false;			//flag for hidden item
		/**
		 * Package-private, so package code can set it without setImg.
		 */
		Bitmap img;

		public Item(){}
		
		public int getItemid() {
			return itemid;
		}
		public void setItemid(int itemid) {
			this.itemid = itemid;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getProductid() {
			return productid;
		}
		public void setProductid(String productid) {
			this.productid = productid;
		}
		public String getPrice() {
			return price;
		}
		public void setPrice(String price) {
			this.price = price;
		}
		public float getPricenumber() {
			return pricenumber;
		}
		public void setPricenumber(float pricenumber) {
			this.pricenumber = pricenumber;
		}
		public String getPriceLocale() {
			return priceLocale;
		}
		public void setPriceLocale(String priceLocale) {
			this.priceLocale = priceLocale;
		}
		public String getMessageok() {
			return messageok;
		}
		public void setMessageok(String messageok) {
			this.messageok = messageok;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getCatid() {
			return catid;
		}
		public void setCatid(int catid) {
			this.catid = catid;
		}
		public java.util.Date getItemdate() {
			return itemdate;
		}
		public void setItemdate(java.util.Date itemdate) {
			this.itemdate = itemdate;
		}
		public String getUrl_img() {
			return url_img;
		}
		public void setUrl_img(String url_img) {
			this.url_img = url_img;
		}
		public String getUrl_detail() {
			return url_detail;
		}
		public void setUrl_detail(String url_detail) {
			this.url_detail = url_detail;
		}
		public String getUrl_video() {
			return url_video;
		}
		public void setUrl_video(String url_video) {
			this.url_video = url_video;
		}
		public boolean isUpdated() {
			return bUpdated;
		}
		public void setbUpdated(boolean bUpdated) {
			this.bUpdated = bUpdated;
		}
		public boolean isPromo() {
			return bPromo;
		}
		public void setbPromo(boolean bPromo) {
			this.bPromo = bPromo;
		}
		public boolean isBought() {
			return bBought;
		}
		public void setbBought(boolean bBought) {
			this.bBought = bBought;
		}
		public boolean isFree() {
			return bFree;
		}
		public void setbFree(boolean bFree) {
			this.bFree = bFree;
		}
		public boolean isDisabled() {
			return bDisabled;
		}
		public void setbDisabled(boolean bDisabled) {
			this.bDisabled = bDisabled;
		}
		public boolean isHidden() {
			return bHidden;
		}
		public void setbHidden(boolean bHidden) {
			this.bHidden = bHidden;
		}
		public Bitmap getImg() {
			return img;
		}
		public void setImg(Bitmap img) {
			this.img = img;
		}

		
		//check if item is good 
		//(productID and title not null, price not 0 unless free, no price when free, not hidden)
		public boolean isValid()
		{	boolean res=true;
			
			// Each check only clears res, so any single failure makes the item invalid. Examples:
			// pricenumber 0.0 with bFree false fails; 1.5 with bFree true fails; 0.0 with bFree
			// true passes if productid and title are set and the item is not hidden.
			if (productid==null) res=false;
			if (title==null) res=false;
			if ((pricenumber==0.f)&&(bFree==false)) res=false;
			if ((pricenumber>0)&&(bFree==true)) res=false;
			if (bHidden==true) res=false;
			
			return res;
		}
		
		/**
		 * bDBUpdated fills bUpdated; bFree is stored as passed, not derived from pricenumber.
		 */
		public Item(int id, String title, String description, String productid, String price, float pricenumber, String priceLocale, 
						String messageok, int type, int catid, java.util.Date itemdate, String url_img, String url_detail, String url_video,
						boolean bDBUpdated, boolean bPromo, boolean bBought, boolean bFree, boolean bDisabled, boolean bHidden)
		{
			super();
			this.itemid=id;
			this.title=title;
			this.description=description;
			this.productid=productid;
			this.price=price;
			this.pricenumber=pricenumber;
			this.priceLocale=priceLocale;
			this.messageok=messageok;
			this.type=type;
			this.catid=catid;
			this.itemdate=itemdate;
			this.url_img=url_img;
			this.url_detail=url_detail;
			this.url_video=url_video;
			this.bUpdated=bDBUpdated;
			this.bPromo=bPromo;
			this.bBought=bBought;
			this.bFree=bFree;
			this.bDisabled=bDisabled;
			this.bHidden=bHidden;	
		}
		
		public boolean isConsummable()
		{
			// False for NONE and SUBSCRIPTION too, so isConsummable and isNonConsummable are not
			// complements.
			if (type==BULKYSHOP_ITEM_TYPE_CONSUMMABLE) return true; 
			else return false;
		}

		public boolean isNonConsummable()
		{
			if (type==BULKYSHOP_ITEM_TYPE_NONCONSUMMABLE) return true; 
			else return false;
		}
		
		
		public void setPrice(String price, String locale)
		{
			// Leaves pricenumber and bFree unchanged.
			this.price = price;
			this.priceLocale = locale;
		}
			
		public void setPrice(String price, String locale, float pricenumber)
		{
			setPrice(price, locale);
			this.pricenumber=pricenumber;
			// Example: 0.0 sets bFree true and 0.99 sets it false; either way both of isValid's
			// price checks pass.
			this.bFree=(pricenumber==0.f)?true:false;
		}	
}
