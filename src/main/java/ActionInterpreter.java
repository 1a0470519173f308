/*
 * Runs one movie code block as a stack machine. dispatch reads each record's opcode and, for
 * opcodes 0x80 and above, a 16-bit length, then works on a local Vector stack, the registers
 * passed in and the scope chain. Timeline records act on a clip, which starts as the nearest
 * Container in the scope chain and is changed by set-target records. Function records wrap a byte
 * range of this same block in a ReflectiveFunction that refers back to this interpreter, so
 * calling it runs dispatch again over that range. The pool field is shared by all those calls: a
 * pool record replaces it, and later push records index into it.
 */
import java.util.Vector;

/**
 * The bytecode interpreter for one code block of a movie: the action records of a frame, button
 * or clip event block, and of the functions defined in it.
 */
class ActionInterpreter implements CallHandler
{
   /**
    * The bytes that hold this block. dispose sets it to null, and the running loop stops at its
    * next record.
    */
   byte[] data;
   /**
    * Offset of the block within data. The codeStart and codeEnd given to dispatch are relative to
    * it, so block offset 0 is data[base].
    */
   int base;
   /**
    * The movie's header version: strings are UTF-8 from 6 on, comparisons give booleans from 5
    * on, and below 7 names ignore case and missing values read as null (the compat flag).
    */
   int version;
   /**
    * Worked out once from version in the constructor, so a version 6 movie gets true.
    */
   boolean compat;
   /**
    * The strings of the last constant pool record run in this block.
    */
   String[] pool = new String[0];

   /**
    * The movie's loader supplies the version; only the offset of the block is kept.
    */
   ActionInterpreter(byte[] data, UrlCache movie, int base, int length)
   {
      this.data = data;
      this.base = base;
      this.version = movie.loader.version;
      this.compat = version < 7;
   }

   /**
    * Runs the records from codeStart to codeEnd (offsets in the block). The reader, the stack and
    * the program counter are locals, so functions of the block may call back in. Timeline actions
    * act on the nearest clip of the scope chain. After dispose() nothing runs.
    */
   public ScriptObject dispatch(ScriptObject target, ScriptObject[] registers, ScriptObject superObject, ScriptObject scope, int codeStart, int codeEnd, int mode)
   {
      // Copied into a local so the reader keeps its source if dispose clears the field, while the
      // loop test still checks the field itself.
      byte[] code = data;
      ScriptRuntime runtime = ScriptRuntime.getInstance();
      // each call takes an argument array at its depth, so calls stop short of the pool's end
      if (code == null || runtime.callDepth >= ScriptRuntime.MAX_DEPTH - 1)
      {
         return Operators.UNDEFINED;
      }
      // The nearest Container on the scope chain is the home clip. Timeline records act on it
      // until a set-target record changes clip, and an empty target brings it back.
      Container home = null;
      for (ScriptObject s = scope; s != null && home == null; s = s.parent)
      {
         if (s instanceof Container)
         {
            home = (Container)s;
         }
      }
      Container clip = home;
      ByteStream in = new ByteStream();
      in.setSource(code, base + codeStart);
      in.version = version;
      // Absolute within data, like the reader's position.
      int end = base + codeEnd;
      // A new stack for each call; any values left on it are dropped when the call returns.
      Vector stack = new Vector();
      // a block whose movie was unloaded by its own action stops
      while (data != null && in.position < end)
      {
         int op = in.readUnsignedByte();
         // A zero opcode ends the block, just as reaching end does.
         if (op == 0)
         {
            break;
         }
         // next is where the following record starts. Example: opcode at 99, length 5 read from
         // 100..101, so next = 5 + 102 = 107. Each case can leave the reader anywhere, because the
         // bottom of the loop jumps to next.
         int next = op >= 0x80 ? in.readUnsignedShort() : 0;
         next += in.position;
         ScriptObject a, b;
         switch (op)
         {
         // Next or previous frame, then stop.
         case 0x04:
         case 0x05:
            if (clip != null)
            {
               // gotoFrame ignores a frame out of range, so on frame 0 the previous-frame record
               // only stops the clip.
               clip.gotoFrame(clip.frame + (op == 0x04 ? 1 : -1));
               clip.playing = false;
            }
            break;
         case 0x06:
         case 0x07:
            if (clip != null)
            {
               clip.playing = op == 0x06;
            }
            break;
         // The frame number in the record is used as it stands, 0-based.
         case 0x81:
            if (clip != null)
            {
               clip.gotoFrame(in.readUnsignedShort());
            }
            break;
         case 0x8C:
            if (clip != null)
            {
               clip.gotoLabel(in.readString());
            }
            break;
         // A popped value of kind 4 whose number is NaN is taken as a label. Otherwise the number
         // is 1-based, and flag bit 2 adds a bias from the record: value 3 with bias 10 goes to
         // frame 12. Flag bit 1 plays after the jump. The bias is read only when there is a clip,
         // and the jump to next skips it otherwise.
         case 0x9F:
            a = pop(stack);
            int flags = in.readUnsignedByte();
            if (clip != null)
            {
               if (a.kind == 4 && Float.isNaN(a.numberValue()))
               {
                  clip.gotoLabel(a.toString());
               }
               else
               {
                  clip.gotoFrame((int)a.numberValue() - 1 + ((flags & 2) != 0 ? in.readUnsignedShort() : 0));
               }
               clip.playing = (flags & 1) != 0;
            }
            break;
         // 0x8B takes the name from the record, 0x20 from the stack. A Container is used directly.
         // An empty name returns to home, and any other name is resolved through the scope.
         // Anything that is not a Container leaves clip null, so timeline records do nothing until
         // the next set-target record.
         case 0x8B:
         case 0x20:
            a = op == 0x8B ? new StringValue(in.readString()) : pop(stack);
            if (!(a instanceof Container))
            {
               a = a.toString().length() == 0 ? home : resolve(scope, a.toString());
            }
            clip = a instanceof Container ? (Container)a : null;
            break;
         case 0x83:
            // The record holds the url first and then the target.
            String url = in.readString();
            getUrl(scope, url, in.readString());
            break;
         case 0x9A:
            // Target on top, url below it; the flag byte of the record is passed over by the jump
            // to next.
            a = pop(stack);
            getUrl(scope, pop(stack).toString(), a.toString());
            break;
         case 0x88:
            String[] strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
            {
               strings[i] = in.readString();
            }
            // Stays in force, for this call and for later calls of the block's functions, until
            // the next pool record.
            pool = strings;
            break;
         case 0x96:
            // Reads typed values until the end of the record.
            while (in.position < next)
            {
               stack.addElement(readValue(in, registers));
            }
            break;
         case 0x17:
            pop(stack);
            break;
         case 0x4C:
            a = pop(stack);
            stack.addElement(a);
            stack.addElement(a);
            break;
         case 0x4D:
            a = pop(stack);
            b = pop(stack);
            stack.addElement(a);
            stack.addElement(b);
            break;
         case 0x87:
            int register = in.readUnsignedByte();
            if (registers != null && register < registers.length)
            {
               // Copies the top without popping it. An index past the array, or a null array, is
               // ignored.
               registers[register] = stack.isEmpty() ? Operators.UNDEFINED : (ScriptObject)stack.lastElement();
            }
            break;
         case 0x99:
            // The signed offset is added to next, so it counts from the end of this record; 0 just
            // goes on to the next record.
            next += in.readSignedShort();
            break;
         case 0x9D:
            // The offset is read only when the condition is true, which is harmless because the
            // reader moves to next anyway.
            if (pop(stack).toBoolean())
            {
               next += in.readSignedShort();
            }
            break;
         case 0x3E:
            // Returns the top value at once; falling off the end of the block returns undefined.
            return pop(stack);
         case 0x1C:
            String name = pop(stack).toString();
            // The name "this" gives the target passed in, unless a scope object defines a value
            // named this.
            stack.addElement(name.equals("this") && !scope.has(new StringValue(name), compat) ? target : scope.lookup(new StringValue(name), compat));
            break;
         case 0x1D:
            // The value is on top and the name below it.
            a = pop(stack);
            scope.set(new StringValue(pop(stack).toString()), a, compat);
            break;
         case 0x3C:
            a = pop(stack);
            // Unlike 0x1D, stores with putValue directly on the scope object.
            scope.putValue(new StringValue(pop(stack).toString()), a);
            break;
         case 0x41:
            StringValue local = new StringValue(pop(stack).toString());
            // An existing value stays as it is; only a missing name is declared, as undefined.
            if (!scope.has(local, compat))
            {
               scope.putValue(local, Operators.UNDEFINED);
            }
            break;
         case 0x4E:
            // The key is on top and the object below it.
            a = pop(stack);
            stack.addElement(pop(stack).getByKey(a, compat));
            break;
         case 0x4F:
            // Popped in this order: value, then key, then the object that receives it.
            a = pop(stack);
            b = pop(stack);
            pop(stack).putValue(b, a);
            break;
         case 0x3A:
            a = pop(stack);
            stack.addElement(pop(stack).deleteValue(a, compat));
            break;
         case 0x3B:
            stack.addElement(scope.deleteKeyed(pop(stack), compat));
            break;
         case 0x3D:
            a = pop(stack);
            // The function name is on top, followed by the argument count and the arguments.
            stack.addElement(scope.callValue(a, arguments(stack), compat));
            break;
         case 0x52:
            a = pop(stack);
            b = pop(stack);
            // An empty name, or one of kind 0, passes the object itself to applyCall instead of
            // looking up a member.
            if (a.kind == 0 || a.toString().length() == 0)
            {
               stack.addElement(Operators.UNDEFINED.applyCall(b, arguments(stack), null, compat));
            }
            else
            {
               stack.addElement(b.invokeValue(a, arguments(stack), compat));
            }
            break;
         case 0x40:
            a = pop(stack);
            stack.addElement(scope.callKeyed(a, arguments(stack), compat));
            break;
         case 0x53:
            a = pop(stack);
            b = pop(stack);
            // With an empty or kind 0 name, only a kind 6 object is constructed. Any other object
            // still has its arguments popped so the stack stays balanced, and the result is
            // undefined.
            if (a.kind != 0 && a.toString().length() != 0)
            {
               stack.addElement(b.callKeyed(a, arguments(stack), compat));
            }
            else if (b.kind == 6)
            {
               stack.addElement(((ReflectiveFunction)b).call(arguments(stack), compat));
            }
            else
            {
               arguments(stack);
               stack.addElement(Operators.UNDEFINED);
            }
            break;
         case 0x9B:
         case 0x8E:
            String fname = in.readString();
            int count = in.readUnsignedShort();
            int registerCount = 4;
            int fflags = 32;
            // 0x9B uses 4 registers, flags 32 and no parameter registers. 0x8E reads a register
            // count, flags and one register per parameter.
            if (op == 0x8E)
            {
               registerCount = in.readUnsignedByte();
               fflags = in.readUnsignedShort();
            }
            int[] paramRegisters = new int[count];
            String[] paramNames = new String[count];
            for (int i = 0; i < count; i++)
            {
               paramRegisters[i] = op == 0x8E ? in.readUnsignedByte() : 0;
               paramNames[i] = in.readString();
            }
            // The body follows the record, and next - base is its block offset. A record that ends
            // at block offset 40 with size 12 has a body from 40 to 52, and running resumes at 52.
            int size = in.readUnsignedShort();
            ReflectiveFunction fn = new ReflectiveFunction(this, next - base, next - base + size, scope, registerCount, count, paramRegisters, paramNames, fflags);
            next += size;
            // An anonymous function is pushed as a value. A named one is stored on scope and
            // nothing is pushed.
            if (fname.length() == 0)
            {
               stack.addElement(fn);
            }
            else
            {
               scope.putValue(new StringValue(fname), fn);
            }
            break;
         case 0x43:
            ScriptObject object = new ScriptObject();
            // The count comes first, then the pairs from the top down, with each value above its
            // name.
            for (int i = (int)pop(stack).numberValue(); i > 0; i--)
            {
               a = pop(stack);
               object.putValue(pop(stack), a);
            }
            stack.addElement(object);
            break;
         case 0x42:
            JsArray array = new JsArray();
            // The element nearest the top becomes element 0.
            for (int i = (int)pop(stack).numberValue(); i > 0; i--)
            {
               array.push(pop(stack));
            }
            stack.addElement(array);
            break;
         case 0x46:
         case 0x55:
            // 0x46 looks up the popped name on scope, while 0x55 uses the popped object. A null is
            // pushed below the keys so a loop can pop keys until it reaches null.
            a = pop(stack);
            if (op == 0x46)
            {
               a = scope.lookup(new StringValue(a.toString()), compat);
            }
            stack.addElement(Operators.NULL);
            for (StringValue key = a.nextKey(); key != null; key = a.nextKey())
            {
               stack.addElement(key);
            }
            break;
         case 0x44:
            stack.addElement(new StringValue(pop(stack).getTypeName()));
            break;
         case 0x54:
            a = pop(stack);
            stack.addElement(pop(stack).instanceOf(a));
            break;
         case 0x26:
            // Written to standard output.
            System.out.println(pop(stack).toString());
            break;
         case 0x0A:
         case 0x0B:
         case 0x0C:
         case 0x0D:
         case 0x3F:
            // The right operand is on top. Float rules apply, so 1/0 gives infinity, and the
            // remainder takes the sign of x: 7 % -2 gives 1.
            float y = pop(stack).numberValue();
            float x = pop(stack).numberValue();
            stack.addElement(new NumberValue(op == 0x0A ? x + y : op == 0x0B ? x - y : op == 0x0C ? x * y : op == 0x0D ? x / y : x % y));
            break;
         case 0x60:
         case 0x61:
         case 0x62:
         case 0x63:
         case 0x64:
         case 0x65:
            // The cast through long wraps values to 32 bits, so 4294967296 becomes 0 and NaN
            // becomes 0. Shifts use Java's low five bits of n. 0x65 shifts the unsigned value, so
            // -1 >>> 28 gives 15.
            int n = (int)(long)pop(stack).numberValue();
            int m = (int)(long)pop(stack).numberValue();
            stack.addElement(new NumberValue(op == 0x60 ? m & n : op == 0x61 ? m | n : op == 0x62 ? m ^ n : op == 0x63 ? m << n : op == 0x64 ? m >> n : (float)((m & 0xFFFFFFFFL) >>> (n & 31))));
            break;
         case 0x0E:
            stack.addElement(bool(pop(stack).numberValue() == pop(stack).numberValue()));
            break;
         case 0x0F:
            a = pop(stack);
            // a is the right operand: pushing 1 and then 2 gives 1 < 2, true.
            stack.addElement(bool(pop(stack).numberValue() < a.numberValue()));
            break;
         case 0x10:
         case 0x11:
            // Both operands are popped before the test, so there is no short circuit.
            boolean q = pop(stack).toBoolean();
            boolean p = pop(stack).toBoolean();
            stack.addElement(bool(op == 0x10 ? p && q : p || q));
            break;
         case 0x12:
            stack.addElement(bool(!pop(stack).toBoolean()));
            break;
         case 0x13:
            stack.addElement(bool(pop(stack).toString().equals(pop(stack).toString())));
            break;
         case 0x14:
            stack.addElement(new NumberValue(pop(stack).toString().length()));
            break;
         case 0x21:
            a = pop(stack);
            stack.addElement(new StringValue(pop(stack).toString() + a.toString()));
            break;
         case 0x29:
         case 0x68:
            a = pop(stack);
            // compareTo compares UTF-16 units, so "B" is less than "a".
            int order = pop(stack).toString().compareTo(a.toString());
            stack.addElement(bool(op == 0x29 ? order < 0 : order > 0));
            break;
         case 0x18:
            // The int cast truncates toward zero: -2.7 becomes -2.
            stack.addElement(new NumberValue((int)pop(stack).numberValue()));
            break;
         case 0x47:
            a = pop(stack);
            stack.addElement(Operators.add(pop(stack), a));
            break;
         case 0x48:
         case 0x67:
            a = pop(stack);
            b = pop(stack);
            // Greater is less with the operands swapped: b > a is the same as a < b.
            stack.addElement(op == 0x48 ? Operators.less(b, a) : Operators.less(a, b));
            break;
         case 0x49:
            stack.addElement(bool(Operators.equals(pop(stack), pop(stack))));
            break;
         case 0x66:
            stack.addElement(bool(Operators.strictEquals(pop(stack), pop(stack))));
            break;
         case 0x50:
         case 0x51:
            stack.addElement(new NumberValue(pop(stack).numberValue() + (op == 0x50 ? 1 : -1)));
            break;
         case 0x4A:
            stack.addElement(new NumberValue(pop(stack).getDefaultValue(3).numberValue()));
            break;
         case 0x4B:
            stack.addElement(new StringValue(pop(stack).toString()));
            break;
         }
         // Every record ends here, and this also applies jumps. An unknown opcode below 0x80 moves
         // nothing, while one at 0x80 or above is skipped by its length.
         in.position = next;
      }
      return Operators.UNDEFINED;
   }

   public void dispose()
   {
      // Any dispatch still running stops at its next record, and later calls return undefined.
      data = null;
      pool = null;
   }

   /**
    * One value of a push record: its type byte, then the value.
    */
   private ScriptObject readValue(ByteStream in, ScriptObject[] registers)
   {
      switch (in.readUnsignedByte())
      {
      case 0:
         return new StringValue(in.readString());
      case 1:
         return new NumberValue(in.readFloat());
      case 2:
         return Operators.NULL;
      case 4:
         int register = in.readUnsignedByte();
         // No array, an index past its end, or a register never stored each read as undefined.
         ScriptObject value = registers != null && register < registers.length ? registers[register] : null;
         return value != null ? value : Operators.UNDEFINED;
      case 5:
         return in.readUnsignedByte() != 0 ? Operators.TRUE : Operators.FALSE;
      case 6:
         // The double is narrowed to float, like every number here.
         return new NumberValue((float)in.readDouble());
      case 7:
         return new NumberValue(in.readInt());
      case 8:
         // Types 8 and 9 index the pool, with a one-byte and a two-byte index.
         return new StringValue(pool[in.readUnsignedByte()]);
      case 9:
         return new StringValue(pool[in.readUnsignedShort()]);
      default:
         return Operators.UNDEFINED;
      }
   }

   /**
    * The top of the stack, or undefined when it is empty.
    */
   private static ScriptObject pop(Vector stack)
   {
      // An empty stack gives undefined instead of failing, so code that pops too much keeps
      // running.
      if (stack.isEmpty())
      {
         return Operators.UNDEFINED;
      }
      ScriptObject top = (ScriptObject)stack.lastElement();
      stack.removeElementAt(stack.size() - 1);
      return top;
   }

   /**
    * A fresh argument array from the stack: the count, then the arguments, first one on top.
    */
   private static JsArray arguments(Vector stack)
   {
      JsArray args = new JsArray();
      // The count is popped first. With the stack b, a, 2 (top last), the arguments are [a, b].
      for (int i = (int)pop(stack).numberValue(); i > 0; i--)
      {
         args.push(pop(stack));
      }
      return args;
   }

   /**
    * A comparison result: a boolean from version 5 on, 1 or 0 before.
    */
   private ScriptObject bool(boolean value)
   {
      // Below version 5, comparisons give the numbers 1 and 0.
      if (version < 5)
      {
         return new NumberValue(value ? 1 : 0);
      }
      return value ? Operators.TRUE : Operators.FALSE;
   }

   /**
    * The clip a target path names: "_levelN", a dotted path through the scope chain, or a path
    * of slashes from the root.
    */
   private ScriptObject resolve(ScriptObject scope, String path)
   {
      if (path.startsWith("/"))
      {
         // "/a/b" becomes "_root.a.b". Paths without a leading slash are looked up unchanged.
         path = "_root" + path.replace('/', '.');
      }
      return scope.lookup(new StringValue(path), compat);
   }

   /**
    * Loads url into the level or clip that target names; an empty url unloads it. Other targets
    * (browser windows) are ignored.
    */
   private void getUrl(ScriptObject scope, String url, String target)
   {
      ScriptObject clip = null;
      // A _levelN target uses the player's level list, and only a non-negative parsed number
      // counts.
      if (target.matches("_level[0-9]+") && Operators.parseAbsInt(target.substring(6)) >= 0)
      {
         clip = blaze3d.getInstance().getLevel(Operators.parseAbsInt(target.substring(6)));
      }
      else if (target.length() != 0)
      {
         // An empty target leaves clip null, so nothing is loaded.
         clip = resolve(scope, target);
      }
      // A target that does not name a Container is ignored.
      if (clip instanceof Container)
      {
         if (url.length() == 0)
         {
            ((Container)clip).unloadMovie();
         }
         else
         {
            ((Container)clip).loadMovie(url);
         }
      }
   }
}
