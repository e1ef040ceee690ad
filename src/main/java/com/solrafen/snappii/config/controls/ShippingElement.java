/*
 * A value holder for one shipping rule: country code, shipping type, price range bounds and price.
 * All five are kept as strings that start empty. GetFromJson builds one from a JSON object.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class ShippingElement {

	private String countryCode = "";
	private String shippingType = "";
	private String beginPriceRange = "";
	private String endPriceRange = "";
	private String shippingPrice = "";
	
	public void setCountryCode( String countryCode ) {
		this.countryCode = countryCode;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setShippingType( String shippingType ) {
		this.shippingType = shippingType;
	}
	
	public String getShippingType() {
		return shippingType;
	}
	
	public void setBeginPriceRange( String beginPriceRange ) {
		this.beginPriceRange = beginPriceRange;
	}
	
	public String getBeginPriceRange() {
		return beginPriceRange;
	}
	
	public void setEndPriceRange( String endPriceRange ) {
		this.endPriceRange = endPriceRange;
	}
	
	public String getEndPriceRange() {
		return endPriceRange;
	}
	
	public void setShippingPrice( String shippingPrice ) {
		this.shippingPrice = shippingPrice;
	}
	public String getShippingPrice() {
		return shippingPrice;
	}
	
	/**
	 * All five keys must be present; a missing one makes obj.get return null and the getAsString
	 * call then fails. Values are stored as text without any numeric parsing, so "10" and "10.00"
	 * stay distinct.
	 */
	public static ShippingElement GetFromJson(final JsonObject obj) {
		final ShippingElement ship =  new ShippingElement();
		ship.setBeginPriceRange(obj.get("beginPriceRange").getAsString());
		ship.setCountryCode(obj.get("countryCode").getAsString());
		ship.setEndPriceRange(obj.get("endPriceRange").getAsString());
		ship.setShippingPrice(obj.get("shippingPrice").getAsString());
		ship.setShippingType(obj.get("shippingType").getAsString());
		return ship;
	}
	
}
