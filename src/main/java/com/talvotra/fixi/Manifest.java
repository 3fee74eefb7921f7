package com.talvotra.fixi;

/**
 * 
 *         Holds the permission names declared by the application.
 * 
 */
public final class Manifest {

	/**
	 * Application specific permissions.
	 */
	public static final class permission {
		/**
		 * Exact permission string; it must equal the name the application declares.
		 */
		public static final String C2D_MESSAGE = "com.talvotra.fixi.permission.C2D_MESSAGE";
	}
}
