/*
 * Wraps a callable script value that either runs compiled script code through a CallHandler or
 * calls reflected Java methods or constructors. call is the construction path: it runs a Java
 * constructor, or it builds an instance from instancePrototype with createInstance and then runs
 * invoke on that instance. invoke and apply are the plain call path. For script code, invoke makes
 * a fresh scope chained to the function's parent scope and binds this and arguments; execute then
 * copies parameters into scope names or numbered slots and dispatches. For Java code, overloads
 * are chosen by scoring the argument types, convertArgs turns script values into Java arguments,
 * and return values are wrapped back into script values. invoke raises and restores the runtime's
 * shared callDepth and its per-depth argPool entry.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Script function object backed either by compiled script code (invoker) or by reflected Java
 * methods or constructors (isNative), with instancePrototype as the prototype given to new
 * instances.
 */
public class ReflectiveFunction extends ScriptObject {

    /**
     * Marks a Java method or constructor whose single parameter takes the whole argument array;
     * convertArgs, selectMethod and selectConstructor compare parameter types against it by
     * identity.
     */
    static Class jsArrayClass = (new JsArray()).getClass ();
    ScriptRuntime runtime;
    ReflectiveFunction nextAction;
    /**
     * Prototype given to objects made by createInstance and invokeConstructor. It is assigned in
     * allowsWrite whenever a key equal to "prototype", ignoring case, is written.
     */
    ScriptObject instancePrototype;
    /**
     * True for both reflected forms; it sends invoke down the Java branch instead of execute.
     */
    boolean isNative;
    /**
     * A non-static reflected method's receiver must be assignable to this class, or the call
     * yields the no-result value.
     */
    Class targetClass = null;
    Method[] methods;
    Constructor[] constructors;
    CallHandler invoker;  // VM method dispatcher
    /**
     * codeStart and codeEnd are passed unchanged to invoker.dispatch as the range of code to run.
     */
    int codeStart;
    int codeEnd;
    int paramCount;
    /**
     * One entry per parameter: 0 binds the argument by name in the call scope, and any other value
     * is the index in the slot array that receives it.
     */
    int[] paramIndices;
    String[] paramNames;
    /**
     * Bits read by execute: 1 this, 4 arguments, 16 super, 64 _root, 128 _parent, 256 global.
     */
    int flags;
    /**
     * Length of the slot array made per call; at 0 no array is made, so no parameter index or flag
     * bit may then address a slot.
     */
    int argSlotCount;

    static final StringValue thisName = new StringValue("this");
    static final StringValue argumentsName = new StringValue("arguments");
    static final StringValue superName = new StringValue("super");
    static final StringValue calleeName = new StringValue("callee");
    static final StringValue constructorName = new StringValue("constructor");
    /**
     * Cache of the String class, filled by loadClass on first comparison and compared by identity
     * afterwards.
     */
    static Class stringClass;

    ScriptObject resolve (Context ctx) {
    
        return ctx.functionPrototype;
    }

    public ReflectiveFunction() {

        kind = 6;
        runtime = ScriptRuntime.getInstance ();
    }

    /**
     * Script-function form: parameters with a nonzero entry in paramIndices go to that slot of an
     * argument array of argSlotCount slots, and the rest go into the call scope by name.
     */
    ReflectiveFunction (CallHandler invoker, int codeStart, int codeEnd, ScriptObject scope, int argSlotCount, int paramCount, int[] paramIndices, String[] paramNames, int flags) {

        this ();
        this.isNative = false;
        this.invoker = invoker;
        this.codeStart = codeStart;
        this.codeEnd = codeEnd;
        this.parent = scope;
        this.argSlotCount = argSlotCount;
        this.paramCount = paramCount;
        this.paramIndices = paramIndices;
        this.paramNames = paramNames;
        this.flags = flags;
        nextAction = null;

        // Only functions created with a scope get a prototype object here; with a null scope
        // instancePrototype stays null, so createInstance fails inside its try and returns
        // Operators.INHERIT.
        if (scope != null) setInstancePrototype (new ScriptObject ());
    }

    ReflectiveFunction (Class targetClass, Method[] methods) {

        this ();
        this.targetClass = targetClass;
        this.methods = methods;
        isNative = true;
        // 42 sets bits 2, 8 and 32, none of which execute reads.
        flags = 42;

        setInstancePrototype (new ScriptObject ());
    }

    ReflectiveFunction (Class targetClass, Constructor[] constructors) {

        this ();
        this.targetClass = targetClass;
        this.constructors = constructors;
        isNative = true;
        flags = 42;

        setInstancePrototype (new ScriptObject());
    }

    /**
     * Writing "prototype" in any letter case also sets instancePrototype and points its
     * "constructor" back at this function. Every key returns true.
     */
    public boolean allowsWrite (String key, ScriptObject value) {

        if (key.toLowerCase ().equals ("prototype")) {

            instancePrototype = value;
            instancePrototype.putString ("constructor", this);
        }

        return true;
    }

    void setInstancePrototype (ScriptObject value) {

        putString ("prototype", value);
    }

    /**
     * Builds a new object of the same class as instancePrototype; when the prototype wraps a
     * Java component, a fresh component of that class is made and bound to the new object. Any
     * failure returns Operators.INHERIT.
     */
    ScriptObject createInstance () {

        ScriptObject result = Operators.INHERIT;

        try {
            // Uses the prototype's own runtime class, which needs a no-argument constructor; any
            // exception in this block leaves result as Operators.INHERIT.
            result = (ScriptObject)instancePrototype.getClass ().newInstance ();

            if (instancePrototype.javaObject != null) {

                Component comp = (Component)instancePrototype.javaObject.getClass ().newInstance ();

                // A component that already has an owner keeps it, and that owner replaces the
                // object made above as the result.
                if (comp.getOwner () == null) comp.setOwner (result);

                result = comp.getOwner ();
                result.javaObject = comp;
            }

            result.setPrototype (instancePrototype);
            result.putString ("__constructor__", this);
        }
        catch (Exception e) {
        }

        return result;
    }

    ScriptObject call (JsArray actualArguments, boolean compat) {

        ScriptObject result = null;

        // Calling the global Object constructor with at least one argument returns
        // that first argument unchanged.
        if (this == runtime.globalObject.objectConstructor && actualArguments != null && actualArguments.elements.size () != 0) {

            return actualArguments.getElement (0);
        }

        // Constructor-backed functions build the Java object directly. Script functions and
        // method-backed functions make a prototype instance and run the body with it as both
        // target and home instance; the body's return value is discarded and the instance is
        // returned.
        if (constructors != null) {

            result = invokeConstructor (actualArguments, compat);
        }
        else {

            result = createInstance ();

            invoke (result, actualArguments, result, compat);
        }

        return result;
    }

    /**
     * compat picks which value stands for no result: Operators.NULL when true,
     * Operators.UNDEFINED when false.
     */
    ScriptObject invoke (ScriptObject target, JsArray actualArguments, ScriptObject homeInstance, boolean compat) {
 
        if (isNative) {

            ScriptObject result = null;

            if (methods != null) {

                result = invokeMethod (target, actualArguments, compat);
            }
            else {

                // A constructor-only reflected function called without new just yields the
                // no-result value.
                result = compat ? Operators.NULL : Operators.UNDEFINED;
            }

            return result;
        }

        // A new scope per call, chained to the defining scope, so locals of one call never leak
        // into another.
        ScriptObject scope = new ScriptObject ();
        scope.parent = parent;
        ScriptObject superInstance = null;

        if (homeInstance != null) {

            // The super constructor is read from the home instance's prototype's prototype, under
            // its "constructor" property. It must be a ReflectiveFunction, and a new super
            // instance is created on every such call.
            ScriptObject superConstructor = homeInstance.getByKey (protoKey, false).getByKey (protoKey, false).getByKey (constructorName, false);
            superInstance = ((ReflectiveFunction)superConstructor).createInstance ();
        }

        scope.putValue (thisName, target);

        // With no argument array, the array pooled for the current depth is reused after clearing,
        // so callee and arguments can still be bound.
        if (actualArguments == null) {

            int callStackLevel = runtime.callDepth;

            if (runtime.argPool [callStackLevel] == null) {

                runtime.argPool [callStackLevel] = new JsArray ();

                if (debugFlag) runtime.argPool [callStackLevel].clearAll ();
            }
            else {

                runtime.argPool [callStackLevel].clearAll ();
            }

            actualArguments = runtime.argPool [callStackLevel];
        }


        // Sets callee on the array passed in, so a caller-supplied array keeps this property after
        // the call.
        actualArguments.putValue (calleeName, this);
        scope.putValue (argumentsName, actualArguments);

        // The depth is raised before executing, so nested calls use the next argPool entry. The
        // finally block restores the depth and drops this level's pooled array even when execute
        // throws.
        runtime.callDepth++;
        ScriptObject result;
        try {
            result = execute (target, actualArguments, superInstance, scope);
        }
        finally {
            runtime.callDepth--;
            runtime.argPool [runtime.callDepth] = null;
        }

        return result;
    }

    public ScriptObject apply (ScriptObject target, JsArray actualArguments) {

        return invoke (target, actualArguments, null, false);
    }

    /**
     * Runs the body with the target itself acting as the scope. It makes no new scope, binds
     * neither this nor arguments, supplies no super object and leaves callDepth unchanged.
     */
    ScriptObject applyDirect (ScriptObject target, JsArray actualArguments) {

        return execute (target, actualArguments, null, target);
    }

    /**
     * Parameters go into the scope or into slots, then the implicit values are appended and the
     * compiled code is dispatched.
     */
    ScriptObject execute (ScriptObject target, JsArray actualArguments, ScriptObject superObject, ScriptObject scope) {

        boolean debug = debugFlag;
        ScriptObject slots[] = null;

        // Example: argSlotCount 4 gives slots 0 to 3, and slot 0 is never written by the implicit
        // values below.
        if (argSlotCount > 0) slots = new ScriptObject [argSlotCount];

        int i = 0;
        // with the debug flag set the first parameter is taken without a bounds check
        boolean skipCheck = debug;

        // Each pass binds parameter i. Once i reaches paramCount, the implicit values are placed
        // and the code is dispatched. Example: paramIndices {0, 3} and paramNames {a, b} put
        // argument 0 into the scope as "a" and argument 1 into slots[3].
        while (true) {

            int slot;

            if (!skipCheck && i >= paramCount) {

                // Slot 0 is left unused; implicit values start at slot 1 in a fixed order (this,
                // arguments, super, _root, _parent, global), and each present flag bit shifts
                // the later ones. Example: flags 1|4 puts target in slot 1 and arguments in slot
                // 2.
                int nextSlot = 1;

                slot = flags & 1;
                boolean hasThis = slot != 0;

                if (!debug) {

                    if (hasThis) slots [nextSlot++] = target;
                    if ((flags & 4) != 0) slots [nextSlot++] = actualArguments;
                    if ((flags & 16) != 0) slots [nextSlot++] = superObject;
                    if ((flags & 64) != 0) slots [nextSlot++] = scope.getNamedChain ("_root", false);
                    if ((flags & 128) != 0) slots [nextSlot++] = scope.getNamedChain ("_parent", false);
                    if ((flags & 256) != 0) slots [nextSlot++] = runtime.globalObject;

                    // a function made by the Function constructor has no code
                    return invoker == null ? UNDEFINED : invoker.dispatch (target, slots, superObject, scope, codeStart, codeEnd, 0);
                }
            }
            else slot = paramIndices [i];

            skipCheck = false;

            String argName = paramNames [i];

            // Slot 0 means the parameter lives in the scope under its name.
            if (slot == 0) {

                scope.putString (argName, actualArguments.getElement (i));
            }
            else {

                slots [slot] = actualArguments.getElement (i);

                if (debug) scope.putString (argName, actualArguments.getElement (i));
            }

            i++;
        }
    }

    /**
     * Picks an overload, chooses a receiver, converts the arguments, calls the method and wraps
     * the Java result as a script value.
     */
    private ScriptObject invokeMethod (ScriptObject target, JsArray actualArguments, boolean compat) {

        Method m = methods [0];
        // Scoring runs only when there are several overloads; a single method is used whatever the
        // arguments are.
        if (methods.length > 1) m = selectMethod (actualArguments);
        if (m == null) return compat ? Operators.NULL : Operators.UNDEFINED;

        // Prefers the wrapped Java component as receiver and falls back to the script object
        // itself.
        Object receiver = target.javaObject;

        if (receiver == null) receiver = target;


        if (Modifier.isStatic (m.getModifiers ())) {

            receiver = null;
        }
        else if(!targetClass.isAssignableFrom (receiver.getClass ())) {

            // When a wrapped component is not of targetClass, a toString call answers "object"
            // instead of calling anything.
            if (target.javaObject != null && m.getName().equals ("toString"))
                return new StringValue ("object");

            // Otherwise the script object itself must be an instance of targetClass.
            if (!targetClass.isAssignableFrom (target.getClass ())) return compat ? Operators.NULL : Operators.UNDEFINED;

            receiver = target;

            if (debugFlag) return compat ? Operators.NULL : Operators.UNDEFINED;
        }

        Object[] javaArguments = convertArgs (m.getParameterTypes (), actualArguments, compat);
        Object result = null;

        // Exceptions thrown by the method are swallowed, which leaves result null and so yields
        // the no-result value.
        try {

            result = m.invoke (receiver, javaArguments);
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }

        if (result == null) {
            return compat ? Operators.NULL : Operators.UNDEFINED;
        }

        Class returnType = m.getReturnType ();
        ScriptObject resultObject = null;

        // Every numeric primitive goes through float, so large long or double results round;
        // 16777217 becomes 16777216.
        if (returnType == int.class)
            return new NumberValue (((Number)result).floatValue ());

        if (returnType == float.class)
            return new NumberValue (((Number)result).floatValue ());

        if (returnType == byte.class)
            return new NumberValue (((Number)result).floatValue ());

        if (returnType == double.class)
            return new NumberValue (((Number)result).floatValue ());

        if (returnType == short.class)
            return new NumberValue (((Number)result).floatValue ());

        if (returnType == long.class)
            return new NumberValue (((Number)result).floatValue ());

        // A char result becomes a one-character string.
        if (returnType == char.class)
            return new StringValue (((Character)result).toString ());

        if (returnType == boolean.class)
            return new JsBoolean((Boolean)result);

        if (returnType == void.class)
            return compat ? Operators.NULL : Operators.UNDEFINED;

        if (returnType == (stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass))
            return new StringValue ((String)result);


        // A Component result maps to its owner, and one is created and linked when missing. Later
        // returns of the same component therefore give the same script object.
        if (result instanceof Component) {

            Component com = (Component)result;
            resultObject = com.getOwner ();

            if (resultObject == null) {

                resultObject = new ScriptObject ();
                resultObject.javaObject = com;
                com.setOwner (resultObject);
            }
        }
        else if (result instanceof ScriptObject) resultObject = (ScriptObject)result;
        else if (result instanceof Number) return new NumberValue (((Number)result).floatValue ());
        else if (result instanceof Boolean) return new JsBoolean ((Boolean)result);
        else return new StringValue (result.toString ());

        return resultObject;
    }

    /**
     * Picks a constructor, converts the arguments and wraps the new object; a wrapped component's
     * owner gets instancePrototype as its prototype.
     */
    private ScriptObject invokeConstructor (JsArray actualArguments, boolean compat) {

        Constructor c = constructors [0];
        if (constructors.length > 1) c = selectConstructor (constructors, actualArguments, compat);
        if (c == null) return compat ? Operators.NULL : Operators.UNDEFINED;

        Class[] parameterTypes = c.getParameterTypes ();
        Object[] javaArguments = convertArgs (parameterTypes, actualArguments, compat);
        Object instance = null;

        try {

            // Construction failures leave instance null, so the result is null.
            instance = c.newInstance (javaArguments);
        }
        catch (InstantiationException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }

        ScriptObject result = null;

        if (instance instanceof Component) {

            Component com = (Component)instance;
            // An existing owner is reused, but its prototype is still overwritten with
            // instancePrototype.
            if (com.getOwner () == null) com.setOwner (new ScriptObject ());

            result = com.getOwner ();
            result.javaObject = com;
            result.prototype = instancePrototype;
        }
        else result = (ScriptObject)instance;

        return result;
    }

    /**
     * Converts script values into an array of Java arguments, one per parameter type, checked in
     * order: primitives, kind 0, String, matching component, matching script object, else null.
     * Example: 3.7 for an int parameter becomes 3 by truncation.
     */
    static Object[] convertArgs (Class[] parameterTypes, JsArray actualArguments, boolean compat) {

        boolean debug = debugFlag;
        int n = parameterTypes.length;
        Object[] result = new Object [n];

        // A single JsArray parameter receives the whole argument array, including a null one.
        if (n == 1 && parameterTypes [0] == jsArrayClass) {
            result [0] = actualArguments;
            return result;
        }

        int i = 0;

        do {
            if (!debug && i >= n) break;

            Class c = parameterTypes [i];

            // With no argument array, each argument starts as Operators.NULL in compat mode and
            // Operators.UNDEFINED otherwise.
            ScriptObject arg = compat ? Operators.NULL : Operators.UNDEFINED;
            if (actualArguments != null) arg = actualArguments.getElement (i);

            if (c == int.class) {

                result [i] = new Integer ((int)arg.numberValue ());
                if (!debug) continue;
            }

            if (c == float.class) {

                result [i] = new Float (arg.numberValue ());
                if (!debug) continue;
            }

            if (c == long.class) {

                result [i] = new Long ((long)arg.numberValue ());
                if (!debug) continue;
            }

            if (c == boolean.class) {

                result [i] = new Boolean (arg.toBoolean ());
                if (!debug) continue;
            }

            if (c == double.class) {

                result [i] = new Double (arg.numberValue ());
                if (!debug) continue;
            }

            if (c == char.class) {

                // The number is used as a character code, so 65 becomes 'A'.
                result [i] = new Character ((char)arg.numberValue ());
                if (!debug) continue;
            }

            if (c == short.class) {

                result [i] = new Short ((short)arg.numberValue ());
                if (!debug) continue;
            }

            if (c == byte.class) {

                result [i] = new Byte ((byte)arg.numberValue ());
                if (!debug) continue;
            }

            if (c == void.class) {

                result [i] = null;
                if (!debug) continue;
            }

            // Arguments whose kind is 0 become null for every non-primitive parameter, before any
            // type test.
            if (arg.kind == 0) {

                result [i] = null;
                if (!debug) continue;
            }

            if (c == (stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass)) {

                result [i] = arg.toString ();
                if (!debug) continue;
            }

            if (arg.javaObject != null && c.isAssignableFrom (arg.javaObject.getClass ())) {

                result [i] = arg.javaObject;
                if (!debug) continue;
            }

            // The script object is passed itself when the parameter type accepts it; otherwise the
            // parameter gets null.
            if (c.isAssignableFrom (arg.getClass ())) {

                result [i] = arg;
                if (debug) result [i] = null;
            }
            else result [i] = null;
        }
        while (++i != n);

        return result;
    }

    /**
     * Scores each overload: one point per parameter whose argument fits, and -100 when a reference
     * parameter fits in no way. A candidate that fits every parameter and has as many parameters
     * as there are arguments gets 100 more. Example: with arguments ("a", 2), (String, int) scores
     * 102 and (String) scores 1.
     */
    private Method selectMethod (JsArray actualArguments) {

        boolean debug = debugFlag;

        Method m = null;
        Method varArgsMethod = null;

        int n = 0;

        if (actualArguments != null) n = actualArguments.elements.size ();

        int matchLevel = -1;

        for (int i = 0; debug || i < methods.length; i++) {

            Method candidate = i < methods.length ? methods [i] : m;
            Class[] parameterTypes = candidate.getParameterTypes ();
            int pn = parameterTypes.length;

            // The JsArray overload is remembered as a fallback and takes no part in scoring.
            if (pn == 1 && parameterTypes [0] == jsArrayClass) {
                varArgsMethod = candidate;
                if (!debug) continue;
            }


            int level = 0;
            int j = 0;

            do {

                if (!debug && j >= pn) break;

                Class c = parameterTypes [j];
                ScriptObject arg = Operators.UNDEFINED;
                if (actualArguments != null) arg = actualArguments.getElement (j);
                Component com = arg.javaObject;

                // Primitive parameters score only for number or boolean arguments; any other
                // argument adds nothing but brings no penalty.
                if (c.isPrimitive () && (arg instanceof NumberValue || arg instanceof JsBoolean)) level++;

                if (c == (stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass) && arg instanceof StringValue) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive () && com == null && c.isAssignableFrom (arg.getClass ())) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive () && com != null && c.isAssignableFrom (com.getClass ())) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive ()) level = -100 ;
            }
            while (!debug && ++j != pn || debug && ++j < pn);

            if (level == pn && pn == n) level += 100; //perfect match

            // Only a strictly higher score replaces the current choice, so ties keep the earlier
            // array entry. Penalised candidates fall below the starting -1.
            if (level <= matchLevel) continue;

            matchLevel = level;
            m = candidate;
        }

        // When nothing scored, the JsArray overload is used, or null when there is none.
        if (m == null) return varArgsMethod;

        int mn = m.getParameterTypes ().length;

        // Example: with three arguments, a winner taking two parameters gives way to a JsArray
        // overload, so the extra argument is not dropped.
        if (mn < n && varArgsMethod != null) return varArgsMethod;

        return m;
    }

    /**
     * Uses the same scoring as selectMethod with three differences. A matching parameter count
     * earns a starting point, so a perfect match scores pn + 1 before the bonus. Missing arguments
     * default according to compat. Reference parameters are penalised only when they are not
     * String and the argument neither has kind 0 nor is Operators.INHERIT.
     */
    static Constructor selectConstructor (Constructor [] constructors, JsArray actualArguments, boolean compat) {

        boolean debug = debugFlag;
        Constructor con = null;
        Constructor varArgsCon = null;
        int n = 0;

        if (actualArguments != null) n = actualArguments.elements.size ();

        int matchLevel = -1;

        for (int i = 0; debug || i < constructors.length; i++) {

            Constructor candidate = i < constructors.length ? constructors [i] : con;
            Class[] parameterTypes = candidate.getParameterTypes ();
            int pn = parameterTypes.length;

            if (pn == 1 && parameterTypes [0] == jsArrayClass) {
                varArgsCon = candidate;
                if (!debug) continue;
            }

            int level = 0;
            if (pn == n) level++;

            int j = 0;

            do {
                if (!debug && j >= pn) break;

                Class c = parameterTypes [j];
                ScriptObject arg = compat ? Operators.NULL : Operators.UNDEFINED;
                if (actualArguments != null) arg = actualArguments.getElement (j);
                Component com = arg.javaObject;

                if (c.isPrimitive () && (arg instanceof NumberValue || arg instanceof JsBoolean)) level++;

                if (c == (stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass) && arg instanceof StringValue) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive () && com == null && c.isAssignableFrom (arg.getClass ())) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive () && com != null && c.isAssignableFrom (com.getClass ())) {
                    level++;
                    if (!debug) continue;
                }

                if (!c.isPrimitive () && c != (stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass) && arg.kind != 0 && arg != Operators.INHERIT) level = -100 ;
            }
            while (!debug && ++j != pn || debug && ++j < pn);

            // Example: (int, int) called with two numbers scores 1 + 2 = 3, which equals pn + 1
            // and so becomes 103.
            if (level == pn + 1) level += 100; //perfect match

            if (level <= matchLevel) continue;

            matchLevel = level;
            con = candidate;
        }

        if (con == null) return varArgsCon;

        int mn = con.getParameterTypes ().length;

        if (mn < n && varArgsCon != null) return varArgsCon;

        return con;
    }

    String getTypeName () {

        return "function";
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need not handle the checked
     * exception.
     */
    static Class loadClass (String name) {

        Class result = null;

        try {

            result = Class.forName (name);
        }
        catch (ClassNotFoundException e) {

            throw new NoClassDefFoundError (e.getMessage ());
        }

        return result;
    }
}
