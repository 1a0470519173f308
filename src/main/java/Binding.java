class Binding 
{
	int index;
	String name;
	String label;
	boolean flag;
	ScriptObject value;
	Binding next;
	private final StringHashTable owner; 
	Binding(StringHashTable table, int i, String s, ScriptObject pObj, Binding ow1) 
	{
		owner = table;
		flag = false;
		index = i;
		name = s;
		value = pObj;
		next = ow1;
	}
}
