/*
 * Gives access to the version field position and length read from headers.
 */
package com.teltavel.sdk.framework.batch;

public interface SubmissionDescriptorImplIF {
	public int getVersionPosition();
	public int getVersionLength();
}
