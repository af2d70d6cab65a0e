/*
 * Checks MuambatorClient's storage and change marks against the test server. Packages refreshed
 * into one singleton instance must be readable from a fresh one after releaseInstance. A
 * packages.ser holding garbage must give an empty list rather than an error. Change marks must be
 * kept per tracking number and must not show on archived packages.
 */
package br.com.velrelia.muambatracker.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.velrelia.muambatracker.AppTestCase;

import org.junit.Test;

import java.io.OutputStream;
import java.util.Arrays;

public class MuambatorClientTest extends AppTestCase {

	@Test
	public void packagesSurviveARestartAndAnUnreadableStoreStartsEmpty() throws Exception {
		server.track("RB123456789CN", "headphones");
		MuambatorClient.getInstance(app).refreshPackages();
		// Dropping the singleton makes the next getInstance load from the stored file rather than
		// memory.
		MuambatorClient.releaseInstance();
		Package stored = MuambatorClient.getInstance(app).getPackage("RB123456789CN");
		assertEquals(Arrays.asList("headphones"), stored.getTags());
		assertEquals(3, stored.getTracks().size());

		MuambatorClient.releaseInstance();
		// Released first, so the next instance reads this overwritten file instead of the list it
		// already holds.
		try (OutputStream out = app.openFileOutput("packages.ser", 0)) {
			out.write("not a package list".getBytes("UTF-8"));
		}
		assertTrue(MuambatorClient.getInstance(app).getPackages().isEmpty());
	}

	@Test
	public void changeMarksAreKeptPerNumberAndNeverOnArchivedPackages() throws Exception {
		server.track("RB123456789CN", "headphones");
		server.track("LP123456789CN", "case");
		MuambatorClient client = MuambatorClient.getInstance(app);
		client.refreshPackages();
		client.addPackagesChangeMark(client.getPackages());
		Package rb = client.getPackage("RB123456789CN");
		assertTrue(client.isPackageMarkChanged(rb));
		client.removePackageChangeMark(rb);
		assertFalse(client.isPackageMarkChanged(rb));
		assertTrue(client.isPackageMarkChanged(client.getPackage("LP123456789CN")));

		client.archivePackage("LP123456789CN", true);
		// Archiving alone hides the mark, even though it was never removed for this number.
		assertFalse(client.isPackageMarkChanged(client.getPackage("LP123456789CN")));
	}
}
