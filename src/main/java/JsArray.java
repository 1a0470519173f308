/*
 * Array script object that keeps integer-indexed values in a Vector and sends other keys to
 * inherited properties. put and get treat a key as an index only when it equals the formatted form
 * of its parsed number. The "length" key reads the size on get and resizes on put, padding new
 * slots with UNDEFINED. nextKey enumerates indices first and then property keys.
 */
import java.util.Vector;

public class JsArray extends ScriptObject 
{
	static StringValue lengthKey = new StringValue("length");
	Vector elements = new Vector();
	/**
	 * -1 means no enumeration in progress; nextKey increments first, so the first key is "0".
	 */
	private int nextIndex = -1;

	ScriptObject resolve(Context con) { return con.arrayPrototype; }

	public JsArray() { initCapacity(0); }

	public JsArray(JsArray args) { initFromArguments(args); }

	void initCapacity(int size) 
	{
		kind = 8;
		elements = new Vector(size);
		resize(size);
	}

	void initFromArguments(JsArray args) 
	{
		kind = 8;
		if (args != null && args.elements.size() != 0) 
		{
		 	// A single numeric argument is a length: [5] gives five UNDEFINED elements, while
		 	// [5,6] or a single string copies the arguments.
		 	if (args.elements.size() == 1 && args.getElement(0).kind == 3) 
			{
				initCapacity((int)args.getElement(0).numberValue());
			}
			else 
			{
				int len = args.elements.size();
				elements = new Vector(len);
				elements.setSize(len);
				int i;
				for (i = 0; i < len; i++)
					elements.setElementAt(args.elements.elementAt(i), i);
			}
		}
	}

	void put(StringValue key, ScriptObject value) {
		// Returning early also keeps charAt(0) below from failing on empty text.
		if (key.text.equals(""))
			return;
		if (!super.initialized)
			initialize();
		// Without a return, __proto__ also ends up stored in properties below.
		if (key.text.equals("__proto__"))
			prototype = value;
		if (key.text.equals("length")) {
			// Truncates and drops the sign: -2.7 becomes length 2.
			resize(Math.abs((int)value.numberValue()));
			return;
		}
		char ch = key.text.charAt(0);
		if (ch >= '0' && ch <= '9') {
			int index = Operators.parseAbsInt(key.text);
			String indexText = NumberValue.formatter.format(index);
			if (key.text.equals(indexText)) {
				// Writing past the end grows and pads: putting "4" into a two-element array gives
				// five elements.
				if (index + 1 > elements.size())
					resize(index + 1);
				elements.setElementAt(value, index);
				return;
			}
		}
		properties.put(key, value);
	}

	ScriptObject getByKey(ScriptObject key, boolean compat) 
	{
		if (key.kind == 3) 
		{
			NumberValue num = (NumberValue)key;
			int i = (int)num.value;
			// Only whole numbers take this path; an out-of-range whole number yields UNDEFINED and
			// skips inherited lookup.
			if (i == num.value)
				return getElement(i);
		}
		return super.getByKey(key, compat);
	}

	ScriptObject get(StringValue key, boolean compat) 
	{
		if (key.text.equals("length"))
			return new NumberValue(elements.size());
		char ch = key.text.length() > 0 ? key.text.charAt(0) : 0;
		if (ch >= '0' && ch <= '9') {
			int index = Operators.parseAbsInt(key.text);
			String indexText = NumberValue.formatter.format(index);
			if (key.text.equals(indexText) && index < elements.size())
				return getElement(index);
		}
		return super.get(key, compat);
	}

	ScriptObject getElement(int i) 
	{
		if (i >= 0 && i < elements.size()) 
			return (ScriptObject)elements.elementAt(i);
		else return Operators.UNDEFINED;
	}

	void clearAll() 
	{
		resize(0);
		properties.clear();
	}

	/* We assume that this function will be called continuously till it
	   returns null again, so we don't have to keep track of how many times
	   it has been called or anything fancy like that. */

	StringValue nextKey() {
		nextIndex++;
		// Once indices run out, each call returns one property key until none remain, then resets
		// for the next enumeration.
		if (nextIndex >= elements.size()) {
			if (properties != null) {
				String prop = properties.nextKey();
				if (prop != null)
					return new StringValue(prop);
			}
			nextIndex = -1;
			return null;
		}
		return new StringValue(NumberValue.formatter.format(nextIndex));
	}

	public int push(ScriptObject value) 
	{
		// A null push is stored as UNDEFINED; the return is the new length.
		if (value == null)
			value = Operators.UNDEFINED;
		elements.addElement(value);
		return elements.size();
	}

	public ScriptObject shift() 
	{
		// Returns null, not UNDEFINED, on an empty array.
		if (elements.isEmpty())
			return null;
		ScriptObject first = (ScriptObject)elements.elementAt(0);
		elements.removeElementAt(0);
		return first;
	}

	ScriptObject getDefaultValue(int hint) 
	{
		return new StringValue(toString());
	}

	public String toString() 
	{
		String s = "";
		if (elements.isEmpty()) return s;
		int len = elements.size();
		int i;
		// Joins element strings with commas and no trailing separator: [1,2] becomes "1,2".
		for (i = 0; i < len - 1; i++) {
			s += elements.elementAt(i);
			s += ",";
		}
		s += elements.elementAt(len - 1);
		return s;
	}

	protected Object clone() 
	{
		JsArray copy = new JsArray();
		// Shallow copy of the element vector only; the clone shares element objects and gets no
		// properties.
		copy.elements = (Vector)elements.clone();
		return copy;
	}

	private void resize(int newSize) 
	{
		int oldSize = elements.size();
		if (oldSize == newSize)
			return;
		// setSize drops tail elements when shrinking; the loop only runs when growing.
		elements.setSize(newSize);
		for (int i = oldSize; i < newSize; i++)
			elements.setElementAt(Operators.UNDEFINED, i);
	}
}
