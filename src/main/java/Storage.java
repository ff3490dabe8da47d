/*
 * Opens the named record store, creating it if absent, and pads it so the requested record id
 * exists; the record is then read as a stream or overwritten, and the store is closed in every
 * case. Failures give null or false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// records kept on the phone: one record store a name, records padded with 1-byte placeholders up to the id
public final class Storage
{
	public static final DataInputStream openRecord(String name, int id)
	{
		RecordStore store = null;
		try
		{
			store = open(name, id);
			// getRecord hands back the bytes themselves, so the stream stays readable after
			// finally closes the store.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	public static final boolean writeRecord(String name, int id, byte[] data)
	{
		RecordStore store = null;
		try
		{
			store = open(name, id);
			store.setRecord(id, data, 0, data.length);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			close(store);
		}
	}

	public static final void deleteRecord(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ex)
		{
		}
	}

	private static RecordStore open(String name, int id) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		// With an empty store and id 3, three placeholders become records 1 to 3.
		while (store.getNumRecords() < id)
		store.addRecord(new byte[1], 0, 1);
		return store;
	}

	private static void close(RecordStore store)
	{
		try
		{
			if (store != null)
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
}
