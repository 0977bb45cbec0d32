/*
 * Gson model of one wizard definition: ordered question sections holding questions, outputs, an
 * optional cover page and footer items, and the id of the question whose answer names the result.
 * titles and streamQuestions walk the sections in array order. Equality and hashing use only id
 * and revision, so two downloads of the same revision compare equal whatever their content.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;

public class Wizard {
    @SerializedName("id")
    private int id;

    @SerializedName("revision")
    private int revision;

    @SerializedName("cover_page")
    @Nullable
    private String coverPage;

    @SerializedName("footer_items")
    @Nullable
    private String[] footerItems;

    @SerializedName("question_sections")
    private QuestionSection[] questionSections;

    @SerializedName("outputs")
    private Output[] outputs;

    @SerializedName("name") // note this is misleading, it's not really a name but a question id
    private String nameQuestionId;

    public List<String> titles() {
        // One title per section, in section order; question_sections must have been present, as
        // the stream is built straight from the array.
        return J8Arrays.stream(questionSections()).map(QuestionSection::title).collect(Collectors.toList());
    }

    public Stream<Question> streamQuestions() {
        // All questions of the first section come first, then the second's, each section keeping
        // its own order.
        return J8Arrays.stream(questionSections()).flatMap(section -> J8Arrays.stream(section.questions()));
    }

    public int id() {
        return id;
    }

    public int revision() {
        return revision;
    }

    @Nullable
    public String coverPage() {
        return coverPage;
    }

    @Nullable
    public String[] footerItems() {
        return footerItems;
    }

    public QuestionSection[] questionSections() {
        return questionSections;
    }

    public Output[] outputs() {
        return outputs;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Wizard wizard = (Wizard) o;

        if (this.id != wizard.id) return false;
        return this.revision == wizard.revision;
    }

    @Override
    public int hashCode() {
        // For id 5 and revision 2 the hash is 31 * 5 + 2 = 157.
        int result = id;
        result = 31 * result + revision;
        return result;
    }

    public String nameQuestionId() {
        return this.nameQuestionId;
    }
}
