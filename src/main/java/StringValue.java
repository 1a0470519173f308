/**
 * Holds string text together with a lower-cased copy and that copy's hash, which StringHashTable
 * uses to match names with or without case. numberValue parses the text as a float, then as hex
 * after a "0x" prefix, else NaN; "0x1F" gives 31. toBoolean answers true for any text, and
 * getLocal exposes only "length".
 */
public class StringValue extends ScriptObject {

    String text;
    String lowerText;
    int hash;

    ScriptObject resolve (Context ctx) {
    
        return ctx.stringPrototype;
    }

    public StringValue() {

        this("");
    }

    public StringValue (String s) {

        kind = 4;
        text = s;
        lowerText = s.toLowerCase ();
        hash = lowerText.hashCode ();
    }

    public float numberValue() {

        try {
            return Float.valueOf (text).floatValue ();
        }
        catch (NumberFormatException e) {
        }

        try {
            if (text.startsWith ("0x")) 
                return Integer.valueOf (text.substring (2, text.length()), 16).floatValue ();
        } catch (NumberFormatException e) {
        }
        return Float.NaN;
    }

    boolean toBoolean () {

        return true;
    }

    String getTypeName () {

        return "string";
    }

    public String toString () {

        return text;
    }

    ScriptObject getDefaultValue (int hint) {

        return this;
    }

    public ScriptObject getLocal (String name) {

        if (name.equals ("length")) return new NumberValue (text.length ());

        return null;
    }
}
