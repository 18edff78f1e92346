package com.ericsson.MediaFirstUC.voice;

/** Keeps track of the state for the speech recognition task */
enum ConnectionState {
	/**
	 * States of the speech socket task, in the usual order of one query.
	 */
	NOT_CONNECTED, // No speech web socket connection
	WEB_SOCKET_READY, // Speech web socket open for speech
	CONNECT_SENT, // NDSP_APP_CMD VAC_CONNECT sent
	CONNECT_RECEIVED, // NDSP_APP_CMD VAC_CONNECT_ACK received
	AUDIO_START_SENT, // VAC_AUDIO_START sent
	AUDIO_END_SENT, // VAC_AUDIO_END sent
	QUERY_ENDED, // A query has mutually ended
	DISCONNECT_RECEIVED, // VAC_QUERY_END received
	/**
	 * Entered on an invalid transition; only a hard reset leaves it.
	 */
	RESET_NEEDED // an invalid state transition was encountered, reset via hard state reset
}
