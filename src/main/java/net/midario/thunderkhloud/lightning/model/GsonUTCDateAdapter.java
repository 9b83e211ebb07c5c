/*
 * A Gson adapter that writes a Date as UTC text in the pattern yyyy-MM-dd'T'HH:mm:ss'Z' and reads
 * the same shape back. Both directions build a fresh formatter through utcFormat. Milliseconds are
 * dropped when writing, so a round trip truncates to whole seconds.
 */
package net.midario.thunderkhloud.lightning.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads dates as UTC text, "2013-04-05T10:20:30Z" (the format KHRootObject reads).
 * A new formatter per call, as SimpleDateFormat is not thread-safe.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The quoted 'Z' is a literal letter, not a zone field, so the offset is never read from the
     * text; the zone comes only from setTimeZone.
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        // Without this line the device's default zone would be used, and the times would shift by
        // its offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(utcFormat().format(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Text without the literal Z, or in any other shape, raises ParseException, which is
            // rethrown as Gson's JsonParseException.
            return utcFormat().parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
