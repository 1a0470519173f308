import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The global object: root of every scope chain (kind 7), holder of the class constructors by
 * name, and of the builtin prototypes.
 */
public class Context extends ScriptObject
{
   /**
    * Script class name to prototype, for wrapped Java objects.
    */
   Hashtable prototypes = new Hashtable();
   ScriptObject objectPrototype;
   ScriptObject functionPrototype;
   ScriptObject arrayPrototype;
   ScriptObject booleanPrototype;
   ScriptObject numberPrototype;
   ScriptObject stringPrototype;
   /**
    * The "Object" constructor; constructing it with an argument returns that argument.
    */
   ReflectiveFunction objectConstructor;

   public Context()
   {
      this.kind = 7;
   }

   /**
    * Builds the core classes, then the registry's classes. Runs once blaze3d.getInstance().context
    * is this object, because every object reads its prototypes from there when it initialises.
    */
   void init()
   {
      ScriptRuntime.create().globalObject = this;
      // Each prototype is an instance of its own class. They must all exist before the first
      // function is made, since a function initialises while it is being constructed.
      objectPrototype = new ScriptObject();
      functionPrototype = new ReflectiveFunction();
      arrayPrototype = new JsArray();
      booleanPrototype = new JsBoolean(false);
      numberPrototype = new NumberValue();
      stringPrototype = new StringValue();
      define("Object", objectPrototype);
      define("Function", functionPrototype);
      define("Array", arrayPrototype);
      define("Boolean", booleanPrototype);
      define("Number", numberPrototype);
      define("String", stringPrototype);
      objectConstructor = (ReflectiveFunction)getProperty("Object");
      // Registry classes are loaded now: nothing else would put their constructors on the global
      // object.
      for (Enumeration e = blaze3d.registry.c.elements(); e.hasMoreElements(); )
      {
         String name = (String)e.nextElement();
         if (prototypes.get(name) == null)
         {
            loadBuiltin(name);
         }
      }
   }

   private void define(String name, ScriptObject proto)
   {
      prototypes.put(name, proto);
      proto.defineClass(name, this);
   }
}
