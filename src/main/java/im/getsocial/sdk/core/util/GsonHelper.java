package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import im.getsocial.sdk.core.resource.ParsingException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

/**
 * This class contains a singleton instance of google-gson JsonParser and a shared {@link Gson} instance. It is advised to use the helper-methods provided by
 * this class in order to read JSON values, so that callers do not depend on the underlying parser directly.
 */
public class GsonHelper {

    private static final JsonParser gsonParser = new JsonParser();
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The shared Gson writes null fields as explicit JSON nulls instead of leaving them out.
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
    }

    /**
     * Get boolean value from JsonElement. If the element does not embed value boolean, this method returns the provided defaultValue instead.
     */
    public static boolean asBoolean(JsonElement jsonElement, boolean defaultValue) {
        return !isNull(jsonElement) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isBoolean() ?
                jsonElement.getAsBoolean() : defaultValue;
    }
    
    /**
     * Get int value from JsonElement. If the element does not embed a numeric value, this method returns the provided defaultValue instead.
     */
    public static int asInt(JsonElement jsonElement, int defaultValue) {
        // Only JSON numbers are accepted; the numeric string "5" yields defaultValue. The number
        // is narrowed with intValue, so 3.9 becomes 3.
        return !isNull(jsonElement) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isNumber() ?
                jsonElement.getAsJsonPrimitive().getAsNumber().intValue() : defaultValue;
    }

    /**
     * Get JsonArray from JsonElement. If the element does not embed value JsonArray, this method returns the provided defaultValue instead.
     */
    public static JsonArray asJsonArray(final JsonElement jsonElement, JsonArray defaultValue) {
        return !isNull(jsonElement) && jsonElement.isJsonArray() ? jsonElement.getAsJsonArray() : defaultValue;
    }

    /**
     * Get JsonObject from JsonElement. If the element does not embed value JsonObject, this method returns the provided defaultValue instead.
     */
    public static JsonObject asJsonObject(final JsonElement jsonElement, JsonObject defaultValue) {
        return !isNull(jsonElement) && jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : defaultValue;
    }

    /**
     * Get long value from JsonElement. If the element does not embed value convertible to long, this method returns the provided defaultValue instead.
     */
    public static long asLong(JsonElement jsonElement, long defaultValue) {
        // Unlike asInt, this also accepts numeric strings, so "42" yields 42. A number 3.5 becomes
        // 3, but the string "3.5" does not parse and yields defaultValue.
        return !isNull(jsonElement) && jsonElement.isJsonPrimitive() && canConvertToLong(jsonElement) ? jsonElement.getAsLong() : defaultValue;
    }

    /**
     * Get String value from JsonElement. If the element does not embed value String, this method returns the provided defaultValue instead.
     */
    public static String asString(JsonElement jsonElement, final String defaultValue) {
        return !isNull(jsonElement) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString() ? jsonElement.getAsString() : defaultValue;
    }

    public static boolean canConvertToInt(final JsonElement jsonElement) {
        boolean result = false;
        // Success is judged only by getAsInt not throwing, so a null element, JsonNull or object
        // gives false, while a numeric string such as "12" and a one-element array such as [12]
        // give true.
        try {
            jsonElement.getAsInt();
            result = true;
        } catch (Exception any) {
            // ignore
        }
        return result;
    }

    public static boolean canConvertToLong(final JsonElement jsonElement) {
        boolean result = false;
        try {
            jsonElement.getAsLong();
            result = true;
        } catch (Exception any) {
            // ignore
        }
        return result;
    }

    public static JsonArray createJsonArrayFromCollection(final Collection<String> collection) {
        JsonArray result = new JsonArray();
        for (String entry : collection) {
            // The collection must be non-null. Entries are added in iteration order.
            result.add(entry);
        }
        return result;
    }

    /**
     * Values are stored through putObject, so null values leave no key and unsupported types are
     * left out.
     */
    public static <T> JsonObject createJsonObjectFromGenericMap(Map<String, T> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            putObject(json, entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static Gson getGson() {
        return gson;
    }

    public static JsonParser getGsonParser() {
        return gsonParser;
    }

    public static String getLocalisableString(final JsonObject json, final String name, final String defaultValue) {
        String result = defaultValue;
        JsonElement valueElement = json.get(name);
        // Object and array values come back as their JSON text, so a structured value reaches
        // callers as one string. Numbers and booleans yield defaultValue. json must be non-null.
        if (isJsonObject(valueElement) || isJsonArray(valueElement)) {
            result = valueElement.toString();
        } else {
            result = GsonHelper.asString(valueElement, defaultValue);
        }
        return result;

    }

    /**
     * Accepts any Object; anything that is not a JsonElement gives false.
     */
    public static boolean isJsonArray(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof JsonElement) {
                JsonElement jsonElement = (JsonElement) obj;
                result = !GsonHelper.isNull(jsonElement) && jsonElement.isJsonArray();
            }
        }
        return result;
    }

    public static boolean isJsonObject(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof JsonElement) {
                JsonElement jsonElement = (JsonElement) obj;
                result = !GsonHelper.isNull(jsonElement) && jsonElement.isJsonObject();
            }
        }
        return result;
    }

    /**
     * Check if the JsonElement is null, or the element contains JsonNull within.
     */
    public static boolean isNull(JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull();
    }

    /**
     * Check if the JsonElement contains text
     */
    public static boolean isTextual(JsonElement jsonElement) {
        return !isNull(jsonElement) && jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString();
    }

    public static int optInt(final JsonObject json, final String name, final int defaultValue) {
        int result = defaultValue;
        if (json != null) {
            JsonElement jsonElement = json.get(name);
            // canConvertToInt also covers a missing key, since the lookup then returns null and
            // the conversion fails.
            if (GsonHelper.canConvertToInt(jsonElement)) {
                result = jsonElement.getAsInt();
            }
        }
        return result;
    }

    public static JsonElement parse(String jsonString) throws ParsingException {
        try {
            return getGsonParser().parse(jsonString);
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    /**
     * Returns null for a null stream or on any read or parse failure. Errors are logged, not
     * thrown, and the stream is closed on every path, so callers must not reuse it.
     */
    public static JsonObject parseInputStreamToJsonObject(InputStream inputStream) {
        JsonObject result = null;
        if (inputStream != null) {
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                result = parseToJsonObject(sb.toString());
            } catch (Exception e) {
                Log.e(e, e.getMessage());
            } finally {
                try {
                    reader.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(e, e.getMessage());
                }
            }
        }
        return result;
    }

    public static JsonArray parseToJsonArray(final String jsonString) throws ParsingException {
        try {
            // Valid JSON that is not an array makes getAsJsonArray throw IllegalStateException,
            // which is reported as ParsingException like a syntax error.
            return getGsonParser().parse(jsonString).getAsJsonArray();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    public static JsonObject parseToJsonObject(final String jsonString) throws ParsingException {
        try {
            // Valid JSON that is not an object, such as a bare string or array, is reported as
            // ParsingException.
            return getGsonParser().parse(jsonString).getAsJsonObject();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    /**
     * Helper-method for putting diverse objects to JsonObject. JsonObject, JsonArray and JsonNull values are put using JsonObject.add method, strings,
     * booleans, integers, longs and doubles as properties. A null object removes the element; other object types are ignored.
     */
    public static void putObject(JsonObject jsonObject, String elementName, Object object) {
        if (jsonObject != null) {
            // A null value removes any existing key rather than writing an explicit null; pass
            // JsonNull to keep the key as null.
            if (object == null) {
                jsonObject.remove(elementName);
            }
            // The checks are independent but the types are disjoint, so at most one branch runs.
            // Other numbers such as Float or Short match nothing and leave the object unchanged.
            if (object instanceof JsonObject) {
                jsonObject.add(elementName, (JsonObject) object);
            }
            if (object instanceof JsonArray) {
                jsonObject.add(elementName, (JsonArray) object);
            }
            if (object instanceof String) {
                jsonObject.addProperty(elementName, (String) object);
            }
            if (object instanceof Boolean) {
                jsonObject.addProperty(elementName, (Boolean) object);
            }
            if (object instanceof Integer) {
                jsonObject.addProperty(elementName, (Integer) object);
            }
            if (object instanceof Long) {
                jsonObject.addProperty(elementName, (Long) object);
            }
            if (object instanceof Double) {
                jsonObject.addProperty(elementName, (Double) object);
            }
            if (object instanceof JsonNull) {
                jsonObject.add(elementName, JsonNull.INSTANCE);
            }
        }
    }

    /**
     * Unlike putObject, a null value keeps any existing property. json must be non-null when both
     * arguments are set.
     */
    public static void putOptProperty(JsonObject json, String property, String value) {
        if (property != null && value != null) {
            json.addProperty(property, value);
        }
    }
}
