/*
 * Hands out one Gson per thread, each set up with adapters for the polymorphic Answer,
 * AbstractChoice and ResponseContent types, a Unix-time Date adapter and complex map-key
 * serialization. The ThreadLocal builds a thread's instance on that thread's first gson() call and
 * reuses it afterwards.
 */
package com.cytavex.cdmwizard.api;

import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.AnswerAdapter;
import com.cytavex.cdmwizard.model.api.input.ChoiceAdapter;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.output.ResponseContentAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public final class GsonProvider {
    private GsonProvider() {
    }

    private static final ThreadLocal<Gson> threadLocalGson = new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
            return new GsonBuilder()
                    .registerTypeAdapter(Answer.class, new AnswerAdapter())
                    .registerTypeAdapter(AbstractChoice.class, new ChoiceAdapter())
                    .registerTypeAdapter(ResponseContent.class, new ResponseContentAdapter())
                    .registerTypeAdapter(Date.class, new UnixTimeDateTypeAdapter())
                    .enableComplexMapKeySerialization()
                    .create();
        }
    };

    public static Gson gson() {
        return threadLocalGson.get();
    }
}
