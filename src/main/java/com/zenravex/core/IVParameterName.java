package com.zenravex.core;

/**
 * Names of the data fields that an event can carry, each with the field name it takes in the
 * event's JSON "data" object.
 */
public enum IVParameterName {
	Value("value"),
	Action("action"),
	Text("text"),
	Index("index"),
	Currency("currency"),
	Item("item"),
	Level("level"),
	Price("price"),
	Amount("amount"),
	ScreenName("screenName"),
	VirtualCurrencyName("virtualCurrencyName");

	/** The field name written into the event's JSON. */
	public final String jsonName;

	IVParameterName(String jsonName) {
		this.jsonName = jsonName;
	}
}
