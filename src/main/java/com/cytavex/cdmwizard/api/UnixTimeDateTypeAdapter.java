package com.cytavex.cdmwizard.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Dates as Unix time in seconds (a JSON number); a null date is a JSON null both ways. Milliseconds
 * are dropped when writing.
 */
public class UnixTimeDateTypeAdapter extends TypeAdapter<Date> {
    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(TimeUnit.MILLISECONDS.toSeconds(value.getTime()));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return new Date(TimeUnit.SECONDS.toMillis(in.nextLong()));
    }
}
