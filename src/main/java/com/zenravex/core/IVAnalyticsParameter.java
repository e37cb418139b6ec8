package com.zenravex.core;

import org.json.JSONObject;

/**
 * One named value of an event. IVAnalytics writes value into the request body as it is, so value
 * holds its JSON text: a String quoted and escaped, a number or boolean as written.
 */
public class IVAnalyticsParameter {
	public final String key;
	public final String value;

	private IVAnalyticsParameter(String key, String jsonValue) {
		this.key = key;
		this.value = jsonValue;
	}

	public IVAnalyticsParameter(IVParameterName name, String value) {
		this(name.jsonName, JSONObject.quote(value));
	}

	public IVAnalyticsParameter(IVParameterName name, int value) {
		this(name.jsonName, String.valueOf(value));
	}

	public IVAnalyticsParameter(IVParameterName name, float value) {
		this(name.jsonName, String.valueOf(value));
	}

	public IVAnalyticsParameter(IVParameterName name, boolean value) {
		this(name.jsonName, String.valueOf(value));
	}
}
