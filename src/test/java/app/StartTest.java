/*
 * Starts the phone, checks that it opens on the main menu with no splash image and that each
 * record store holds its default record, then changes the level count and top score, saves both,
 * and checks the summary that a restart reads back. The record helper opens each store and decodes
 * its single record as typed values, in the order they were written.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartWritesDefaultsAndTheNextReadsThemBack() throws Exception
	{
		Phone.start();
		assertEquals(Midlet.MenuMain, Phone.get(GameCanvas.class, "menuItems"));
		assertNull(Phone.get(GameCanvas.class, "splashImage"));
		DataInputStream type = record("NMTYPE1");
		assertEquals(false, type.readBoolean());
		assertEquals(1, type.readInt());
		assertEquals(true, record("NMSETTINGS").readBoolean());
		DataInputStream scores = record("NMTYPE2");
		for (int i = 0; i < 6; i++)
		{
			assertEquals(0, scores.readInt());
		}
		GameCanvas.levelCount = 3;
		GameCanvas.scores[0] = 42;
		GameCanvas.writeTypeSettings();
		GameCanvas.writeScores();
		assertEquals("sound=true label=Звук включен levels=3 best=42", Phone.restart());
	}

	/**
	 * Passing false to openRecordStore opens only an existing store, so a store the start did not
	 * create fails the test. Record IDs begin at 1, so the single expected record is read as ID 1.
	 */
	private static DataInputStream record(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		assertEquals(1, store.getNumRecords());
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
