/*
 * Implements the script object model: lazily built property tables, a __proto__ prototype chain
 * for property reads, and a separate parent chain of scopes used for name lookup, assignment,
 * deletion and calls. On first access initialize() picks a prototype and stores it under
 * __proto__. It finds that prototype either by walking a wrapped Java object's class hierarchy
 * through the registry or by calling the overridable resolve(). loadBuiltin() and defineClass()
 * turn a registered Java class into a prototype carrying its public methods as ReflectiveFunction
 * values, getter/setter accessor properties, and a constructor function placed on a target object.
 * Reads funnel through getByKey(), which runs accessor getters and falls back to a __resolve
 * function; writes end in put(), which consults allowsWrite() and the WatchEntry list before
 * storing.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScriptObject extends Operators
{
   /**
    * Type tag compared throughout: the constructor sets 5, the code here casts kind 6 to a
    * callable ReflectiveFunction, uses kind 4 keys directly as StringValue, treats kind 7 as a
    * scope that takes new bindings and deletes, and ignores keys of kind 0.
    */
   int kind;
   /**
    * Stays false until the first has, get, put, delete, set or instanceOf call runs initialize();
    * properties is null until then.
    */
   boolean initialized;
   /**
    * Wrapped Java component; when present it drives the prototype search in initialize(), the
    * class reflected by defineClass(), and the text returned by toString().
    */
   Component javaObject;
   /**
    * Own properties keyed by StringValue; the compat flag given to lookups and removals is passed
    * through unchanged.
    */
   StringHashTable properties;
   /**
    * Start of the read chain; put() keeps it equal to the value stored under __proto__. Walks
    * along it end at INHERIT, and get() also stops at null.
    */
   ScriptObject prototype = null;
   /**
    * Enclosing scope consulted by set, lookup, callValue and deleteInScope when this object lacks
    * the name; lookup and callValue treat null as the outermost scope.
    */
   ScriptObject parent = null;
   /**
    * Set only on holder objects made by defineAccessor(); a non-null getter makes getByKey()
    * return the getter's result instead of the holder itself.
    */
   ReflectiveFunction getter;
   /**
    * Counterpart of getter: set() and putValue() call it with the new value instead of storing
    * that value.
    */
   ReflectiveFunction setter;
   /**
    * Head of the watch list, newest entry first; watch() keeps at most one entry per name.
    */
   WatchEntry watchers;
   /**
    * Registry names that had no class key or failed to load; loadBuiltin() returns UNDEFINED for
    * them without retrying. Shared by every instance.
    */
   private static Vector failedClasses = new Vector();
   /**
    * Key under which setPrototype() stores the prototype; put() mirrors writes to this key into
    * the prototype field.
    */
   final static StringValue protoKey = new StringValue("__proto__");
   /**
    * Process-wide switch read by most methods, often copied into a local; the behaviour these
    * comments describe is the one taken while it is false, its default value.
    */
   public static boolean debugFlag;

   /**
    * Hook for subclasses: the prototype a non-Java-backed object should use. initialize() falls
    * back to superclassPrototype() when this returns null or the object itself.
    */
   ScriptObject resolve(Context context)
   {
      return context.objectPrototype;
   }

   /**
    * Hook for computed properties, checked before the property table by has, get and findOwner;
    * null means the name is not computed here.
    */
   ScriptObject getLocal(String name)
   {
      return null;
   }

   /**
    * Hook that lets subclasses veto a write in put(); a false result drops the value silently, and
    * no watcher runs.
    */
   boolean allowsWrite(String name, ScriptObject value)
   {
      return true;
   }

   /**
    * Hook for subclasses that take constructor arguments; nothing to do for a plain object.
    */
   void initFromArguments(JsArray args)
   {
   }

   /**
    * Marks a plain object as kind 5; the property table and prototype are created later by
    * initialize().
    */
   public ScriptObject()
   {
      this.kind = 5;
   }

   /**
    * Runs once per object before its first property access. The Java-backed branch walks the
    * wrapped object's class and then its superclasses. It uses the registry's class-to-name
    * mapping and context.prototypes until it finds a prototype other than this object, loading a
    * mapped but missing prototype first. Running past the top of the hierarchy selects
    * context.objectPrototype.
    */
   void initialize()
   {
      // Set first because setPrototype() below goes through putValue() and get(), which would
      // otherwise call initialize() again.
      this.initialized = true;
      // The table must exist before setPrototype() stores __proto__ into it.
      this.properties = new StringHashTable();
      ScriptObject proto = null;
      Context context = blaze3d.getInstance().context;
      if (this.javaObject != null)
      {
         Class cls = this.javaObject.getClass();
         // Skipping proto == this matters for prototypes made by loadBuiltin(). They are
         // registered under their name before they initialize, so their own class maps back to
         // themselves and the search has to continue with the superclass.
         while ((proto == null) || (proto == this))
         {
            // Name of the current class in the registry, or null when the class is not registered.
            String name = blaze3d.registry.getClassMapping(cls.getName());
            ScriptObject found = null;
            int state;
            if (name != null)
            {
               // State 0 uses the registered prototype; a mapped name with nothing in
               // context.prototypes yet is loaded first.
               proto = (ScriptObject)context.prototypes.get(name);
               found = proto;
               state = 0;
            }
            else
            {
               // State 1 steps to the superclass without looking at this class.
               state = 1;
            }
            while(true)
            {
               if (state != 0)
               {
                  // Each pass through state 1 advances cls, so when proto is still null or this
                  // object the outer loop resumes one level higher.
                  cls = cls.getSuperclass();
                  if (cls == null)
                  {
                     // Past java.lang.Object there is nothing left to map, so the global object
                     // prototype is used and the search stops.
                     found = context.objectPrototype;
                     if (!debugFlag)
                     {
                        proto = found;
                        break;
                     }
                     else
                     {
                        state = 0;
                        continue;
                     }
                  }
                  else
                  {
                     break;
                  }
               }
               else
               {
                  if (found == null)
                  {
                     // Context's own loader, not the loadBuiltin() of this class. The table is
                     // read again afterwards and may still hold nothing, in which case the search
                     // carries on upward.
                     context.loadBuiltin(name);
                     proto = (ScriptObject)context.prototypes.get(name);
                     state = 1;
                     continue;
                  }
                  state = 1;
                  continue;
               }
            }
         }
      }
      else
      {
         // Objects without a wrapped component ask the overridable resolve(); the base version
         // returns context.objectPrototype.
         proto = resolve(context);
         if ((proto == null) || (proto == this))
         {
            proto = superclassPrototype(context);
         }
      }
      // Every branch above leaves proto set before it is stored.
      setPrototype(proto);
   }

   /**
    * Asks a fresh instance of this object's Java superclass for its resolve() result, so a
    * subclass that does not override resolve() inherits its parent class's prototype. Requires the
    * superclass to be an Operators that can be built through an accessible no-argument
    * constructor.
    */
   ScriptObject superclassPrototype(Context context)
   {
      Class superclass = getClass().getSuperclass();
      Operators ops = null;
      try
      {
         ops = (Operators)superclass.newInstance();
      }
      catch(Exception ex)
      {
      }
      return ops.resolve(context);
   }

   /**
    * Creates the prototype for a registry name and installs its constructor on this object.
    * Returns whatever defineClass() returns: the constructor function, or the prototype itself
    * when the class has no public constructors. Returns UNDEFINED when the name has no class key,
    * failed before, or failed now.
    */
   ScriptObject loadBuiltin(String name)
   {
      // Names recorded as failed are not looked up or loaded again.
      if (failedClasses.indexOf(name) == -1)
      {
         String className = blaze3d.registry.lookupClassKey(name);
         if (className != null)
         {
            try
            {
               // A placeholder is registered before the class is loaded, so lookups of the name
               // made during loading, including initialize() of the prototype itself, find it
               // instead of loading again.
               ScriptObject proto = new ScriptObject();
               blaze3d.getInstance().context.prototypes.put(name, proto);
               Object loaded = Class.forName(className).newInstance();
               // A Component is wrapped: the placeholder becomes the prototype and defineClass()
               // reflects the component's class.
               if ((loaded instanceof Component))
               {
                  Component component = (Component)loaded;
                  // Called with a null cache before the component is attached to the prototype.
                  component.onEvent((UrlCache)null);
                  proto.javaObject = component;
                  return proto.defineClass(name, this);
               }
               else
               {
                  // A loaded class that is not a Component is cast to ScriptObject; the instance
                  // replaces the placeholder and becomes the prototype.
                  blaze3d.getInstance().context.prototypes.put(name, loaded);
                  return ((ScriptObject)loaded).defineClass(name, this);
               }
            }
            catch(Throwable ex)
            {
               // Any Throwable, including the cast failing for a class that is neither a Component
               // nor a ScriptObject, removes the placeholder and falls through to record the name
               // as failed.
               blaze3d.getInstance().context.prototypes.remove(name);
            }
         }
         // Also reached when the registry has no class key for the name.
         failedClasses.addElement(name);
      }
      return UNDEFINED;
   }

   /**
    * Goes through putValue() rather than assigning the field, so put() both records __proto__ in
    * the property table and updates the prototype field.
    */
   void setPrototype(ScriptObject value)
   {
      this.putValue(protoKey, value);
   }

   // Exposes the public methods and constructors of the backing class as script functions;
   // methods mapped to "_g_" / "_s_" names become getter / setter accessors.
   ScriptObject defineClass(String name, ScriptObject target)
   {
      // Works in four steps over the public methods declared directly on cls: sort them by
      // registry name, publish instance methods, publish accessors, then build the constructor
      // function and its statics on target. Each loop below is a two-state machine: phase 1 checks
      // whether elements remain, phase 0 handles one element and returns to phase 1.
      boolean debugFlag = ScriptObject.debugFlag;
      Class cls;
      if (this.javaObject != null)
      {
         cls = this.javaObject.getClass();
         if (debugFlag)
         {
            cls = this.getClass();
         }
      }
      else
      {
         cls = this.getClass();
      }
      // getDeclaredMethods() leaves out inherited methods, so only members declared by this exact
      // class become script functions.
      Method[] declaredMethods = cls.getDeclaredMethods();
      // Method groups keyed by registry name: instance methods and static methods by the full
      // name, accessors by the name without its three-character prefix. Overloads that map to the
      // same name share one group.
      Hashtable byName = new Hashtable();
      Hashtable staticByName = new Hashtable();
      Hashtable accessorsByName = new Hashtable();
      int idx = 0;
      int scanPhase;
      if (debugFlag)
      {
         scanPhase = 0;
      }
      else
      {
         scanPhase = 1;
      }
      while(true)
      {
         Object keyObj;
         if (scanPhase != 0)
         {
            if (idx < declaredMethods.length)
            {
               scanPhase = 0;
               continue;
            }
            // Step two: each instance-method group becomes one ReflectiveFunction stored on this
            // prototype under its registry name.
            Enumeration enumeration = byName.keys();
            int keyPhase;
            if (debugFlag)
            {
               keyPhase = 0;
            }
            else
            {
               keyPhase = 1;
            }
            while(true)
            {
               if (keyPhase != 0)
               {
                  if (enumeration.hasMoreElements())
                  {
                     keyPhase = 0;
                     continue;
                  }
                  // Step three: each accessor group is split by prefix and stored with
                  // defineAccessor(); the two vectors are reused and cleared for every name.
                  Vector getters = new Vector();
                  Vector setters = new Vector();
                  keyObj = accessorsByName.keys();
                  if (!debugFlag)
                  {
                     Object accessorKeys = keyObj;
                     int accessorPhase;
                     if (debugFlag)
                     {
                        accessorPhase = 0;
                     }
                     else
                     {
                        accessorPhase = 1;
                     }
                     while(true)
                     {
                        Object nextName;
                        if (accessorPhase != 0)
                        {
                           if (((Enumeration)accessorKeys).hasMoreElements())
                           {
                              accessorPhase = 0;
                              continue;
                           }
                           // Step four: only public constructors whose declaring class is cls
                           // itself are kept.
                           Constructor[] constructors = cls.getConstructors();
                           nextName = new Vector();
                           if (!debugFlag)
                           {
                              Object ctorList = nextName;
                              int ctorIdx = 0;
                              int ctorPhase;
                              if (debugFlag)
                              {
                                 ctorPhase = 0;
                              }
                              else
                              {
                                 ctorPhase = 1;
                              }
                              while(true)
                              {
                                 if (ctorPhase != 0)
                                 {
                                    if (ctorIdx < constructors.length)
                                    {
                                       ctorPhase = 0;
                                       continue;
                                    }
                                    // With no usable constructor the prototype itself is published
                                    // on target under name and returned.
                                    if (((Vector)ctorList).isEmpty())
                                    {
                                       if (target != null)
                                       {
                                          target.putValue(new StringValue(name), this);
                                       }
                                       return this;
                                    }
                                    Constructor[] matching = new Constructor[((Vector)ctorList).size()];
                                    int matchIdx = 0;
                                    int matchPhase;
                                    if (debugFlag)
                                    {
                                       matchPhase = 0;
                                    }
                                    else
                                    {
                                       matchPhase = 1;
                                    }
                                    while(true)
                                    {
                                       if (matchPhase != 0)
                                       {
                                          if (matchIdx < matching.length)
                                          {
                                             matchPhase = 0;
                                             continue;
                                          }
                                          // getProperty() gives UNDEFINED rather than null for a
                                          // missing name, so kind can be read directly; target
                                          // must be non-null on this path.
                                          ScriptObject existing = target.getProperty(name);
                                          if (!debugFlag)
                                          {
                                             ReflectiveFunction fn;
                                             // An existing function under name keeps its identity
                                             // and only has its constructor list replaced;
                                             // otherwise a new function is stored on target.
                                             if (existing.kind != 6)
                                             {
                                                target.putValue(new StringValue(name), fn = new ReflectiveFunction(cls, matching));
                                             }
                                             else
                                             {
                                                fn = (ReflectiveFunction)existing;
                                                fn.constructors = matching;
                                                if (debugFlag)
                                                {
                                                   fn = new ReflectiveFunction(cls, matching);
                                                   target.putValue(new StringValue(name), fn);
                                                }
                                             }
                                             fn.setInstancePrototype(this);
                                             // Static groups become properties of the constructor
                                             // function, not of the prototype, so a static mapped
                                             // to create is reached as a property of the
                                             // constructor stored under name.
                                             Enumeration staticKeys = staticByName.keys();
                                             int staticPhase;
                                             if (debugFlag)
                                             {
                                                staticPhase = 0;
                                             }
                                             else
                                             {
                                                staticPhase = 1;
                                             }
                                             while(true)
                                             {
                                                Object next;
                                                if (staticPhase != 0)
                                                {
                                                   if (staticKeys.hasMoreElements())
                                                   {
                                                      staticPhase = 0;
                                                      continue;
                                                   }
                                                   next = this.javaObject;
                                                   if (!debugFlag)
                                                   {
                                                      // A wrapped component implementing
                                                      // ConstructorListener is given the finished
                                                      // constructor function before it is returned.
                                                      if ((next instanceof ConstructorListener))
                                                      {
                                                         ((ConstructorListener)this.javaObject).constructorCreated(fn);
                                                      }
                                                      return fn;
                                                   }
                                                }
                                                else
                                                {
                                                   next = staticKeys.nextElement();
                                                }
                                                String key = (String)next;
                                                Vector staticCandidates = (Vector)staticByName.get(key);
                                                Method[] staticMethods = new Method[staticCandidates.size()];
                                                int staticMethodIdx = 0;
                                                int staticMethodPhase;
                                                if (debugFlag)
                                                {
                                                   staticMethodPhase = 0;
                                                }
                                                else
                                                {
                                                   staticMethodPhase = 1;
                                                }
                                                while(true)
                                                {
                                                   if (staticMethodPhase != 0)
                                                   {
                                                      if (staticMethodIdx < staticMethods.length)
                                                      {
                                                         staticMethodPhase = 0;
                                                         continue;
                                                      }
                                                      // All statics in one group become a single
                                                      // overloaded function on fn.
                                                      fn.putValue(new StringValue(key), new ReflectiveFunction(cls, staticMethods));
                                                      staticPhase = 1;
                                                      break;
                                                   }
                                                   else
                                                   {
                                                      staticMethods[staticMethodIdx] = (Method)staticCandidates.elementAt(staticMethodIdx);
                                                      staticMethodIdx++;
                                                      staticMethodPhase = 1;
                                                      continue;
                                                   }
                                                }
                                             }
                                          }
                                       }
                                       else
                                       {
                                          matching[matchIdx] = (Constructor)((Vector)ctorList).elementAt(matchIdx);
                                       }
                                       matchIdx++;
                                       matchPhase = 1;
                                    }
                                 }
                                 else
                                 {
                                    Constructor constructor = constructors[ctorIdx];
                                    if ((Modifier.isPublic(constructor.getModifiers())) && (constructor.getDeclaringClass() == cls))
                                    {
                                       ((Vector)ctorList).addElement(constructor);
                                    }
                                    ctorIdx++;
                                    ctorPhase = 1;
                                 }
                              }
                           }
                        }
                        else
                        {
                           nextName = ((Enumeration)accessorKeys).nextElement();
                        }
                        String accessorKey = (String)nextName;
                        Vector candidates = (Vector)accessorsByName.get(accessorKey);
                        int candIdx = 0;
                        int candPhase;
                        if (debugFlag)
                        {
                           candPhase = 0;
                        }
                        else
                        {
                           candPhase = 1;
                        }
                        while(true)
                        {
                           Object bucket;
                           if (candPhase != 0)
                           {
                              if (candIdx < candidates.size())
                              {
                                 candPhase = 0;
                                 continue;
                              }
                              // Methods whose mapped name starts with "_g_" went to getters; all
                              // others went to setters.
                              int size = getters.size();
                              bucket = setters;
                              if (!debugFlag)
                              {
                                 int setterCount = ((Vector)bucket).size();
                                 Method[] getterMethods = null;
                                 Method[] setterMethods = null;
                                 // A side with no methods stays null, and a ReflectiveFunction is
                                 // still built around that null array.
                                 if (size != 0)
                                 {
                                    getterMethods = new Method[size];
                                    int copyIdx = 0;
                                    int copyPhase;
                                    if (debugFlag)
                                    {
                                       copyPhase = 0;
                                    }
                                    else
                                    {
                                       copyPhase = 1;
                                    }
                                    while(true)
                                    {
                                       if (copyPhase != 0)
                                       {
                                          if (copyIdx >= size)
                                          {
                                             break;
                                          }
                                          copyPhase = 0;
                                       }
                                       else
                                       {
                                          getterMethods[copyIdx] = (Method)getters.elementAt(copyIdx);
                                          copyIdx++;
                                          copyPhase = 1;
                                       }
                                    }
                                 }
                                 if (setterCount != 0)
                                 {
                                    setterMethods = new Method[setterCount];
                                    int copyIdx = 0;
                                    int copyPhase;
                                    if (debugFlag)
                                    {
                                       copyPhase = 0;
                                    }
                                    else
                                    {
                                       copyPhase = 1;
                                    }
                                    while(true)
                                    {
                                       if (copyPhase != 0)
                                       {
                                          if (copyIdx >= setterCount)
                                          {
                                             break;
                                          }
                                          copyPhase = 0;
                                       }
                                       else
                                       {
                                          setterMethods[copyIdx] = (Method)setters.elementAt(copyIdx);
                                          copyIdx++;
                                          copyPhase = 1;
                                       }
                                    }
                                 }
                                 // Cleared before the next accessor name so groups do not mix.
                                 getters.removeAllElements();
                                 setters.removeAllElements();
                                 // Example: methods mapped to _g_width and _s_width share group
                                 // width; the first lands in getterMethods, the second in
                                 // setterMethods, and width becomes one accessor property on this
                                 // prototype.
                                 this.defineAccessor(accessorKey, new ReflectiveFunction(cls, getterMethods), new ReflectiveFunction(cls, setterMethods));
                                 accessorPhase = 1;
                                 break;
                              }
                           }
                           else
                           {
                              bucket = candidates.elementAt(candIdx);
                           }
                           Method method = (Method)bucket;
                           Class[] parameterTypes = method.getParameterTypes();
                           String[] paramNames = new String[parameterTypes.length];
                           int paramIdx = 0;
                           int paramPhase;
                           if (debugFlag)
                           {
                              paramPhase = 0;
                           }
                           else
                           {
                              paramPhase = 1;
                           }
                           while(true)
                           {
                              if (paramPhase != 0)
                              {
                                 if (paramIdx < parameterTypes.length)
                                 {
                                    paramPhase = 0;
                                    continue;
                                 }
                                 // Recomputes the same mapping as the scan to decide which side
                                 // each candidate belongs to.
                                 String mangled = blaze3d.registry.getMethodMapping(cls.getName(), method.getName(), paramNames);
                                 if (!debugFlag)
                                 {
                                    if (mangled.startsWith("_g_"))
                                    {
                                       getters.addElement(method);
                                       if (debugFlag)
                                       {
                                          setters.addElement(method);
                                       }
                                    }
                                    else
                                    {
                                       setters.addElement(method);
                                    }
                                    candIdx++;
                                    candPhase = 1;
                                    break;
                                 }
                              }
                              else
                              {
                                 // Parameter types are passed as Class.getName() strings, such as
                                 // int or java.lang.String, as part of the mapping key.
                                 paramNames[paramIdx] = parameterTypes[paramIdx].getName();
                              }
                              paramIdx++;
                              paramPhase = 1;
                           }
                        }
                     }
                  }
               }
               else
               {
                  keyObj = enumeration.nextElement();
               }
               String key = (String)keyObj;
               Vector overloads = (Vector)byName.get(key);
               Method[] methods = new Method[overloads.size()];
               int ovIdx = 0;
               int ovPhase;
               if (debugFlag)
               {
                  ovPhase = 0;
               }
               else
               {
                  ovPhase = 1;
               }
               while(true)
               {
                  if (ovPhase != 0)
                  {
                     if (ovIdx < methods.length)
                     {
                        ovPhase = 0;
                        continue;
                     }
                     // Every overload sharing a registry name goes into one function, which
                     // receives the whole array.
                     this.putValue(new StringValue(key), new ReflectiveFunction(cls, methods));
                     keyPhase = 1;
                     break;
                  }
                  else
                  {
                     methods[ovIdx] = (Method)overloads.elementAt(ovIdx);
                     ovIdx++;
                     ovPhase = 1;
                     continue;
                  }
               }
            }
         }
         // Step one: classify each public declared method; non-public ones are skipped.
         Method method = declaredMethods[idx];
         if (Modifier.isPublic(method.getModifiers()))
         {
            String methodName = method.getName();
            Class[] parameterTypes = method.getParameterTypes();
            String[] paramNames = new String[parameterTypes.length];
            int argIdx = 0;
            int argPhase;
            if (debugFlag)
            {
               argPhase = 0;
            }
            else
            {
               argPhase = 1;
            }
            while(true)
            {
               if (argPhase != 0)
               {
                  if (argIdx < parameterTypes.length)
                  {
                     argPhase = 0;
                     continue;
                  }
                  // Registry name for this exact class, method and parameter signature.
                  String mangled = blaze3d.registry.getMethodMapping(cls.getName(), methodName, paramNames);
                  if (!debugFlag)
                  {
                     // Accessor methods are grouped only here; the breaks below keep them out of
                     // the static and instance groups.
                     if ((mangled.startsWith("_g_")) || (mangled.startsWith("_s_")))
                     {
                        // Example: _g_width yields accessor name width.
                        String accessor = mangled.substring(3, mangled.length());
                        if (!accessorsByName.containsKey(accessor))
                        {
                           Vector group = new Vector();
                           group.addElement(method);
                           accessorsByName.put(accessor, group);
                           if (!debugFlag)
                           {
                              break;
                           }
                        }
                        ((Vector)accessorsByName.get(accessor)).addElement(method);
                        if (!debugFlag)
                        {
                           break;
                        }
                     }
                     // Statics go only to staticByName and later hang on the constructor function
                     // rather than on the prototype.
                     if (Modifier.isStatic(method.getModifiers()))
                     {
                        if (!staticByName.containsKey(mangled))
                        {
                           Vector group = new Vector();
                           group.addElement(method);
                           staticByName.put(mangled, group);
                           if (!debugFlag)
                           {
                              break;
                           }
                        }
                        ((Vector)staticByName.get(mangled)).addElement(method);
                        if (!debugFlag)
                        {
                           break;
                        }
                     }
                     // Remaining public instance methods.
                     if (!byName.containsKey(mangled))
                     {
                        Vector group = new Vector();
                        group.addElement(method);
                        byName.put(mangled, group);
                        if (!debugFlag)
                        {
                           break;
                        }
                     }
                     ((Vector)byName.get(mangled)).addElement(method);
                     break;
                  }
               }
               else
               {
                  paramNames[argIdx] = parameterTypes[argIdx].getName();
               }
               argIdx++;
               argPhase = 1;
            }
         }
         idx++;
         scanPhase = 1;
      }
   }

   /**
    * Checks computed and own properties, then the prototype chain; the chain ends where the
    * prototype equals INHERIT.
    */
   boolean has(StringValue key, boolean compat)
   {
      if (!this.initialized)
      {
         this.initialize();
      }
      // Own hits include getLocal() values; prototypes are asked recursively and each initializes
      // itself on first use.
      if (this.getLocal(key.text) != null || this.properties.lookup(key, compat) != null)
      {
         return true;
      }
      else if (this.prototype == INHERIT)
      {
         return false;
      }
      else
      {
         return this.prototype.has(key, compat);
      }
   }

   /**
    * Returns null, not UNDEFINED, when the name is absent here and on every prototype, which
    * callers use to tell a miss from a stored value. Accessor holders come back as they are,
    * without running the getter.
    */
   ScriptObject get(StringValue key, boolean compat)
   {
      if (!this.initialized)
      {
         this.initialize();
      }
      ScriptObject found = this.getLocal(key.text);
      if (found != null)
      {
         return found;
      }
      ScriptObject own = this.properties.lookup(key, compat);
      // The prototype chain is consulted only on a miss, so own properties shadow inherited ones.
      if ((own == null) && (this.prototype != INHERIT) && (this.prototype != null))
      {
         return this.prototype.get(key, compat);
      }
      else
      {
         return own;
      }
   }

   /**
    * Stores an own property with no scope walk and no accessor call; set() and putValue() handle
    * setters before they reach here.
    */
   void put(StringValue key, ScriptObject value)
   {
      // Writes to the empty name are dropped.
      if (key.text.equals(""))
      {
         return;
      }
      if (!this.initialized)
      {
         this.initialize();
      }
      // The prototype field follows __proto__ writes; the value is stored in the table as well, so
      // reads of __proto__ see it.
      if (key.text.equals("__proto__"))
      {
         this.prototype = value;
      }
      if (this.allowsWrite(key.text, value))
      {
         // Watchers run only for writes that allowsWrite() accepted.
         if (this.watchers != null)
         {
            // Each watcher registered for this property may replace the value being stored.
            WatchEntry watch = this.watchers;
            int phase;
            if (debugFlag)
            {
               phase = 0;
            }
            else
            {
               phase = 1;
            }
            while(true)
            {
               if (phase == 0)
               {
                  if (watch.watchName.equals(key.text))
                  {
                     // Handlers receive key, current value, proposed value and the watch data;
                     // each result feeds into the next matching watcher.
                     JsArray args = new JsArray();
                     args.push(key);
                     // The old value is read through get(), so it may come from the prototype
                     // chain, or be null when the name is absent.
                     args.push(this.get(key, false));
                     args.push(value);
                     args.push(watch.watchData);
                     value = watch.watchHandler.apply(this, args);
                  }
                  watch = watch.next;
                  phase = 1;
                  continue;
               }
               if (watch != null)
               {
                  phase = 0;
                  continue;
               }
               break;
            }
         }
         // Stores the value as possibly replaced by watch handlers.
         this.properties.put(key, value);
      }
   }

   /**
    * Removes an own property only; prototypes are untouched, and the result is true whether or not
    * the key existed.
    */
   boolean delete(StringValue key, boolean compat)
   {
      if (!this.initialized)
      {
         this.initialize();
      }
      if (this.properties.lookup(key, compat) == null)
      {
         return true;
      }
      this.properties.remove(key, compat);
      return true;
   }

   void putNamed(String name, ScriptObject value, boolean compat)
   {
      this.set(new StringValue(name), value, compat);
   }

   void putKeyed(ScriptObject key, ScriptObject value, boolean compat)
   {
      this.set(new StringValue(key.toString()), value, compat);
   }

   /**
    * Assignment through the scope chain. The first object in the parent chain that already sees
    * the name, own or inherited, or that has kind 7, takes the write; the others pass it on to
    * parent. Example: setting x in a kind-5 scope that lacks x, under a kind-7 parent, stores x on
    * the parent.
    */
   void set(StringValue key, ScriptObject value, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      if (!this.initialized)
      {
         this.initialize();
      }
      ScriptObject existing = this.get(key, compat);
      // An inherited name counts as present, so the write creates an own property here that
      // shadows it.
      if ((existing != null) || (this.kind == 7))
      {
         // An accessor holder redirects the value to its setter, called with this as receiver.
         if ((existing != null) && (existing.setter != null))
         {
            JsArray args = new JsArray();
            args.push(value);
            existing.setter.invoke(this, args, null, false);
            if (!debugFlag)
            {
               return;
            }
         }
         // Dotted keys are written as paths, see putPath().
         if (key.text.indexOf(".") != -1)
         {
            this.putPath(key, value, compat);
            if (!debugFlag)
            {
               return;
            }
         }
         this.put(key, value);
         if (!debugFlag)
         {
            return;
         }
      }
      // Names not present here are forwarded outward; a kind-7 scope or an object already seeing
      // the name ends the forwarding.
      this.parent.set(key, value, compat);
   }

   void putString(String name, ScriptObject value)
   {
      this.putValue(new StringValue(name), value);
   }

   /**
    * Stores on this object only, unlike set(): there is no parent forwarding and no dotted-path
    * handling. Keys that are INHERIT or of kind 0 are ignored; StringValue keys are used directly
    * and any other key by its toString() text. An existing accessor's setter receives the value
    * instead of it being stored.
    */
   void putValue(ScriptObject key, ScriptObject value)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      if ((key == INHERIT) || (key.kind == 0))
      {
         return;
      }
      StringValue name;
      if (key.kind == 4)
      {
         name = (StringValue)key;
         if (!debugFlag)
         {
            // get() looks through the prototype chain, so an inherited accessor's setter also
            // intercepts the write.
            ScriptObject existing = this.get(name, false);
            if ((existing != null) && (existing.setter != null))
            {
               JsArray args = new JsArray();
               args.push(value);
               existing.setter.invoke(this, args, null, false);
               if (!debugFlag)
               {
                  return;
               }
            }
            this.put(name, value);
            return;
         }
      }
      name = new StringValue(key.toString());
      ScriptObject existing = this.get(name, false);
      if ((existing != null) && (existing.setter != null))
      {
         JsArray args = new JsArray();
         args.push(value);
         existing.setter.invoke(this, args, null, false);
         if (!debugFlag)
         {
            return;
         }
      }
      this.put(name, value);
   }

   /**
    * Writes through a dotted path. For a.b.c, a is found through the scope chain, b is read as a
    * property of that result, and c is written on the object reached with putString().
    * StringTokenizer drops empty segments, so a..b behaves like a.b.
    */
   void putPath(StringValue key, ScriptObject value, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      StringTokenizer tokenizer = new StringTokenizer(key.text, ".");
      boolean first = true;
      ScriptObject current;
      // Starting value of current; it is only used as is when no navigation token comes before the
      // last one.
      if (compat)
      {
         current = NULL;
      }
      else
      {
         current = UNDEFINED;
      }
      int phase;
      if (debugFlag)
      {
         phase = 0;
      }
      else
      {
         phase = 1;
      }
      while(true)
      {
         if (phase != 0)
         {
            if (tokenizer.hasMoreTokens())
            {
               phase = 0;
               continue;
            }
            return;
         }
         String token = tokenizer.nextToken();
         // Every token except the last is navigation.
         if (tokenizer.hasMoreTokens())
         {
            if (first)
            {
               current = this.getNamedChain(token, compat);
               first = false;
               if (!debugFlag)
               {
                  phase = 1;
                  continue;
               }
            }
            current = current.getNamedProperty(token, compat);
            if (!debugFlag)
            {
               phase = 1;
               continue;
            }
         }
         // The last token names the property written on the object reached.
         current.putString(token, value);
         phase = 1;
      }
   }

   /**
    * Read from this object and its prototypes, with getters and __resolve applied.
    */
   ScriptObject getNamedProperty(String name, boolean compat)
   {
      return this.getByKey(new StringValue(name), compat);
   }

   /**
    * Scope-chain read keyed by the text of key.
    */
   ScriptObject getKeyedChain(ScriptObject key, boolean compat)
   {
      return this.lookup(new StringValue(key.toString()), compat);
   }

   /**
    * Deletes from the innermost scope holding the name, see deleteInScope().
    */
   ScriptObject deleteKeyed(ScriptObject key, boolean compat)
   {
      return this.deleteInScope(new StringValue(key.toString()), compat);
   }

   /**
    * Deletes from this object only.
    */
   ScriptObject deleteNamed(String name, boolean compat)
   {
      return this.deleteOwn(new StringValue(name), compat);
   }

   ScriptObject deleteString(String name)
   {
      return this.deleteNamed(name, false);
   }

   ScriptObject getNamedChain(String name, boolean compat)
   {
      return this.lookup(new StringValue(name), compat);
   }

   /**
    * Removes the own property and reports TRUE, since delete() always returns true.
    */
   ScriptObject deleteOwn(StringValue key, boolean compat)
   {
      if (this.delete(key, compat))
      {
         return TRUE;
      }
      else
      {
         return FALSE;
      }
   }

   /**
    * Walks outward through parents until one holds the name as an own property, has kind 7, or has
    * INHERIT as parent, and deletes there. The result is always TRUE because delete() always
    * reports true.
    */
   ScriptObject deleteInScope(StringValue key, boolean compat)
   {
      if (!this.initialized)
      {
         this.initialize();
      }
      if ((this.properties.lookup(key, compat) == null) && (this.kind != 7) && (this.parent != INHERIT))
      {
         return this.parent.deleteInScope(key, compat);
      }
      else if (this.delete(key, compat))
      {
         return TRUE;
      }
      else
      {
         return FALSE;
      }
   }

   /**
    * Keys that are INHERIT or of kind 0 delete nothing and give FALSE; other keys are turned into
    * text and removed from this object only.
    */
   ScriptObject deleteValue(ScriptObject key, boolean compat)
   {
      if ((key == INHERIT) || (key.kind == 0))
      {
         return FALSE;
      }
      else
      {
         return this.deleteOwn(new StringValue(key.toString()), compat);
      }
   }

   /**
    * Name resolution through the scope chain: the first object whose has() finds the name, own or
    * inherited, answers via getByKey(), so its getters and __resolve apply. With no parent, a miss
    * becomes NULL in compat mode and UNDEFINED otherwise.
    */
   ScriptObject lookup(StringValue key, boolean compat)
   {
      if (this.has(key, compat))
      {
         return this.getByKey(key, compat);
      }
      else if (this.parent == null)
      {
         if (compat)
         {
            return NULL;
         }
         else
         {
            return UNDEFINED;
         }
      }
      else
      {
         ScriptObject found = this.parent.lookup(key, compat);
         // A dotted name missing as a whole is retried as a path from this scope. Example: for a.b
         // the outer scopes report kind 0, then a is found via getNamedChain() and b is read from
         // it.
         if ((found.kind == 0) && (key.text.indexOf(".") != -1))
         {
            return this.lookupPath(key, compat);
         }
         else
         {
            return found;
         }
      }
   }

   /**
    * Resolves a dotted name: the first segment through the scope chain, each following segment as
    * a property of the previous result. A path with no segments returns NULL or UNDEFINED
    * depending on compat.
    */
   ScriptObject lookupPath(StringValue key, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      StringTokenizer tokenizer = new StringTokenizer(key.text, ".");
      boolean first = true;
      ScriptObject current;
      if (compat)
      {
         current = NULL;
      }
      else
      {
         current = UNDEFINED;
      }
      int phase;
      if (debugFlag)
      {
         phase = 0;
      }
      else
      {
         phase = 1;
      }
      while(true)
      {
         if (phase != 0)
         {
            if (tokenizer.hasMoreTokens())
            {
               phase = 0;
               continue;
            }
            return current;
         }
         String token = tokenizer.nextToken();
         if (first)
         {
            current = this.getNamedChain(token, compat);
            first = false;
            if (!debugFlag)
            {
               phase = 1;
               continue;
            }
         }
         current = current.getNamedProperty(token, compat);
         phase = 1;
      }
   }

   /**
    * Non-compat property read; a miss gives UNDEFINED rather than null, which defineClass() relies
    * on.
    */
   ScriptObject getProperty(String name)
   {
      return this.getNamedProperty(name, false);
   }

   /**
    * Property read with hooks. A miss calls a __resolve function found on this object or its
    * prototypes, passing the name. A hit that is an accessor holder returns its getter's result. A
    * StringValue key is used as it is, any other key by its toString() text.
    */
   ScriptObject getByKey(ScriptObject key, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      StringValue name;
      if (key.kind == 4)
      {
         name = (StringValue)key;
         if (!debugFlag)
         {
            ScriptObject found = this.get(name, compat);
            if (found == null)
            {
               // A miss on __resolve itself skips the resolver, so looking up the resolver cannot
               // recurse.
               if (!name.toString().equals("__resolve"))
               {
                  ScriptObject resolver = this.getNamedProperty("__resolve", compat);
                  if ((resolver != null) && (resolver.kind == 6))
                  {
                     JsArray args = new JsArray();
                     args.push(name);
                     return ((ReflectiveFunction)resolver).invoke(this, args, null, compat);
                  }
               }
               if (compat)
               {
                  return NULL;
               }
               else
               {
                  return UNDEFINED;
               }
            }
            else if (found.getter == null)
            {
               return found;
            }
            else
            {
               ScriptObject homeInstance = null;
               // When the getter's flags have the 32 bit clear, a fresh instance made by the
               // constructor property of the object that owns the name is passed to the getter as
               // well.
               if ((found.getter.flags & 32) == 0)
               {
                  homeInstance = ((ReflectiveFunction)this.findOwner(name, compat).getProperty("constructor")).createInstance();
               }
               return found.getter.invoke(this, null, homeInstance, compat);
            }
         }
      }
      // Reached for keys that are not StringValue, which are converted to their text first.
      name = new StringValue(key.toString());
      ScriptObject found = this.get(name, compat);
      if (found == null)
      {
         if (!name.toString().equals("__resolve"))
         {
            ScriptObject resolver = this.getNamedProperty("__resolve", compat);
            if ((resolver != null) && (resolver.kind == 6))
            {
               JsArray args = new JsArray();
               args.push(name);
               return ((ReflectiveFunction)resolver).invoke(this, args, null, compat);
            }
         }
         if (compat)
         {
            return NULL;
         }
         else
         {
            return UNDEFINED;
         }
      }
      else if (found.getter == null)
      {
         return found;
      }
      else
      {
         ScriptObject homeInstance = null;
         // Same 32-bit test as on the StringValue path.
         if ((found.getter.flags & 32) == 0)
         {
            homeInstance = ((ReflectiveFunction)this.findOwner(name, compat).getProperty("constructor")).createInstance();
         }
         return found.getter.invoke(this, null, homeInstance, compat);
      }
   }

   ScriptObject callKeyed(ScriptObject key, JsArray args, boolean compat)
   {
      return this.call(new StringValue(key.toString()), args, compat);
   }

   /**
    * Looks the name up through the scope chain and runs it with call(), which gets no receiver,
    * unlike callValue() and invokeValue().
    */
   ScriptObject call(StringValue key, JsArray args, boolean compat)
   {
      ScriptObject found = this.lookup(key, compat);
      if (found.kind == 6)
      {
         return ((ReflectiveFunction)found).call(args, compat);
      }
      else if (compat)
      {
         return NULL;
      }
      else
      {
         return UNDEFINED;
      }
   }

   ScriptObject callNamed(String name, JsArray args, boolean compat)
   {
      return this.callValue(new StringValue(name), args, compat);
   }

   /**
    * Invokes a property of this object with this as receiver, in non-compat mode.
    */
   ScriptObject invoke(String name, JsArray args)
   {
      return this.invokeNamed(name, args, false);
   }

   ScriptObject invokeNamed(String name, JsArray args, boolean compat)
   {
      return this.invokeValue(new StringValue(name), args, compat);
   }

   /**
    * Finds the innermost scope whose has() sees the name and invokes it there, so that scope
    * becomes the receiver. A miss at the outermost scope gives NULL or UNDEFINED.
    */
   ScriptObject callValue(ScriptObject key, JsArray args, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      StringValue name;
      if (key.kind == 4)
      {
         name = (StringValue)key;
         if (!debugFlag)
         {
            if (this.has(name, compat))
            {
               return this.invokeValue(name, args, compat);
            }
            else if (this.parent == null)
            {
               if (compat)
               {
                  return NULL;
               }
               else
               {
                  return UNDEFINED;
               }
            }
            else
            {
               return this.parent.callValue(name, args, compat);
            }
         }
      }
      name = new StringValue(key.toString());
      if (this.has(name, compat))
      {
         return this.invokeValue(name, args, compat);
      }
      else if (this.parent == null)
      {
         if (compat)
         {
            return NULL;
         }
         else
         {
            return UNDEFINED;
         }
      }
      else
      {
         return this.parent.callValue(name, args, compat);
      }
   }

   /**
    * Reads the property through getByKey() and, when it is a function, invokes it with this as
    * receiver. Anything else gives NULL or UNDEFINED without calling anything.
    */
   ScriptObject invokeValue(ScriptObject key, JsArray args, boolean compat)
   {
      boolean debugFlag = ScriptObject.debugFlag;
      StringValue name;
      if (key.kind == 4)
      {
         name = (StringValue)key;
         if (!debugFlag)
         {
            ScriptObject found = this.getByKey(name, compat);
            if (found.kind != 6)
            {
               if (compat)
               {
                  return NULL;
               }
               else
               {
                  return UNDEFINED;
               }
            }
            else
            {
               ScriptObject homeInstance = null;
               ReflectiveFunction fn = (ReflectiveFunction)found;
               // Same 32-bit rule as for getters: unless the bit is set, each call creates an
               // instance from the owner's constructor and passes it along.
               if ((fn.flags & 32) == 0)
               {
                  homeInstance = ((ReflectiveFunction)this.findOwner(name, compat).getProperty("constructor")).createInstance();
               }
               return fn.invoke(this, args, homeInstance, compat);
            }
         }
      }
      name = new StringValue(key.toString());
      ScriptObject found = this.getByKey(name, compat);
      if (found.kind != 6)
      {
         if (compat)
         {
            return NULL;
         }
         else
         {
            return UNDEFINED;
         }
      }
      else
      {
         ScriptObject homeInstance = null;
         ReflectiveFunction fn = (ReflectiveFunction)found;
         if ((fn.flags & 32) == 0)
         {
            homeInstance = ((ReflectiveFunction)this.findOwner(name, compat).getProperty("constructor")).createInstance();
         }
         return fn.invoke(this, args, homeInstance, compat);
      }
   }

   /**
    * Returns the object in the prototype chain that holds the key, starting with this one; a key
    * held nowhere gives NULL or UNDEFINED. Reads the tables without calling initialize(). It
    * relies on the get() done by its callers, which initialized every object up to the owner.
    */
   ScriptObject findOwner(StringValue key, boolean compat)
   {
      if (this.getLocal(key.text) != null)
      {
         return this;
      }
      else if (this.properties.lookup(key, compat) != null)
      {
         return this;
      }
      else if (this.prototype == INHERIT)
      {
         if (compat)
         {
            return NULL;
         }
         else
         {
            return UNDEFINED;
         }
      }
      else
      {
         return this.prototype.findOwner(key, compat);
      }
   }

   /**
    * Calls an already fetched function with this as receiver and the given home instance; a
    * non-function gives NULL or UNDEFINED.
    */
   ScriptObject applyCall(ScriptObject callee, JsArray args, ScriptObject homeInstance, boolean compat)
   {
      if (callee.kind == 6)
      {
         return ((ReflectiveFunction)callee).invoke(this, args, homeInstance, compat);
      }
      else if (compat)
      {
         return NULL;
      }
      else
      {
         return UNDEFINED;
      }
   }

   /**
    * True when some prototype above this object has other as its constructor property; the
    * object's own constructor property is not checked. Example: with this.__proto__ == P and
    * P.constructor == F, instanceOf(F) is TRUE; otherwise the search moves on to P's prototype and
    * ends at INHERIT.
    */
   JsBoolean instanceOf(ScriptObject other)
   {
      if (other.kind != 6)
      {
         return FALSE;
      }
      else
      {
         if (!this.initialized)
         {
            this.initialize();
         }
         if (this.prototype == INHERIT)
         {
            return FALSE;
         }
         else if (this.prototype.getNamedProperty("constructor", false) == other)
         {
            return TRUE;
         }
         else
         {
            return this.prototype.instanceOf(other);
         }
      }
   }

   /**
    * Iterates own keys only; an object that was never initialized has no table and yields null at
    * once.
    */
   StringValue nextKey()
   {
      if (this.properties == null)
      {
         return null;
      }
      // The next key of the property table's enumeration; null at its end, which restarts it.
      String key = this.properties.nextKey();
      if (key == null)
      {
         return null;
      }
      else
      {
         return new StringValue(key);
      }
   }

   String getTypeName()
   {
      return "object";
   }

   /**
    * Hint 3 gives NaN; any other hint gives the string form, taken from the wrapped Java object
    * when there is one.
    */
   ScriptObject getDefaultValue(int hint)
   {
      if (hint == 3)
      {
         return new NumberValue(Float.NaN);
      }
      else if (this.javaObject != null)
      {
         return new StringValue(this.javaObject.toString());
      }
      else
      {
         return new StringValue(this.toString());
      }
   }

   public String toString()
   {
      if (this.javaObject != null)
      {
         return this.javaObject.toString();
      }
      else
      {
         return "object";
      }
   }

   /**
    * Plain objects convert to NaN as numbers and are always truthy.
    */
   float numberValue()
   {
      return Float.NaN;
   }

   boolean toBoolean()
   {
      return true;
   }

   /**
    * Makes later writes of name call handler with the name, the old value, the new value and
    * data; what it returns is stored. Replaces an earlier watch of the same name.
    */
   public boolean watch(String name, ReflectiveFunction handler, ScriptObject data)
   {
      // Clearing first keeps one entry per name; with a null handler the call only removes the old
      // watch and reports false.
      this.unwatch(name);
      if (handler == null)
      {
         return false;
      }
      WatchEntry entry = new WatchEntry();
      entry.watchName = name;
      entry.watchHandler = handler;
      entry.watchData = data;
      // New entries go to the head of the list.
      entry.next = this.watchers;
      this.watchers = entry;
      return true;
   }

   /**
    * Removes the watch of name; false when there was none.
    */
   public boolean unwatch(String name)
   {
      // previous trails one node behind, so the match can be unlinked both at the head and in the
      // middle.
      WatchEntry previous = null;
      for (WatchEntry watch = this.watchers; watch != null; watch = watch.next)
      {
         if (watch.watchName.equals(name))
         {
            if (previous == null)
            {
               this.watchers = watch.next;
            }
            else
            {
               previous.next = watch.next;
            }
            return true;
         }
         previous = watch;
      }
      return false;
   }

   /**
    * Stores a fresh holder object whose getter and setter are picked up by getByKey(), set() and
    * putValue(); either function may wrap a null method array. It is written with put(), so an
    * existing accessor under name is replaced rather than called, though allowsWrite() and
    * watchers still apply.
    */
   public boolean defineAccessor(String name, ReflectiveFunction getter, ReflectiveFunction setter)
   {
      ScriptObject prop = new ScriptObject();
      prop.getter = getter;
      prop.setter = setter;
      this.put(new StringValue(name), prop);
      return true;
   }
}
