package com.lanvenix.ilightr.model;

import static org.junit.Assert.assertEquals;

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
 * Job 8: a NAME.zip pack in the app's folder on external storage adds its lighters.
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
				pack.write(served.getInputStream(entry).readAllBytes());
			}
		}
		try (ZipOutputStream other = new ZipOutputStream(new FileOutputStream(new File(folder, "other.zip")))) {
			other.putNextEntry(new ZipEntry("vintage.xml"));
			other.write(Files.readAllBytes(new File("stubs/case-server/updates.txt").toPath()));
		}

		AppRun app = AppRun.laterLaunch("Vintage");
		List<String> names = new ArrayList<String>();
		for (Lighter lighter : LighterManager.instance.getLighters()) {
			names.add(lighter.name);
		}
		assertEquals("a zip without its own NAME.xml adds nothing", List.of("Chrome", "Brass", "Ruby", "Vintage"), names);

		Lighter vintage = app.lighter();
		assertEquals("Vintage", vintage.name);
		Bitmap body = vintage.getBodyImage();
		assertEquals(128, body.getWidth());
		assertEquals(0xFF2E8B57, body.getPixel(64, 64));
		assertEquals(96, vintage.getSelectorImage().getWidth());
		assertEquals("built-in parts by res: address", 32, vintage.getSparkerImage().getWidth());
		app.frames(2);
	}
}
