/*
 * Holds command type names as string constants, each equal to its own constant name.
 */
package com.ericsson.MediaFirstUC.voice;

/**
 * A class to hold the Nuance command types
 */

class NuanceCommands {
	public final static String NMDP_ASR_CMD = "NMDP_ASR_CMD";
	public final static String NDSP_ASR_APP_CMD = "NDSP_ASR_APP_CMD";
	public final static String NDSP_APP_CMD = "NDSP_APP_CMD";
	public final static String NDSP_CONCEPT_UPLOAD_FULL_CMD = "NDSP_CONCEPT_UPLOAD_FULL_CMD";
	public final static String NDSP_CONCEPT_UPLOAD_INCREMENTAL_CMD = "NDSP_CONCEPT_UPLOAD_INCREMENTAL_CMD";
	public final static String NDSP_DELETE_ALL_CONCEPTS_DATA_CMD = "NDSP_DELETE_ALL_CONCEPTS_DATA_CMD";
}
