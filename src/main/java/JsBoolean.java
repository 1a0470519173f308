/**
 * Boolean script value of kind 2 using the boolean prototype; it is its own default value and
 * converts to "true"/"false" or 1/0.
 */
public class JsBoolean extends ScriptObject 
{
	boolean value;
	ScriptObject resolve(Context con) { return con.booleanPrototype; }
	public JsBoolean(boolean value) { kind = 2; this.value = value; }
	String getTypeName() {return "boolean"; }
	ScriptObject getDefaultValue(int hint) { return this; }
	public String toString() {
		if (value) return "true"; 
		else return "false";
	}
	public float numberValue() {
		if (value) return 1; 
		else return 0; 
	}
	boolean toBoolean() { return value; }
}
