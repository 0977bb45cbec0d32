package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.model.api.SaveableAnswer;
import com.google.gson.annotations.SerializedName;

/**
 * Rows of entries, each entry holding one value per field. With save_answer the values are kept on
 * submit and offered again later.
 */
public class TableAnswer extends Answer implements SaveableAnswer {
    @SerializedName("fields")
    @Nullable
    private Field[] fields;

    @SerializedName("save_answer")
    private boolean saveAnswer = false;

    TableAnswer() {
        //provided for POJO frameworks
    }

    @Nullable
    public Field[] fields() {
        return fields;
    }

    @Override
    public boolean saveAnswer() {
        return saveAnswer;
    }

    /**
     * One column of the table; keys are unique within a table.
     */
    public static class Field {
        @SerializedName("key")
        private String key;

        @SerializedName("label")
        @Nullable
        private String label;

        @SerializedName("hint")
        @Nullable
        private String hint;

        Field() {
            //provided for POJO frameworks
        }

        public String key() {
            return key;
        }

        @Nullable
        public String label() {
            return label;
        }

        @Nullable
        public String hint() {
            return hint;
        }
    }
}
