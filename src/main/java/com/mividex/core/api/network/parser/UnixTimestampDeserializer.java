/*
 * Jackson deserializer that turns a JSON number of Unix-epoch seconds into a Date; when the value
 * cannot be read as a long it logs the message and returns null.
 */
package com.mividex.core.api.network.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.mividex.core.api.utils.Log;

import java.io.IOException;
import java.util.Date;

public class UnixTimestampDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		Date date = null;
		try {
			Long timestamp = jp.getLongValue();
			// Date expects milliseconds, so the seconds are scaled, for example 5 becomes 5000.
			date = new Date(timestamp * 1000);
		} catch (Exception ex) {
			Log.e("UnixTimestampDeserializer", ex.getMessage());
		}
		return date;
	}
}
