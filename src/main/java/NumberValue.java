import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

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
		return this.value == 0.0F || Float.isNaN(this.value) ? false : true;
	}

	// override toString
	public String toString() {
		// Only whole numbers from 0 to 499 are cached. Fractions fall through to the text below.
		if (this.value < cache.length && this.value >= 0.0F) {
			int quantizedValue = (int) this.value;
			if (quantizedValue - this.value == 0.0F) {
				if (cache[quantizedValue] == null) cache[quantizedValue] = formatter.format(quantizedValue);
				return cache[quantizedValue];
			}
		}
		if (this.value == Float.POSITIVE_INFINITY) return "Infinity";
		else if (this.value == Float.NEGATIVE_INFINITY) return "-Infinity";
		else if (Float.isNaN(this.value)) {
			return "NaN";
		}
		else {
			// the shortest decimal that reads back as this float, without exponent; -0 is "0"
			return new BigDecimal(Float.toString(this.value)).stripTrailingZeros().toPlainString();
		}
	}	
	
	// formatter
	static {
		formatter = NumberFormat.getInstance(Locale.ROOT);
		// Grouping is turned off so large numbers have no separators, for example 10000 rather
		// than 10,000.
		formatter.setGroupingUsed(false);
		cache = new String[500];
	}	
}
