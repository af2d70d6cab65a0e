/*
 * Process-wide singleton that keeps the user's package list in memory and in a private serialized
 * file, and runs every server action through one HttpHandler. Each server method locks
 * httpHandlerMutex, opens a counted session from the stored credentials and calls HttpHandler. It
 * then refreshes the list through ResponseProcessor and, when the list changed, installs it and
 * rewrites the file under packagesMutex. This class replaces the cached list rather than editing
 * it, so a list already handed out stays stable. Per-package change marks live apart from the
 * list, in the changes preferences keyed by tracking number and guarded by preferencesMutex.
 */
package br.com.velrelia.muambatracker.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.velrelia.muambatracker.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MuambatorClient
{
	static final String APP_NAME = "Muamba Tracker";
	private static final String CHANGES_FILE = "changes";
	private static final String DATA_FILE = "packages.ser";

	/**
	 * volatile is what makes the double-checked locking in getInstance work: another thread never
	 * sees a reference to a half-built client.
	 */
	private static volatile MuambatorClient INSTANCE;
	private static final Object packagesMutex = new Object();
	private static final Object preferencesMutex = new Object();
	private static final Object httpHandlerMutex = new Object();
	
	private final Context context;
	/**
	 * Null until the first read, then filled lazily by loadPackagesFromFile. It may be an
	 * immutable empty list.
	 */
	private List<Package> packages;
	/**
	 * Set only when the stored file fails the class-version check. Nothing in this class clears
	 * it.
	 */
	private boolean forceRefresh;
	private HttpHandler httpHandler;
	/**
	 * Depth of nested sessions; the handler exists only while this is above zero. For example,
	 * archivePackage opens level 1 and its refreshPackage call raises the count to 2. The inner
	 * finally drops it back to 1 without closing, and the outer finally reaches 0 and closes the
	 * handler.
	 */
	private int initSessionLevel;
	
	private MuambatorClient(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Only the context from the first call is kept. Later contexts are ignored until
	 * releaseInstance.
	 */
	public static MuambatorClient getInstance(Context context)
	{
		if (INSTANCE == null)
		{
			synchronized(MuambatorClient.class)
			{
				if (INSTANCE == null)
				{
					INSTANCE = new MuambatorClient(context);
				}
			}
		}

		return INSTANCE;
	}
	
	/**
	 * The next getInstance builds a fresh client, which reloads the list from the file on first
	 * access.
	 */
	public static void releaseInstance()
	{
		if (INSTANCE != null)
		{
			synchronized(MuambatorClient.class)
			{
				if (INSTANCE != null)
				{
					Log.v(APP_NAME, "Releasing Client instance");
					INSTANCE = null;
				}
			}
		}
	}
	
	public boolean isForceRefresh()
	{
		return forceRefresh;
	}
	
	private void loadPackagesFromFile()
	{
		// Loads once. Later calls reuse the in-memory list until a refresh or removal replaces it.
		if (packages == null)
		{
			try
			{
				FileInputStream fis = this.context.openFileInput(DATA_FILE);
				
				try
				{
				    long time = System.currentTimeMillis();
					packages = Codec.readFromStream(fis);
				    time = System.currentTimeMillis() - time;
				    Log.v(APP_NAME, "Read Local Time: " + time);
	                Log.v(APP_NAME, "Total packages: " + packages.size());
				}
				finally
				{
					fis.close();
				}
			}
			catch (InvalidClassException e)
			{
				// This catch must come before the IOException one, because InvalidClassException
				// is its subclass. A serialVersionUID change in Package lands here: the stale data
				// is dropped and isForceRefresh then reports true.
				Log.v(APP_NAME, "Serial version name changed", e);
				
				packages = Collections.emptyList();
				forceRefresh = true;
			}
			catch (IOException e)
			{
				// A missing file on first run also lands here, giving an empty list without
				// forcing a refresh.
				Log.v(APP_NAME, "Loading, not found?, check the error", e);
				
				packages = Collections.emptyList();
			}
		}
	}
	
	/**
	 * Overwrites the whole file with the current list. Callers hold packagesMutex, so what is
	 * written is the list they just installed. A write failure becomes unchecked.
	 */
	private void storePackagesToFile()
	{
		try
		{
			FileOutputStream out = this.context.openFileOutput(DATA_FILE, Context.MODE_PRIVATE);
			
			try
			{
			    long time = System.currentTimeMillis();
				Codec.writeToStream(packages, out);
				time = System.currentTimeMillis() - time;
			    Log.v(APP_NAME, "Write Local Time: " + time);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public List<Package> getPackages()
	{
		// Returns a copy, so callers may sort or edit it without touching the shared cache.
		return new ArrayList<Package>(internalGetPackages());
	}
	
	/**
	 * Returns the shared list itself, which may be immutable, so callers must not modify it.
	 */
	List<Package> internalGetPackages()
	{
		synchronized (packagesMutex)
		{
			loadPackagesFromFile();
			return packages;
		}
	}
	
	public Package getPackage(String trackingNum)
	{
		Package pakage = null;
		
		// Linear scan that returns the first match, or null when no package has that number.
		for (Package toMatch : internalGetPackages())
		{
			if (toMatch.getTrackingNumber().equals(trackingNum))
			{
				pakage = toMatch;
				break;
			}
		}
		
		return pakage;
	}
	
	private void initHttpSession() throws InvalidUserNameOrPassword, ConnectionException
	{
		// The count rises before the credential check, so when the check throws, the caller's
		// finally still decrements it and the count stays balanced. httpHandler then stays null,
		// which finalizeHttpSession allows for.
		this.initSessionLevel++;
		if (this.initSessionLevel == 1)
		{
			SharedPreferences prefs = this.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			String userName = prefs.getString(context.getString(R.string.pref_account_username), null);
			String password = prefs.getString(context.getString(R.string.pref_account_password), null);
			
			// A missing preference reads as null and fails here, before any network call.
			if (userName == null || password == null)
			{
				throw new InvalidUserNameOrPassword();
			}
			
			this.httpHandler = new HttpHandler(userName, password);
		}
	}
	
	private void finalizeHttpSession()
	{
		this.initSessionLevel--;
		// Closes the handler only when the outermost session ends.
		if (this.initSessionLevel == 0 && this.httpHandler != null)
		{
			this.httpHandler.close();
			this.httpHandler = null;
		}
	}
	
	public void editPackageTags(String trackingNumber, String tags) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				this.httpHandler.editPackage(trackingNumber, ResponseProcessor.getAddPackageRequest(tags));
				// refreshPackages re-enters httpHandlerMutex (Java monitors are reentrant) and
				// nests the session, so it reuses the same handler.
				refreshPackages();
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}
	
	public void addPackage(String trackingNumber, String tags) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				this.httpHandler.addPackage(trackingNumber, ResponseProcessor.getAddPackageRequest(tags));
				refreshPackages();
				
				SharedPreferences changes = this.context.getSharedPreferences(CHANGES_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = changes.edit();
				// Marks the new package as changed. The stored value is true, but
				// isPackageMarkChanged checks only that the key is present.
				editor.putBoolean(trackingNumber, true);
				editor.commit();
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}

	public void removePackage(String trackingNumber) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				// The server delete runs first. If it throws, the local list and file stay as they
				// were.
				this.httpHandler.removePackage(trackingNumber);
	            
				// Works on a copy, so readers of the shared list never see it change
				List<Package> packages = new ArrayList<Package>(internalGetPackages());
				Iterator<Package> i = packages.iterator();
	            
	            while (i.hasNext())
	            {
	            	Package pakage = i.next();
	            	// Stops at the first package with a matching number.
	            	if (pakage.getTrackingNumber().equals(trackingNumber))
	            	{
	            		i.remove();
	            		break;
	            	}
	            }

				synchronized (packagesMutex)
				{
					// Installs the edited copy and writes it while holding the lock that
					// internalGetPackages takes.
					this.packages = packages;
					storePackagesToFile();
				}
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}

	public void refreshPackages() throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				
				List<Package> ret = new ArrayList<Package>();
				// readPackages fills ret and reports whether it differs. When it returns false,
				// the cache and file are left as they were.
				boolean changed = ResponseProcessor.readPackages(this.httpHandler, internalGetPackages(), ret);
				
				if (changed)
				{
					synchronized (packagesMutex)
					{
						this.packages = ret;
						storePackagesToFile();
					}
				}
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}

	public void refreshPackage(String trackingNumber) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				
				List<Package> ret = new ArrayList<Package>();
				// Same flow as refreshPackages, but with the tracking number passed on so only
				// that package is fetched.
				boolean changed = ResponseProcessor.readPackages(this.httpHandler, internalGetPackages(), ret, trackingNumber);
				
				if (changed)
				{
					synchronized (packagesMutex)
					{
						this.packages = ret;
						storePackagesToFile();
					}
				}
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}
	
	public void removePackageChangeMark(Package pakage)
	{
		synchronized (preferencesMutex)
		{
			SharedPreferences prefs = this.context.getSharedPreferences(CHANGES_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(pakage.getTrackingNumber());
			editor.commit();
		}
	}
	
	public void removeAllPackagesChangeMark()
	{
		synchronized (preferencesMutex)
		{
			SharedPreferences prefs = this.context.getSharedPreferences(CHANGES_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Clears every mark in one commit.
			editor.clear();
			editor.commit();
		}
	}
	
	public void addPackagesChangeMark(List<Package> packages)
	{
		synchronized (preferencesMutex)
		{
			Log.v(APP_NAME, "Sync Service: markChangedPackages");
			SharedPreferences prefs = this.context.getSharedPreferences(CHANGES_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			for (Package pakage : packages)
			{
				editor.putBoolean(pakage.getTrackingNumber(), true);
			}
			
			// All marks go into a single commit, however many packages are given.
			editor.commit();
		}
	}
	
	public boolean isPackageMarkChanged(Package pakage)
	{
		// Archived packages are never reported as changed
		if (!pakage.isArchived())
		{
			synchronized (preferencesMutex)
			{
				SharedPreferences prefs = this.context.getSharedPreferences(CHANGES_FILE, Context.MODE_PRIVATE);
				// A mark counts as present from its key alone, whatever boolean is stored.
				return prefs.contains(pakage.getTrackingNumber());
			}
		}
		
		return false;
	}
	
	public void archivePackage(String trackingNumber, boolean archived) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				
				if (archived)
				{
					this.httpHandler.archivePackage(trackingNumber);
				}
				else
				{
					this.httpHandler.unarchivePackage(trackingNumber);
				}

				// Only the affected package is re-fetched. This nests a session and the reentrant
				// lock, as with editPackageTags.
				refreshPackage(trackingNumber);
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}

	public void markPackageAsDelivered(String trackingNumber, boolean delivered) throws InvalidUserNameOrPassword, ConnectionException
	{
		synchronized(httpHandlerMutex)
		{
			try
			{
				initHttpSession();
				
				if (delivered)
				{
					this.httpHandler.markPackageAsDelivered(trackingNumber);
				}
				else
				{
					this.httpHandler.unmarkPackageAsDelivered(trackingNumber);
				}
	
				refreshPackage(trackingNumber);
			}
			catch (ConnectionException e)
			{
				Log.e(APP_NAME, "error",e);
				throw e;
			}
			finally
			{
				finalizeHttpSession();
			}
		}
	}
}
