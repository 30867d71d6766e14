/*
 * Calls LawClient directly against the StatuteServer without any activity: it logs in with a right
 * and a wrong password and reads the download catalogue. The manager gets only the fields the
 * client needs, a LawDatabase and an appVersion.
 */
package com.ObdeVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statute.StatuteServer;

/** The app's LawClient against the stand-in statute server. */
@RunWith(RobolectricTestRunner.class)
public class LawClientTest {
	private ObdeVexManager manager;

	@Before
	public void startServer() throws Exception {
		StatuteServer.start();
		manager = new ObdeVexManager();
		// The client reaches its database through the manager, so the helper is set before any
		// client is built.
		manager.dbHelper = new LawDatabase(manager);
		manager.appVersion = "1.0";
	}

	@Test
	public void logsInRefusesAWrongPasswordAndListsTheCatalogue() {
		LawClient client = new LawClient(manager);
		// The last argument is an empty string in every call here.
		LawSettings account = client.login("demo", "demo123", "");
		assertTrue(account.enabled);
		assertFalse(account.hidden);
		assertEquals("2026-01-31", account.source);

		LawSettings refused = new LawClient(manager).login("demo", "wrong", "");
		assertFalse(refused.enabled);
		assertEquals("用户名或密码错误!", refused.message);

		// The catalogue lists three databases with file names relative to baseUrl; the third is
		// not finished, matching the paid row on the download screen.
		DownloadItem catalogue = client.checkNewLaw(false, "");
		assertTrue(catalogue.success);
		assertEquals("http://www.statutes.example/files/", catalogue.baseUrl);
		assertEquals("", catalogue.appUrl);
		assertEquals(3, catalogue.entries.size());
		StatusFlags first = (StatusFlags) catalogue.entries.get(0);
		assertEquals("law_r", first.tableName);
		assertEquals("law_r.zip", first.url);
		assertTrue(first.finished);
		assertFalse(((StatusFlags) catalogue.entries.get(2)).finished);
	}
}
