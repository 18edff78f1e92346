/*
 * A concept entry of a required literal and an optional value. Both constructors run validate, so
 * a new item has a non-empty literal and a combined character length within MAX_CONCEPT_SIZE.
 */
package com.ericsson.MediaFirstUC.voice;

/**
 * The class represents the content of an internal NMDP_ASR_CMD - NDSP_CONCEPT_UPLOAD_FULL_CMD or
 * NDSP_CONCEPT_UPLOAD_INCREMENTAL_CMD in the Nuance protocol.
 * 
 */
class NuanceConceptItem {
	/**
	 * The limit counts the characters of literal and value together.
	 */
	final static int MAX_CONCEPT_SIZE = 256;
	final String literal;
	/**
	 * Not final, so a later change to it is not checked against the size limit.
	 */
	String value;

	NuanceConceptItem(String literal, String grammarDefinition) throws IllegalArgumentException {
		this.literal = literal;
		value = grammarDefinition;
		validate();
	}

	NuanceConceptItem(String literal) throws IllegalArgumentException {
		this.literal = literal;
		value = null;
		validate();
	}

	/**
	 * For example literal "abc" with value "de" gives 5; a null part counts as 0.
	 */
	public int size() {
		int currSize = 0;
		if (literal != null) {
			currSize = literal.length();
		}
		if (value != null) {
			currSize += value.length();
		}
		return (currSize);
	}

	public void validate() throws IllegalArgumentException {
		if ((literal == null) || literal.isEmpty()) {
			throw (new IllegalArgumentException("required literal missing or empty"));
		}

		// A 250-character literal with a 7-character value gives 257 and throws.
		if (size() > MAX_CONCEPT_SIZE) {
			throw (new IllegalArgumentException("concept size violation"));
		}
	}
}
