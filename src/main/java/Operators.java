/**
 * Root of the script object classes: the shared constant values and small helpers every script
 * object inherits.
 */
public class Operators
{
   /**
    * UNDEFINED and NULL are separate objects of kind 0: equals treats them as equal, strictEquals
    * tells them apart by identity.
    */
   static ScriptObject UNDEFINED = new NullLike("undefined");
   /**
    * Kind 0, like UNDEFINED: lookup retries dotted names and convertArgs passes Java null for both.
    */
   static ScriptObject NULL = new NullLike("null");
   /**
    * Ends every prototype chain; compared only by identity. A plain object, so its own chain
    * reaches Object.prototype and its "constructor" resolves to the Object constructor.
    */
   static ScriptObject INHERIT = new ScriptObject();
   static JsBoolean TRUE = new JsBoolean(true);
   static JsBoolean FALSE = new JsBoolean(false);
   /**
    * Never written, so it stays 0.
    */
   static int counter;

   /**
    * The prototype of the root prototype: INHERIT ends the chain there.
    */
   ScriptObject resolve(Context context)
   {
      return INHERIT;
   }

   /**
    * Value of the leading decimal digits of text, or -1 when there are none or the value
    * overflows an int; never throws.
    */
   static int parseAbsInt(String text)
   {
      int value = 0;
      int i = 0;
      int length = text.length();
      while (i < length)
      {
         char ch = text.charAt(i);
         if (ch < '0' || ch > '9')
         {
            break;
         }
         // Tested before multiplying, so value * 10 + digit never wraps: "2147483647" passes,
         // "2147483648" returns -1 at its last digit.
         if (value > (Integer.MAX_VALUE - (ch - '0')) / 10)
         {
            return -1;
         }
         value = value * 10 + (ch - '0');
         i++;
      }
      // Parsing stops at the first non-digit, so "12px" gives 12, and text without a leading digit
      // gives -1.
      if (i == 0)
      {
         return -1;
      }
      return value;
   }

   /**
    * The + of scripts: the texts join when either primitive value is a string, else the numbers
    * add.
    */
   static ScriptObject add(ScriptObject a, ScriptObject b)
   {
      // Objects are reduced to primitives first, so an object whose default value is a string
      // joins as text.
      a = a.getDefaultValue(0);
      b = b.getDefaultValue(0);
      if (a.kind == 4 || b.kind == 4)
      {
         return new StringValue(a.toString() + b.toString());
      }
      return new NumberValue(a.numberValue() + b.numberValue());
   }

   /**
    * a < b: two strings compare by text, anything else as numbers; UNDEFINED when a number is
    * NaN.
    */
   static ScriptObject less(ScriptObject a, ScriptObject b)
   {
      a = a.getDefaultValue(3);
      b = b.getDefaultValue(3);
      if (a.kind == 4 && b.kind == 4)
      {
         return a.toString().compareTo(b.toString()) < 0 ? TRUE : FALSE;
      }
      float x = a.numberValue();
      float y = b.numberValue();
      // NaN gives UNDEFINED, which is neither TRUE nor FALSE.
      if (Float.isNaN(x) || Float.isNaN(y))
      {
         return UNDEFINED;
      }
      return x < y ? TRUE : FALSE;
   }

   /**
    * a == b: undefined and null equal only each other, objects only themselves; an object
    * against a primitive compares its primitive value; two strings by text, else as numbers.
    */
   static boolean equals(ScriptObject a, ScriptObject b)
   {
      // Kind 0 is both undefined and null, so each equals the other and nothing else.
      if (a.kind == 0 || b.kind == 0)
      {
         return a.kind == b.kind;
      }
      // Kinds 5 and up are objects, and two objects are equal only when they are the same one.
      if (a.kind >= 5 && b.kind >= 5)
      {
         return a == b;
      }
      a = a.getDefaultValue(0);
      b = b.getDefaultValue(0);
      if (a.kind == 4 && b.kind == 4)
      {
         return a.toString().equals(b.toString());
      }
      // A float compare, so NaN equals nothing, not even NaN.
      return a.numberValue() == b.numberValue();
   }

   /**
    * a === b: the same kind of primitive with the same value, or the same object.
    */
   static boolean strictEquals(ScriptObject a, ScriptObject b)
   {
      // Kind 0 compares by identity here, so undefined === null is false, unlike ==.
      if (a.kind == 0 || a.kind >= 5 || b.kind >= 5)
      {
         return a == b;
      }
      return a.kind == b.kind && equals(a, b);
   }

   /**
    * The undefined and null values: kind 0, false, NaN, and never written to.
    */
   static class NullLike extends ScriptObject
   {
      final String name;

      NullLike(String name)
      {
         this.name = name;
         this.kind = 0;
      }

      boolean allowsWrite(String key, ScriptObject value)
      {
         return false;
      }

      String getTypeName()
      {
         return name;
      }

      public String toString()
      {
         return name;
      }

      float numberValue()
      {
         return Float.NaN;
      }

      boolean toBoolean()
      {
         return false;
      }

      ScriptObject getDefaultValue(int hint)
      {
         // Already a primitive, so every hint gives the value itself.
         return this;
      }
   }
}
