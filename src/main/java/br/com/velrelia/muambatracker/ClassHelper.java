/*
 * Resolves the details and package-list activity classes from names held in string resources; a
 * class that can't be found becomes an unchecked RuntimeException.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;

class ClassHelper {
	static Class<?> getDetailsClass(Context context) {
		try {
			return Class.forName(context.getString(R.string.details_class));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	static Class<?> getPackagesClass(Context context) {
		try {
			return Class.forName(context.getString(R.string.packages_class));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
