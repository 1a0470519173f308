/**
 * Builds a button definition from a binary record. The constructor sets up three named display
 * chains (_up, _over, _down), a one-chain hit-state cache and 19 empty event slots. readDefinition
 * reads the id and menu flag, then reads records until a zero flag byte, turning each into Bitmap
 * entries over the frames its state bits select. It also adds a hit-state entry when bit 8 is set.
 * Action records become interpreters registered with the reader's owner and are stored in slots by
 * condition bit. Both caches are then marked loaded.
 */
public class ButtonDef extends IndexedCache 
{
	boolean trackAsMenu = false;
	IndexedCache hitState;
	ReflectiveFunction slots[];
	ButtonDef() 
	{
		type = 4;
		trackAsMenu = false;
		allocateChains(3);
		addName(0, "_up");
		addName(1, "_over");
		addName(2, "_down");
		hitState = new IndexedCache();
		hitState.allocateChains(1);
		slots = new ReflectiveFunction[19];
	}
	int readDefinition(DataReader info) 
	{
		index = info.readUnsignedShort();
		trackAsMenu = (info.readUnsignedByte() & 1) != 0;
		boolean hasActions = info.readUnsignedShort() != 0;
		int stateFlags;
		while ((stateFlags = info.readUnsignedByte()) != 0) 
		{
			int characterId = info.readUnsignedShort();
			int depth = info.readUnsignedShort();
			Bounds matrix = info.readMatrix();
			ColorTransform colorTransform = new ColorTransform();
			info.readColorTransform(colorTransform);
			// The low three bits pick frames 0 (up), 1 (over) and 2 (down); for example 3 spans
			// 0..1, 6 spans 1..2, and 7 keeps the default 0..2.
			int states = stateFlags & 7;
			int firstFrame = 0;
			int lastFrame = 2;
			if (states == 1)
				lastFrame = 0;
			if (states == 2) 
			{
				firstFrame = 1;
				lastFrame = 1;
			}
			if (states == 3)
				lastFrame = 1;
			if (states == 4)
				firstFrame = 2;
			// Up plus down is not a contiguous range, so an extra frame-0 entry with copied matrix
			// and color transform is appended and the main entry covers frame 2 only.
			if (states == 5) 
			{
				Bounds matrixCopy = new Bounds(matrix);
				ColorTransform colorTransformCopy = new ColorTransform(colorTransform);
				Bitmap upEntry = new Bitmap(0, 0, characterId, depth, matrixCopy, colorTransformCopy, -1, "", -1, null);
				appendToList(upEntry);
				firstFrame = 2;
			}
			if (states == 6)
				firstFrame = 1;
			if (states != 0) 
			{
				Bitmap bm = new Bitmap(firstFrame, lastFrame, characterId, depth, matrix, colorTransform, -1, "", -1, null);
				appendToList(bm);
			}
			// Gives the hit-state entry its own matrix and color transform objects instead of the
			// ones already handed to the display entry.
			if ((stateFlags & 8) != 0 && states != 0) 
			{
				matrix = new Bounds(matrix);
				colorTransform = new ColorTransform(colorTransform);
			}
			if ((stateFlags & 8) != 0) {
				Bitmap bm = new Bitmap(0, 0, characterId, depth, matrix, colorTransform, -1, "", -1, null);
				hitState.appendToList(bm);
			}
		}
		if (hasActions) {
			while (true) 
			{
				int nextOffset = info.readUnsignedShort();
				// The offset counts from the start of its own two bytes, which were already read;
				// position 100 and offset 10 give end 108. Zero marks the last record, which runs
				// to the reader's end.
				int end = (info.position + nextOffset) - 2;
				if (nextOffset == 0)
					end = info.end;
				int conditions = info.readUnsignedShort();
				ActionInterpreter code = new ActionInterpreter(info.data, info.owner, info.position, end - info.position);
				info.owner.children.addElement(code);
				ReflectiveFunction action = new ReflectiveFunction(code, 0, end - info.position, null, 4, 0, null, null, 0);
				// map each set condition bit to its event slot
				for (int bit = 0; bit < 16; bit++) 
				{
					// Only bits 0 to 8 are mapped; bits 5 and 7 share slot 15 and bits 4 and 8
					// share slot 16.
					if ((conditions & 1 << bit) != 0 && bit <= 8) 
					{
						if (bit == 0)
							slots[13] = action;
						if (bit == 1)
							slots[14] = action;
						if (bit == 2)
							slots[10] = action;
						if (bit == 3)
							slots[11] = action;
						if (bit == 4)
							slots[16] = action;
						if (bit == 5)
							slots[15] = action;
						if (bit == 6)
							slots[12] = action;
						if (bit == 7)
							slots[15] = action;
						if (bit == 8)
							slots[16] = action;
					}
				}
				// Jumping to end, whatever was consumed, keeps the reader aligned on the next
				// record.
				info.position = end;
				if (nextOffset == 0)
					break;
			}
		}
		markAllLoaded();
		hitState.markAllLoaded();
		hitState.movie = info.owner;
		return index;
	}
}
