/*
 * A product with a fixed sku; setProductInfo fills its title, description, formatted price and
 * numeric price together.
 */
package com.lanmenix.RSEngine;

/**
 * A store product as the engine gets it.
 */
public class RSEngineInAppProductInfo {
	public final String sku;
	public String title;
	public String description;
	public String price;
	public float priceValue;

	public RSEngineInAppProductInfo(String sku) {
		this.sku = sku;
	}

	public void setProductInfo(String title, String description, String price, float priceValue) {
		this.title = title;
		this.description = description;
		this.price = price;
		this.priceValue = priceValue;
	}
}
