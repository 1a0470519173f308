import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script object model as the player starts it: prototypes, arrays and number text.
 */
public class ScriptObjectModelTest
{
   static Context context;

   @BeforeClass
   public static void startPlayer()
   {
      context = new blaze3d().context;
   }

   static JsArray list(ScriptObject... values)
   {
      JsArray args = new JsArray();
      for (int i = 0; i < values.length; i++)
      {
         args.push(values[i]);
      }
      return args;
   }

   @Test
   public void objectsInheritFromTheirPrototype()
   {
      ScriptObject base = new ScriptObject();
      base.putString("greeting", new StringValue("hello"));
      ScriptObject child = new ScriptObject();
      child.setPrototype(base);

      assertEquals("hello", child.getProperty("greeting").toString());
      base.putString("greeting", new StringValue("changed"));
      assertEquals("changed", child.getProperty("greeting").toString());
      child.putString("greeting", new StringValue("own"));
      assertEquals("own", child.getProperty("greeting").toString());
      assertEquals("changed", base.getProperty("greeting").toString());

      // A new object starts from Object.prototype, whose methods it can call.
      ScriptObject plain = new ScriptObject();
      assertSame(context.objectPrototype, plain.getProperty("__proto__"));
      assertSame(context.objectPrototype, context.objectConstructor.getProperty("prototype"));
      assertSame(Operators.TRUE, plain.instanceOf(context.objectConstructor));
      assertEquals("object", plain.invoke("toString", null).toString());
      assertEquals("undefined", plain.getProperty("missing").getTypeName());
   }

   @Test
   public void arraysKeepLengthAndJoinWithCommas()
   {
      ReflectiveFunction arrayConstructor = (ReflectiveFunction)context.getProperty("Array");
      ScriptObject array = arrayConstructor.call(list(new NumberValue(1), new NumberValue(2)), false);
      assertSame(Operators.TRUE, array.instanceOf(arrayConstructor));
      assertSame(context.arrayPrototype, array.getProperty("__proto__"));

      array.invoke("push", list(new StringValue("z")));
      assertEquals("1,2,z", array.toString());
      assertEquals(3f, array.getProperty("length").numberValue(), 0f);

      array.putString("5", new StringValue("last"));
      assertEquals(6f, array.getProperty("length").numberValue(), 0f);
      assertEquals("1,2,z,undefined,undefined,last", array.toString());

      array.putString("length", new NumberValue(2));
      assertEquals("1,2", array.toString());
      assertEquals(2f, array.getProperty("length").numberValue(), 0f);
   }

   @Test
   public void numbersPrintAsDecimalText()
   {
      assertEquals("42", new NumberValue(42).toString());
      assertEquals("1.5", new NumberValue(1.5f).toString());
      assertEquals("-2.25", new NumberValue(-2.25f).toString());
      assertEquals("1000000", new NumberValue(1000000).toString());
      assertEquals("0.33333334", new NumberValue(1f / 3).toString());
      assertEquals("0.00001", new NumberValue(1e-5f).toString());
      assertEquals("0", new NumberValue(-0f).toString());
      assertEquals("-Infinity", new NumberValue(Float.NEGATIVE_INFINITY).toString());
      assertEquals("0,2.5,-3", list(new NumberValue(0), new NumberValue(2.5f), new NumberValue(-3)).toString());
   }
}
