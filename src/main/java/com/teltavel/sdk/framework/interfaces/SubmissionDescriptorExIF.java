package com.teltavel.sdk.framework.interfaces;

import java.io.File;

/**
 * Extending SubmissionDescriptorIF to provide access to File class object.
 * 
 */

public interface SubmissionDescriptorExIF extends
		SubmissionDescriptorIF {
	
	/**
	 * Exposes the submission as a java.io.File in addition to the String names from
	 * SubmissionDescriptorIF.
	 */
	public File getFile();

}
