/**
 * Holds one name-to-value entry for a StringHashTable, with its hash, a lowercase-name slot with a
 * flag that starts false, and a next link to another Binding.
 */
class Binding 
{
	int hash;
	String name;
	String lowerName;
	boolean hasLowerName;
	ScriptObject value;
	Binding next;
	private final StringHashTable owner; 
	Binding(StringHashTable table, int hash, String name, ScriptObject value, Binding next) 
	{
		owner = table;
		hasLowerName = false;
		this.hash = hash;
		this.name = name;
		this.value = value;
		this.next = next;
	}
}
