/*
 * Robolectric tests for the download screen and the helpers beneath it: the StatuteServer offers
 * three databases, two free and one paid. Tests tick rows, press the download button and then
 * check the app's LawDatabase for the tables, names and records it now holds. AppUtils.unzip and
 * LawClient.download are also called directly on temporary files.
 */
package com.ObdeVex;

import static com.ObdeVex.AppHarness.dialogSaying;
import static com.ObdeVex.AppHarness.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Downloading law databases from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LawDownloadActivityTest {
	private LawDatabase db;

	@Before
	public void startApp() throws Exception {
		AppHarness.startHost();
		db = manager(AppHarness.startMain().get()).dbHelper;
	}

	@Test
	public void downloadsAZippedAndAPlainDatabase() throws Exception {
		LawDownloadActivity screen = AppHarness.openDownload();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// The paid third row gets a suffix on its title and a disabled checkbox, so it cannot be
		// ticked.
		View paid = list.getChildAt(2);
		assertTrue(((TextView) paid.findViewById(R.id.title)).getText().toString().endsWith("(需要付费)"));
		assertFalse(((CheckBox) paid.findViewById(R.id.checkbox)).isEnabled());
		String title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();

		// Row 0 is tapped twice and ends ticked again; the tap on the disabled row 2 changes
		// nothing, so law_r and law_g download.
		AppHarness.toggle(screen, 0, 0, 2);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		AppHarness.download(screen);
		assertEquals(2, db.getDbNameCount());
		// Database names are stored in download order, with law_r first, and the title kept is the
		// one the list showed.
		assertEquals("law_r", db.getDbEntry(0).name);
		assertEquals(title, db.getDbEntry(0).title);
		assertEquals("law_g", db.getDbEntry(1).name);
		assertEquals(3, AppHarness.count(db, "law_r"));
		assertEquals(3, AppHarness.count(db, "law_g"));
		assertEquals("示例档案管理法", db.getRecord("law_r", 103).title);
		assertFalse(db.isUpdating());
	}

	@Test
	public void unpacksEntriesInFoldersAndDropsACancelledDownload() throws Exception {
		File dir = Files.createTempDirectory("download").toFile();
		File zip = new File(dir, "law_r.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("data/law_r.law"));
		out.write("law".getBytes());
		out.close();
		// A null progress listener is accepted, and an entry inside a folder is unpacked with its
		// folder created.
		assertTrue(AppUtils.unzip(zip.getPath(), dir.getPath(), null));
		assertTrue(new File(dir, "data/law_r.law").exists());

		File law = new File(dir, "law_g.law");
		CancelableProgressListener cancelAfterTheFirstBytes = new CancelableProgressListener() {
			public boolean canContinue() {
				return true;
			}

			public boolean onProgress(int total, int done) {
				// Returning true only while done is 0 stops the transfer after the first progress
				// report, so download returns false and removes the partial file.
				return done == 0;
			}
		};
		assertFalse(LawClient.download("http://www.statutes.example/files/law_g.law", law.getPath(), cancelAfterTheFirstBytes));
		assertFalse(law.exists());
	}

	@Test
	public void nothingTickedIsRefusedAndIgnoringOthersStoresTheirNames() throws Exception {
		LawDownloadActivity screen = AppHarness.openDownload();
		// Unticking both free rows leaves nothing selected, so pressing download is refused.
		AppHarness.toggle(screen, 0, 1);
		((CheckBox) screen.findViewById(R.id.ignore_other)).setChecked(true);
		screen.findViewById(R.id.btn_down).performClick();
		dialogSaying("请选择要下载的法规!");
		// With ignore_other ticked, filterDbNames on all three server names returns an empty
		// result afterwards.
		assertTrue(db.filterDbNames("law_r,law_g,law_s", true).isEmpty());
	}

	@Test
	public void saysSoWhenEveryDatabaseIsLocal() throws Exception {
		// Creating and naming all three tables locally leaves the server nothing new to offer when
		// the screen checks.
		for (String table : new String[] {"law_r", "law_g", "law_s"}) {
			db.createTable(table);
			db.saveDbName(table, table);
		}
		Robolectric.buildActivity(LawDownloadActivity.class).setup();
		dialogSaying("当前无可用的更新");
	}
}
