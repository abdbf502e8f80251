/*
 * Decodes one binary resource blob into a MapLayers and a ScreenLayout, returned as a two-slot
 * array with the map at index 0 and the screen at index 1. parse reads every field in one fixed
 * order through a single DataInputStream, and the private readers below consume the count-prefixed
 * arrays and matrices, so each read must match the byte layout exactly or every later field
 * shifts. Images named in the data are put into the scene's shared imageCache, either decoded from
 * bytes in the blob or fetched by name, depending on the map's loaded flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import core.GameCanvas;

public final class ResourceReader
{

	public static Object[] parse(byte[] data)
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		try
		{
			// Callers must cast by position: slot 0 holds the MapLayers and slot 1 the
			// ScreenLayout.
			Object[] out = new Object[2];
			
	        MapLayers map = new MapLayers();
	        ScreenLayout screen = new ScreenLayout();
	        out[0] = map;
	        out[1] = screen;

	        // This flag is read first but also decides, near the end, whether images are embedded
	        // in the blob or looked up by name.
	        map.loaded = input.readBoolean();
	        map.counts = readIntArray(input, input.readInt());

	        // These tagged strings are read only to move the stream past them; the result is
	        // discarded.
	        readObjectArray(input, input.readInt());

	        // Every per-cell matrix below is two rows of w ints, so with w = 3 each call consumes
	        // 6 ints, 24 bytes.
	        int w = input.readInt();

	        map.elevation = readIntMatrix(input, 2, w);
	        map.objects = readObjectMatrix(input, 2, w);
			// The matrix read just above still advances the stream, but its contents are replaced
			// by eight string-table entries arranged as two rows of four.
			map.objects = new String[][] {
				{ StringTable.getString(300), StringTable.getString(301), StringTable.getString(302), StringTable.getString(303) },
				{ StringTable.getString(304), StringTable.getString(305), StringTable.getString(306), StringTable.getString(307) }
			};
	        map.collision = readIntMatrix(input, 2, w);
	        map.zones = readIntMatrix(input, 2, w);
	        map.flags = readIntMatrix(input, 2, w);
	        map.spawns = readIntMatrix(input, 2, w);
	        map.heights = readIntMatrix(input, 2, w);
	        map.regions = readIntMatrix(input, 2, w);
	        map.lights = readIntMatrix(input, 2, w);
	        map.decals = readIntMatrix(input, 2, w);
	        map.props = readIntMatrix(input, 2, w);
	        map.props2 = readIntMatrix(input, 2, w);
	        map.doors = readIntMatrix(input, 2, w);
	        map.links = readIntMatrix(input, 2, w);
	        map.paths = readIntMatrix(input, 2, w);
	        map.triggers = readIntMatrix(input, 2, w);
	        map.hazards = readIntMatrix(input, 2, w);
	        map.walls = readIntMatrix(input, 2, w);
	        map.water = readIntMatrix(input, 2, w);
	        map.roads = readIntMatrix(input, 2, w);
	        map.fields = readIntMatrix(input, 2, w);
	        map.bridges = readIntMatrix(input, 2, w);
	        map.ramps = readIntMatrix(input, 2, w);
	        map.shadows = readIntMatrix(input, 2, w);
	        map.markers = readIntMatrix(input, 2, w);
	        map.sounds = readIntMatrix(input, 2, w);
	        map.effects = readIntMatrix(input, 2, w);
	        map.overlays = readIntMatrix(input, 2, w);
	        map.hints = readIntMatrix(input, 2, w);
	        map.scripts = readIntMatrix(input, 2, w);
	        map.events = readIntMatrix(input, 2, w);
	        map.spawnsAlt = readIntMatrix(input, 2, w);
	        map.weather = readIntMatrix(input, 2, w);
	        map.colors = readIntMatrix(input, 2, w);
	        map.notes = readIntMatrix(input, 2, w);
	        map.labels = readIntMatrix(input, 2, w);
	        map.extras = readIntMatrix(input, 2, w);

	        int ca = input.readInt();
	        map.cover = new int[ca][];
	        for (int i = 0; i < ca; i++)
	        {
	            int n = input.readInt();
	            int[] arr = new int[n];
	            for (int j = 0; j < n; j++) arr[j] = input.readInt();
	            map.cover[i] = arr;
	        }

	        // Unlike the cover rows, palette and attribute counts and values are 16-bit shorts.
	        int cb = input.readShort();
	        map.palette = new short[cb][];
	        for (int i = 0; i < cb; i++)
	        {
	            int n = input.readShort();
	            short[] arr = new short[n];
	            for (int j = 0; j < n; j++) arr[j] = input.readShort();
	            map.palette[i] = arr;
	        }

	        int cc = input.readShort();
	        map.attributes = new short[cc][];
	        for (int i = 0; i < cc; i++)
	        {
	            int n = input.readShort();
	            short[] arr = new short[n];
	            for (int j = 0; j < n; j++) arr[j] = input.readShort();
	            map.attributes[i] = arr;
	        }

	        map.pairs = readIntArray(input, input.readInt());
	        // The terrain width comes from the counts array, so counts must have at least 39
	        // entries or this line throws.
	        map.terrain = readIntMatrix(input, 2, map.counts[38]);

	        readIntArray(input, input.readInt()); // unused

	        // Fifteen ints in this exact order fill the layout's scalar fields.
	        screen.rightMargin = input.readInt();
	        screen.leftMargin = input.readInt();
	        screen.originX = input.readInt();
	        screen.originY = input.readInt();
	        screen.cellWidth = input.readInt();
	        screen.cellHeight = input.readInt();
	        screen.topMargin = input.readInt();
	        screen.bottomMargin = input.readInt();
	        screen.gapA = input.readInt();
	        screen.gapB = input.readInt();
	        screen.paddingA = input.readInt();
	        screen.paddingB = input.readInt();
	        screen.maxA = input.readInt();
	        screen.maxB = input.readInt();
	        screen.limitC = input.readInt();

	        screen.values = readIntArray(input, input.readInt());
	        screen.table = readIntArray(input, input.readInt());
	        screen.buffer = readIntArray(input, input.readInt());
	        screen.ids = readIntArray(input, input.readInt());
	        screen.indexes = readIntArray(input, input.readInt());

	        // Each value is stored as a 4-byte int but kept as a byte, so only its low 8 bits
	        // survive; 300 becomes 44.
	        int bvRows = input.readInt();
	        screen.rows = new byte[bvRows][];
	        for (int i = 0; i < bvRows; i++)
	        {
	            int n = input.readInt();
	            byte[] arr = new byte[n];
	            for (int j = 0; j < n; j++) arr[j] = (byte)input.readInt();
	            screen.rows[i] = arr;
	        }

	        screen.bytes = readBytes(input, input.readInt());
	        screen.data = readBytes(input, input.readInt());

	        input.readInt(); // unused
	        input.readInt(); // unused

	        readIntArray(input, input.readInt()); // unused
	        readIntArray(input, input.readInt()); // unused

			// Assumes the current scene is a Bootstrap; images cached here are keyed by label or
			// name.
			Hashtable imageCache = ((Bootstrap)GameCanvas.scene).imageCache;
			
	        if (map.loaded)
	        {
	        	screen.label = input.readUTF();
	        	
	        	int l = input.readInt();
	        	byte[] b;
	        	Image i;
	        	// A length of zero or less reads no bytes, so the next field starts immediately
	        	// after the length.
	        	if (l > 0 && (i = Image.createImage(b = readBytes(input, l), 0, b.length)) != null)
				{
					imageCache.put(screen.label, i);
				}
	        	
	        	input.readUTF();
	            
	            // This second block is consumed only to keep the stream aligned; its bytes are not
	            // decoded.
	            l = input.readInt();
	            if (l > 0)
	            {
	            	b = readBytes(input, l);
	            	i = null;
	            	
	            }
	        }
	        else
	        {
	        	// With no embedded images, the label is resolved through Bootstrap and cached only
	        	// when that lookup returns an image.
	        	screen.label = input.readUTF();
	        	
	        	Image i = ((Bootstrap)GameCanvas.scene).getImage(screen.label);
				if (i != null)
				{
					imageCache.put(screen.label, i);
				}
				
	        	input.readUTF();
	        }
	        
	        // The count is a signed byte, so at most 127 names fit; a negative value makes the
	        // array allocation throw.
	        byte nc = input.readByte();
	        screen.names = new String[nc];
	        for (int i = 0; i < nc; i++)
	        {
	            screen.names[i] = input.readUTF();
	            if (map.loaded) {
		            int l = input.readInt();
		            byte[] b;
		            Image img;
		            if (l > 0 && (img = Image.createImage(b = readBytes(input, l), 0, b.length)) != null)
					{
						imageCache.put(screen.names[i], img);
					}
				}
	            else
	            {
					Image img;
					// Empty names are skipped rather than looked up.
					if (screen.names[i].length() > 0 && (img = ((Bootstrap)GameCanvas.scene).getImage(screen.names[i])) != null)
					{
						imageCache.put(screen.names[i], img);
					}
	            }
	        }

	        // The layer order differs from the read order: flags sits after regions, and decals
	        // comes before lights.
	        map.layers = new Object[]{
	            map.elevation, map.objects, map.collision, map.zones, map.spawns, map.heights, map.regions,
	            map.flags, map.decals, map.lights, map.props, map.props2, map.doors, map.links,
	            map.paths, map.triggers, map.hazards, map.walls, map.water, map.roads, map.fields,
	            map.bridges, map.ramps, map.shadows, map.markers, map.sounds, map.effects,
	            map.overlays, map.hints, map.scripts, map.events, map.spawnsAlt, map.weather,
	            map.colors, map.notes, map.labels, map.extras
	        };

			return out;
		}
		catch (Throwable t)
		{
			// Any failure, including an IOException or the invalid-type error from the readers,
			// leaves parse as the same throwable without being wrapped.
			throw rethrow(t);
		}
		finally
		{
			// The streams are closed after both success and failure; a close error is only
			// printed.
			try
			{
				input.close();
				byteStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The count comes from the stream, so a negative value makes the allocation throw.
	 */
	private static int[] readIntArray(DataInputStream input, int count) throws IOException
	{
		int[] ints = new int[count];
		for (int i = 0; i < ints.length; i++)
		{
			ints[i] = input.readInt();
		}
		return ints;
	}

	private static Object[] readObjectArray(DataInputStream input, int count) throws IOException
	{
		Object[] objects = new Object[count];
		for (int i = 0; i < objects.length; i++)
		{
			byte type;
			// Only tag 1, a UTF string, is accepted; any other tag aborts the whole parse.
			if ((type = input.readByte()) == 1)
			{
				objects[i] = input.readUTF();
			}
			else
			{
				throw new IOException("Invalid object type " + type);
			}
		}
		return objects;
	}

	/**
	 * The count argument is not read; the result always has two rows of passdepth ints, filled row
	 * by row.
	 */
	private static int[][] readIntMatrix(DataInputStream input, int count, int passdepth) throws IOException
	{
		int[][] passes = new int[2][passdepth];
		for (int j = 0; j < passes.length; j++)
		{
			for (int i = 0; i < passes[j].length; i++)
			{
				passes[j][i] = input.readInt();
			}
		}
		return passes;
	}

	private static Object[][] readObjectMatrix(DataInputStream input, int count, int passdepth) throws IOException
	{
		Object[][] passes = new Object[2][passdepth];
		for (int j = 0; j < passes.length; j++)
		{
			for (int i = 0; i < passes[j].length; i++)
			{
				byte type;
				if ((type = input.readByte()) == 1)
				{
					passes[j][i] = input.readUTF();
				}
				else
				{
					throw new IOException("Invalid object type " + type);
				}
			}
		}
		return passes;
	}

	private static byte[] readBytes(DataInputStream input, int count) throws IOException
	{
		byte[] bytes = new byte[count];
		// A single read call fills the array from the byte source; if the data ends first, the
		// remaining entries stay zero.
		input.read(bytes);
		return bytes;
	}

	// Rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked throwable pass out of a method that declares only T.
		throw (T) thrown;
	}

}
