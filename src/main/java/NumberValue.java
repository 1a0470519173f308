import java.text.NumberFormat;

// a script number.
public class NumberValue extends ScriptObject {
	static NumberFormat formatter;
	static String[] cache;
	float value;

	// the context's number object
	ScriptObject resolve(Context context) {
		return context.numberPrototype;
	}

	// non-initialized constructor
	public NumberValue() {
		super.kind = 3;
		this.value = 0.0F;
	}

	// initialized constructor
	public NumberValue(float value) {
		super.kind = 3;
		this.value = value;
	}
	
	// type name
	String getTypeName() {
		return "number";
	}	

	// default value
	ScriptObject getDefaultValue(int hint) {
		return this;
	}
	
	// return the value;
	float numberValue() {
		return this.value;
	}
	
	// bool value
	boolean toBoolean() {
		return this.value == 0.0F ? false : true;
	}

	// override toString
	public String toString() {
		// Only whole numbers from 0 to 499 are cached. Fractions fall through to the formatter.
		if (this.value < cache.length && this.value >= 0.0F) {
			int quantizedValue = (int) this.value;
			if (quantizedValue - this.value == 0.0F) {
				if (cache[quantizedValue] == null) cache[quantizedValue] = formatter.format(this.value);
				return cache[quantizedValue];
			}
		}
		// Negative infinity is not caught here and is passed on to the formatter.
		if (this.value == 1.0F/0.0F) return "Infinity";
		else if (Float.isNaN(this.value)) {
			return "NaN";
		}
		else {
			return formatter.format(this.value);
		}
	}	
	
	// formatter
	static {
		formatter = NumberFormat.getInstance();
		// Grouping is turned off so large numbers have no separators, for example 10000 rather
		// than 10,000.
		formatter.setGroupingUsed(false);
		cache = new String[500];
	}	
}
