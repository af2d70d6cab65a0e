/*
 * Turns a package list into Java-serialized bytes and back again. The whole list goes out as a
 * single object.
 */
package br.com.velrelia.muambatracker.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

final class Codec
{
	static void writeToStream(List<Package> packages, OutputStream out) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(packages);
	}
	
	@SuppressWarnings("unchecked")
	static List<Package> readFromStream(InputStream is) throws IOException
	{
		List<Package> list;
		
		ObjectInputStream ois = new ObjectInputStream(is);
		try
		{
			list = (List<Package>) ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
			Log.e(MuambatorClient.APP_NAME, "Error while reading serialized data", e);
			// A stream that names an unknown class gives an empty list rather than an error. A
			// class-version mismatch surfaces as InvalidClassException, which is an IOException,
			// and reaches the caller.
			list = Collections.emptyList();
		}
		
		return list;
	}
}
