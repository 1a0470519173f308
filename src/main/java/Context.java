import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
   /**
    * The id of the last interval timer made.
    */
   static int lastInterval;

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
      // Set first, so objects made below can reach the global object.
      ScriptRuntime.getInstance().globalObject = this;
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
      // The "Object" entry, read back after define put it on this object.
      objectConstructor = (ReflectiveFunction)getProperty("Object");
      // The public static methods of this class are the global functions.
      Method[] methods = Context.class.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
      {
         if (Modifier.isPublic(methods[i].getModifiers()) && Modifier.isStatic(methods[i].getModifiers()))
         {
            putString(methods[i].getName(), new ReflectiveFunction(Context.class, new Method[] { methods[i] }));
         }
      }
      // Registry classes are loaded now: nothing else would put their constructors on the global
      // object.
      for (Enumeration e = blaze3d.registry.c.elements(); e.hasMoreElements(); )
      {
         String name = (String)e.nextElement();
         // Core classes defined above are not loaded a second time.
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

   /**
    * _levelN names the container of level N, when there is one.
    */
   ScriptObject getLocal(String name)
   {
      if (name.equals("_global"))
      {
         return this;
      }
      // The check on parseAbsInt keeps any name it rejects from being read as a level.
      if (name.matches("_level[0-9]+") && parseAbsInt(name.substring(6)) >= 0)
      {
         return (Container)blaze3d.getInstance().levels.get(new Integer(parseAbsInt(name.substring(6))));
      }
      return null;
   }

   /**
    * setInterval(function, ms[, arguments...]) or setInterval(object, "method", ms[,
    * arguments...]): a timer the frame loop runs every ms milliseconds; returns its id.
    */
   public static int setInterval(JsArray args)
   {
      ScriptObject callee = args.getElement(0);
      // With a function first, ms is argument 1 and extras start at 2; with object and method
      // name, ms is argument 2 and extras start at 3.
      int first = callee.kind == 6 ? 2 : 3;
      JsArray rest = new JsArray();
      for (int i = first; i < args.elements.size(); i++)
      {
         rest.push(args.getElement(i));
      }
      int interval = (int)args.getElement(first - 1).numberValue();
      TimedTask task;
      if (first == 2)
      {
         task = new TimedTask(blaze3d.getInstance().context, null, (ReflectiveFunction)callee, rest, interval);
      }
      else
      {
         task = new TimedTask(callee, args.getElement(1).toString(), null, rest, interval);
      }
      // Ids start at 1 and are never reused during the run.
      task.id = ++lastInterval;
      blaze3d.getInstance().timers.addElement(task);
      return task.id;
   }

   /**
    * Stops the timer that setInterval returned id for.
    */
   public static void clearInterval(float id)
   {
      Vector timers = blaze3d.getInstance().timers;
      // Going backwards keeps the remaining indexes valid as elements are removed.
      for (int i = timers.size() - 1; i >= 0; i--)
      {
         if (((TimedTask)timers.elementAt(i)).id == id)
         {
            timers.removeElementAt(i);
         }
      }
   }
}
