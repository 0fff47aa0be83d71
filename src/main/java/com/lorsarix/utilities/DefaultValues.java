package com.lorsarix.utilities;

/**
 * Default values shared by the utilities
 */
public final class DefaultValues {

	/**
	 * These are boxed types, so compare them with equals rather than ==.
	 */
	public static final Double defaultFactor = 2.0;

	public static final Boolean amazonBuild = false;

	public static final Integer defaultCount = 4;

}
