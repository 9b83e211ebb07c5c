/*
 * Gson adapter for Double that writes null as a JSON null. It reads a number given either as a
 * JSON number or as a quoted string, and gives null when the token is null or the text does not
 * parse.
 */
package com.peldalio.fuelbook.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class DoubleTypeAdapter extends TypeAdapter<Double> {
    @Override
    public void write(JsonWriter jsonWriter, Double aDouble) throws IOException {
        if (aDouble == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(aDouble);
        }
    }

    @Override
    public Double read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            // nextString also accepts a numeric token, so both 3.5 and "3.5" reach Double.valueOf
            // here.
            String s = jsonReader.nextString();
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
