// Stand-in for Minecraft's GsonHelper: typed reads of JSON values that fail with the member's name.
package net.minecraft.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public class GsonHelper {
	public static JsonObject convertToJsonObject(JsonElement element, String name) {
		if(element != null && element.isJsonObject())
			return element.getAsJsonObject();
		// These messages print the value itself, where Minecraft's name only its kind, such as an
		// array.
		throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
	}

	public static int convertToInt(JsonElement element, String name) {
		if(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber())
			return element.getAsInt();
		throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + element);
	}

	public static String convertToString(JsonElement element, String name) {
		if(element != null && element.isJsonPrimitive())
			return element.getAsString();
		throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
	}

	public static <T> T fromJson(Gson gson, Reader reader, Class<T> type) {
		T result = gson.fromJson(reader, type);
		if(result == null)
			throw new JsonParseException("JSON data was null or empty");
		return result;
	}
}
