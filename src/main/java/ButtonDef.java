public class ButtonDef extends IndexedCache 
{
	boolean compressed = false;
	IndexedCache overState;
	ReflectiveFunction slots[];
	ButtonDef() 
	{
		type = 4;
		compressed = false;
		allocateChains(3);
		addName(0, "_up");
		addName(1, "_over");
		addName(2, "_down");
		overState = new IndexedCache();
		overState.allocateChains(1);
		slots = new ReflectiveFunction[19];
	}
	int estimateSize(DataReader info) 
	{
		index = info.readUnsignedShort();
		compressed = (info.readUnsignedByte() & 1) != 0;
		boolean instantiateVars = info.readUnsignedShort() != 0;
		int iElm;
		while ((iElm = info.readUnsignedByte()) != 0) 
		{
			int iLoc = info.readUnsignedShort();
			int iLoc_2 = info.readUnsignedShort();
			Bounds rect = info.readMatrix();
			ColorTransform cColorTr = new ColorTransform();
			info.readColorTransform(cColorTr);
			int iElm2 = iElm & 7;
			int iChain = 0;
			int iVariant = 2;
			if (iElm2 == 1)
				iVariant = 0;
			if (iElm2 == 2) 
			{
				iChain = 1;
				iVariant = 1;
			}
			if (iElm2 == 3)
				iVariant = 1;
			if (iElm2 == 4)
				iChain = 2;
			if (iElm2 == 5) 
			{
				Bounds rectCopy = new Bounds(rect);
				ColorTransform cColorTrCopy = new ColorTransform(cColorTr);
				Bitmap pObj = new Bitmap(0, 0, iLoc, iLoc_2, rectCopy, cColorTrCopy, -1, "", -1, null);
				appendToList(pObj);
				iChain = 2;
			}
			if (iElm2 == 6)
				iChain = 1;
			if (iElm2 != 0) 
			{
				Bitmap bm = new Bitmap(iChain, iVariant, iLoc, iLoc_2, rect, cColorTr, -1, "", -1, null);
				appendToList(bm);
			}
			if ((iElm & 8) != 0 && iElm2 != 0) 
			{
				rect = new Bounds(rect);
				cColorTr = new ColorTransform(cColorTr);
			}
			if ((iElm & 8) != 0) {
				Bitmap bm = new Bitmap(0, 0, iLoc, iLoc_2, rect, cColorTr, -1, "", -1, null);
				overState.appendToList(bm);
			}
		}
		if (instantiateVars) {
			while (true) 
			{
				int iSize = info.readUnsignedShort();
				int iEnd = (info.position + iSize) - 2;
				if (iSize == 0)
					iEnd = info.end;
				int iWhen = info.readUnsignedShort();
				reflParContext frameLocal = new reflParContext(((ByteStream) (info)).data, info.owner, info.position, iEnd - info.position);
				info.owner.children.addElement(frameLocal);
				ReflectiveFunction frameFunction = new ReflectiveFunction(frameLocal, 0, iEnd - info.position, null, 4, 0, null, null, 0);
				// map each set condition bit to its event slot
				for (int iBit = 0; iBit < 16; iBit++) 
				{
					if ((iWhen & 1 << iBit) != 0 && iBit <= 8) 
					{
						if (iBit == 0)
							slots[13] = frameFunction;
						if (iBit == 1)
							slots[14] = frameFunction;
						if (iBit == 2)
							slots[10] = frameFunction;
						if (iBit == 3)
							slots[11] = frameFunction;
						if (iBit == 4)
							slots[16] = frameFunction;
						if (iBit == 5)
							slots[15] = frameFunction;
						if (iBit == 6)
							slots[12] = frameFunction;
						if (iBit == 7)
							slots[15] = frameFunction;
						if (iBit == 8)
							slots[16] = frameFunction;
					}
				}
				info.position = iEnd;
				if (iSize == 0)
					break;
			}
		}
		markAllLoaded();
		overState.markAllLoaded();
		overState.renderState = info.owner;
		return index;
	}
}
