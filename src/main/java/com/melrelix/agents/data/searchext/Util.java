package com.melrelix.agents.data.searchext;

/**
 * Array helper of the external search requests.
 */
public class Util {
	private Util() {}

	/**
	 * A copy of the array with the new length, of the same runtime type
	 * (a NVPair[] stays a NVPair[]); new slots are null.
	 */
	public static Object[] resizeArray(Object[] a, int n) {
		// A smaller n truncates the array. A negative n throws NegativeArraySizeException, and a
		// null array throws.
		return java.util.Arrays.copyOf(a, n);
	}
}
