/*
 * Answers to one question, identified by the question's ref and holding a list of response
 * contents. Single-answer questions use setSingleContent and singleContent, which refuse to work
 * once the list holds more than one item; multi-answer questions edit the list through content()
 * or replaceContent. When Gson builds the object the list is whatever the JSON held, so it is null
 * if responses was absent and these methods then throw NullPointerException.
 */
package com.cytavex.cdmwizard.model.api.output;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {
    @SerializedName("ref")
    private String questionId;

    @SerializedName("responses")
    private List<ResponseContent> content;

    public Response(final String questionId) {
        this.questionId = questionId;
        // Starts empty, so singleContent returns null until an answer is set.
        this.content = new ArrayList<>();
    }

    Response() {
        // POJO constructor
    }

    public String questionId() {
        return questionId;
    }

    public List<ResponseContent> content() {
        return content;
    }

    public void setSingleContent(final ResponseContent content) {
        // An empty or one-item list is accepted; either way the list ends up holding exactly the
        // given content.
        if (this.content.size() > 1) {
            throw new IllegalStateException("This method must only be used for responses with a single content!");
        }
        this.content.clear();
        this.content.add(content);
    }

    public ResponseContent singleContent() {
        if (this.content.size() > 1) {
            throw new IllegalStateException("This method must only be used for responses with a single content!");
        }
        if (this.content.isEmpty()) {
            return null;
        } else {
            return this.content.get(0);
        }
    }

    public void replaceContent(@Nullable final ResponseContent old, final ResponseContent new_) {
        if (old != null) {
            // List.remove drops the first element equal to old, so for choice content any item
            // with the same label and ref goes; if none matches, nothing is removed.
            content().remove(old);
        }
        // The new content is appended rather than put in old's place: replacing A in [A, B] with C
        // gives [B, C].
        content().add(new_);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Response response = (Response) o;

        if (questionId != null ? !questionId.equals(response.questionId) : response.questionId != null)
            return false;
        return content != null ? content.equals(response.content) : response.content == null;
    }

    @Override
    public int hashCode() {
        int result = questionId != null ? questionId.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Response{" +
                "questionId='" + questionId + '\'' +
                ", content=" + content +
                '}';
    }
}
