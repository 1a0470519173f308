/**
 * The bytecode interpreter for one code block of a movie.
 */
class reflParContext implements CallHandler
{
   byte[] data;
   UrlCache owner;
   int base;
   int length;

   reflParContext(byte[] data, UrlCache owner, int base, int length)
   {
      this.data = data;
      this.owner = owner;
      this.base = base;
      this.length = length;
   }

   public ScriptObject dispatch(ScriptObject target, ScriptObject[] registers, ScriptObject superObject, ScriptObject scope, int codeStart, int codeEnd, int mode)
   {
      throw new UnsupportedOperationException("issue 4: Script engine and bytecode interpreter");
   }

   public void dispose()
   {
      data = null;
      owner = null;
   }
}
