package com.syvorio.utils;

/**
 * Interface for obfuscating and unobfuscating data.
 */
public interface Obfuscator {
	/**
	 * Obscure the given String according to the current implementation
	 * 
	 * @param original the original String
	 * @param uri the uri to be included in the obscured string
	 * @return a String obscured according to some transformation of the input
	 */
	public String obfuscate(String original, String uri);
	 
	/**
	 * Reverse the obfuscation of the given String according to the current
	 * implementation
	 * 
	 * @param obfuscated the obscured string
	 * @param uri the uri included in the obscured string
	 * @return the original string
	 * @throws ValidationException
	 *             if the decoded String could not be validated as a valid
	 *             unobfuscation
	 */
	public String unobfuscate(String obfuscated, String uri) throws ValidationException;
}
