/*
 * Writes zip packs into the app's external storage folder before launch and checks which lighters
 * LighterManager loads. vintage.zip is rebuilt from the served pack with streamed entries and
 * without the sparker highlight, and it must add Vintage with images read from the zip. other.zip,
 * whose only entry is named vintage.xml, adds nothing. The second test puts a plain file where the
 * folder was, so only the built-in cases load.
 */
package com.lanvenix.ilightr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lanvenix.ilightr.AppRun;
import com.lanvenix.ilightr.util.EnvironmentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A NAME.zip pack in the app's folder on external storage adds its lighters.
 */
@RunWith(RobolectricTestRunner.class)
public class CasePackTest
{
	@Test
	public void aZipPackHoldingItsManifestAddsItsLightersWithImagesReadFromTheZip() throws Exception
	{
		AppRun.phone();
		String folder = EnvironmentUtil.getExternalStoragePath();
		// Written as jar and ZipOutputStream write it: each entry deflated, its sizes in a data
		// descriptor after the data, so the stream reads the entry's size as -1.
		try (ZipFile served = new ZipFile("stubs/case-server/vintage.zip");
				ZipOutputStream pack = new ZipOutputStream(new FileOutputStream(new File(folder, "vintage.zip")))) {
			for (ZipEntry entry : Collections.list(served.entries())) {
				pack.putNextEntry(new ZipEntry(entry.getName()));
				byte[] bytes = served.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("vintage.xml")) {
					// the optional sparker highlight left out
					bytes = new String(bytes, "UTF-8").replaceAll("sparkerHighlightImage=\"[^\"]*\"", "").getBytes("UTF-8");
				}
				pack.write(bytes);
			}
		}
		try (ZipOutputStream other = new ZipOutputStream(new FileOutputStream(new File(folder, "other.zip")))) {
			other.putNextEntry(new ZipEntry("vintage.xml"));
			// The entry carries the other pack's manifest name but holds the update list's text,
			// so other.zip contains no other.xml.
			other.write(Files.readAllBytes(new File("stubs/case-server/updates.txt").toPath()));
		}

		AppRun app = AppRun.laterLaunch("Vintage");
		List<String> names = new ArrayList<String>();
		for (Lighter lighter : LighterManager.instance.getLighters()) {
			names.add(lighter.name);
		}
		// The built-in cases come first in their own order, then Vintage.
		assertEquals("a zip without its own NAME.xml adds nothing", List.of("Chrome", "Brass", "Ruby", "Vintage"), names);

		Lighter vintage = app.lighter();
		assertEquals("Vintage", vintage.name);
		Bitmap body = vintage.getBodyImage();
		// The body's width and pixel come from the image in the zip; the selector image is read
		// from the zip as well.
		assertEquals(128, body.getWidth());
		assertEquals(0xFF2E8B57, body.getPixel(64, 64));
		assertEquals(96, vintage.getSelectorImage().getWidth());
		assertEquals("built-in parts by res: address", 32, vintage.getSparkerImage().getWidth());
		app.frames(2);
		// Opening the lid shows that a pack lighter without sparkerHighlightImage still moves
		// through its states.
		app.openLid();
		assertTrue(vintage.isInState(Lighter.State.LidOpen));
	}

	@Test
	public void aFolderThatCannotBeListedLeavesTheBuiltInCases() throws Exception
	{
		AppRun.phone();
		File folder = new File(EnvironmentUtil.getExternalStoragePath());
		// The folder is emptied and deleted, and a file with the same name takes its place, so
		// listFiles on that path returns null.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
		folder.createNewFile();

		AppRun.laterLaunch("Chrome");
		// Three is the count of built-in cases, Chrome, Brass and Ruby, as listed in the first
		// test.
		assertEquals(3, LighterManager.instance.getLighters().size());
	}
}
