/*
 * Gson-mapped model of a stored wizard response and its revision history, where each Revision
 * holds the question responses of one save. Gson fills the fields through the SerializedName keys,
 * and callers only read them through accessors, since there are no setters. latestRevision picks
 * the revision with the newest modified date. equals and hashCode cover the same fields, with the
 * arrays compared element by element, so equal objects always hash alike.
 */
package com.cytavex.cdmwizard.model.api.output;

import android.content.Context;
import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;

import java8.util.J8Arrays;

public class RevisionedResponse {

	@SerializedName("id")
	private int id;

	@SerializedName("user_id")
	private int userId;

	@SerializedName("wizard_id")
	private int wizardId;

	@SerializedName("created")
	private Date created;

	@SerializedName("modified")
	private Date modified;

	@SerializedName("response_revisions")
	private Revision[] revisions;

	@SerializedName("name")
	@Nullable
	private String name;

	public int id() {
		return id;
	}

	public int userId() {
		return userId;
	}

	public int wizardId() {
		return wizardId;
	}

	public Date created() {
		return created;
	}

	public Date modified() {
		return modified;
	}

	public Revision[] revisions() {
		return revisions;
	}

	/**
	 * Falls back to the localized untitled string when the server sent no name, so callers always
	 * get display text.
	 */
	public String name(Context context) {
		return this.name != null ? this.name : context.getString(R.string.untitled);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (o == null || getClass() != o.getClass()) return false;

		RevisionedResponse that = (RevisionedResponse) o;

		if (id != that.id) return false;

		if (userId != that.userId) return false;

		if (wizardId != that.wizardId) return false;

		// Null-safe comparison: two null dates count as equal, and a null on only one side makes
		// the objects unequal.
		if (created != null ? !created.equals(that.created) : that.created != null) return false;

		if (modified != null ? !modified.equals(that.modified) : that.modified != null)
			return false;

		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;

		// Arrays.equals compares length and then each pair of Revision objects through
		// Revision.equals, so array identity does not matter.
		return revisions != null ? Arrays.equals(revisions, that.revisions) : that.revisions == null;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier fold over the same fields equals uses. For example, id 1, userId
		// 2 and wizardId 3 with all other fields null gives (1*31+2)*31+3 = 1026, times 31^4 =
		// 947532546.
		int result = id;
		result = 31 * result + userId;
		result = 31 * result + wizardId;
		result = 31 * result + (created != null ? created.hashCode() : 0);
		result = 31 * result + (modified != null ? modified.hashCode() : 0);
		result = 31 * result + (revisions != null ? Arrays.hashCode(revisions) : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// The revisions array is left out, so printing stays short regardless of history length.
		return "RevisionedResponse{" +
				"id=" + id +
				", name=" + name +
				", userId=" + userId +
				", wizardId=" + wizardId +
				", created=" + created +
				", modified=" + modified +
				'}';
	}

	@Nullable
	public Revision latestRevision() {
		// An empty array yields no maximum, and then null is returned. Ordering relies on
		// Date.compareTo of each revision's modified date.
		return J8Arrays.stream(revisions)
				.max((a, b) -> a.modified.compareTo(b.modified))
				.orElse(null);
	}

	/**
	 * One saved revision of the parent response, linked back to it by responseId and to a wizard
	 * revision number.
	 */
	public static class Revision {

		@SerializedName("id")
		private int id;

		@SerializedName("wizard_revision")
		private int wizardRevision;

		@SerializedName("response_id")
		private int responseId;

		@SerializedName("created")
		private Date created;

		@SerializedName("modified")
		private Date modified;

		@SerializedName("question_responses")
		@Nullable
		private Response[] responses;

		public int id() {
			return id;
		}

		public int wizardRevision() {
			return wizardRevision;
		}

		public int responseId() {
			return responseId;
		}

		public Date created() {
			return created;
		}

		public Date modified() {
			return modified;
		}

		@Nullable
		public Response[] responses() {
			return responses;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;

			if (o == null || getClass() != o.getClass()) return false;

			Revision revision = (Revision) o;

			if (id != revision.id) return false;

			if (wizardRevision != revision.wizardRevision) return false;

			if (responseId != revision.responseId) return false;

			if (created != null ? !created.equals(revision.created) : revision.created != null)
				return false;

			if (modified != null ? !modified.equals(revision.modified) : revision.modified != null)
				return false;

			// Responses are compared element-wise through Response.equals, and a null array equals
			// only another null array.
			return responses != null ? Arrays.equals(responses, revision.responses) : revision.responses == null;
		}

		@Override
		public int hashCode() {
			int result = id;
			result = 31 * result + wizardRevision;
			result = 31 * result + responseId;
			result = 31 * result + (created != null ? created.hashCode() : 0);
			result = 31 * result + (modified != null ? modified.hashCode() : 0);
			result = 31 * result + (responses != null ? Arrays.hashCode(responses) : 0);
			return result;
		}

		@Override
		public String toString() {
			// The responses array is left out, as in the parent's toString.
			return "Revision{" +
					"id=" + id +
					", created=" + created +
					", modified=" + modified +
					", responseId=" + responseId +
					", wizardRevision=" + wizardRevision +
					'}';
		}
	}
}
