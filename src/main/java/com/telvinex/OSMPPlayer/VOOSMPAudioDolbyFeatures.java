package com.telvinex.OSMPPlayer;

/**
 * Plain settings holder with public fields and default values; the setters do no range checks, so
 * any int or null passes straight through.
 */
public class VOOSMPAudioDolbyFeatures {
	public enum VOOSMPDolbyEndPoint {
		STEREO_SPEAKER(1), STEREO_HEADPHONE(2);

		private int value;
		private VOOSMPDolbyEndPoint(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * This cache has no lookup method using it in this enum.
		 */
		private static final VOOSMPDolbyEndPoint[] values = 
			VOOSMPDolbyEndPoint.values();
	};

	public enum VOOSMPDolbyInputMode {
		SINGLE(0), DUAL(1);

		private int value;
		private VOOSMPDolbyInputMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	public enum VOOSMPDolbyProgram {
		/**
		 * PROGRAM_DISABLE is listed last but has the number 0, so getValue() and ordinal() differ
		 * for every constant.
		 */
		PROGRAM_1(1), PROGRAM_2(2), PROGRAM_3(3), PROGRAM_DISABLE(0);

		private int value;
		private VOOSMPDolbyProgram(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An unknown number falls back to PROGRAM_DISABLE rather than failing, so 7 and 0 both map
		 * to PROGRAM_DISABLE.
		 */
		public static VOOSMPDolbyProgram valueOf(int value) {
			for(int i=0; i<values.length; i++)
				if(values[i].getValue() == value)
					return values[i];

			return PROGRAM_DISABLE;
		}

		/**
		 * The cached array avoids cloning values() on every lookup; it is declared after the
		 * constants, as Java requires.
		 */
		private static final VOOSMPDolbyProgram[] values = VOOSMPDolbyProgram.values();
	};

	/**
	 * Audio endpoint, while default is STEREO_HEADPHONE
	 */
	public VOOSMPDolbyEndPoint endPoint = VOOSMPDolbyEndPoint.STEREO_HEADPHONE;
	/**
	 * Enable Dolby postprocessing, while default is true
	 */
	public boolean postprocessing = true;
	/**
	 * Enable Dolby Dialog Enhancement, wherein 0 presents disable, otherwise it works.
	 */
	public int dialogueEnhancementLevel = 0;
	/**
	 * Enable dual decoding and mixing input, while default is false
	 */
	public boolean dualDecodingAndMixing = false;
	/**
	 * Set percent of main level when using two decoders, while default is 0
	 */
	public int mixingBalance = 0;
	/**
	 * Dolby input mode, while default is single
	 */
	public VOOSMPDolbyInputMode inputMode = VOOSMPDolbyInputMode.SINGLE;
	/**
	 * Program selection for multi-program content, while default is disable
	 */
	public VOOSMPDolbyProgram program = VOOSMPDolbyProgram.PROGRAM_DISABLE;
	/**
	 * Enable Joint Object Coding, while default is disable
	 */
	public boolean enableJOC = false;

	/**
	 * Get audio end point
	 * @return audio end point
	 */
	public VOOSMPDolbyEndPoint getEndPoint() {
		return endPoint;
	}
	
	
	
	/**
	 * Set audio end point
	 * @param endPoint audio end point
	 */
	public void setEndPoint(VOOSMPDolbyEndPoint endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * Get Dolby post processing
	 * @return post processing
	 */
	public boolean isPostprocesing() {
		return postprocessing;
	}
	
	/**
	 * Set Dolby post processing
	 * @param postprocessing post processing
	 */
	public void setPostprocessing(boolean postprocessing) {
		this.postprocessing = postprocessing;
	}

	/**
	 * Get Dialog enhancement level
	 * @return dialog enhancement level
	 */
	public int getDialogueEnhancementLevel() {
		return dialogueEnhancementLevel;
	}
	
	/**
	 * Set Dialog enhancement level
	 * @param dialogueEnhancementLevel dialog enhancement level
	 */
	public void setDialogueEnhancementLevel(int dialogueEnhancementLevel) {
		this.dialogueEnhancementLevel = dialogueEnhancementLevel;
	}

	/**
	 * Get dual decoding and mixing
	 * @return dual decoding and mixing
	 */
	public boolean isDualDecodingAndMixing() {
		return dualDecodingAndMixing;
	}
	
	/**
	 * Set dual decoding and mixing
	 * @param dualDecodingAndMixing dual decoding and mixing
	 */
	public void setDualDecodingAndMixing(boolean dualDecodingAndMixing) {
		this.dualDecodingAndMixing = dualDecodingAndMixing;
	}

	/**
	 * Get mixing balance
	 * @return mixing balance
	 */
	public int getMixingBalance() {
		return mixingBalance;
	}
	
	/**
	 * Set mixing balance
	 * @param mixingBalance mixing balance
	 */
	public void setMixingBalance(int mixingBalance) {
		this.mixingBalance = mixingBalance;
	}

	/**
	 * Get input mode
	 * @return input mode
	 */
	public VOOSMPDolbyInputMode getInputMode() {
		return inputMode;
	}

	/**
	 * Set input mode
	 * @param inputMode input mode
	 */
	public void setInputMode(VOOSMPDolbyInputMode inputMode) {
		this.inputMode = inputMode;
	}

	/**
	 * Get program
	 * @return program
	 */
	public VOOSMPDolbyProgram getProgram() {
		return program;
	}
	
	/**
	 * Set program
	 * @param program program
	 */
	public void setProgram(VOOSMPDolbyProgram program) {
		this.program = program;
	}

	/**
	 * Get enable JOC
	 * @return enable JOC
	 */
	public boolean getEnableJOC() {
		return enableJOC;
	}
	
	/**
	 * Set enable JOC
	 * @param enableJOC enable JOC
	 */
	public void setEnableJOC(boolean enableJOC) {
		this.enableJOC = enableJOC;
	}
}
