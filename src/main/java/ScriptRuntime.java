/**
 * The one runtime shared by every script function: the global object and the call stack of
 * argument arrays.
 */
final class ScriptRuntime
{
   static final int MAX_DEPTH = 256;
   private static ScriptRuntime instance;

   /**
    * The global object, the same Context as blaze3d.getInstance().context.
    */
   Context globalObject;
   /**
    * One reusable argument array per call depth, indexed by callDepth.
    */
   JsArray[] argPool = new JsArray[MAX_DEPTH];
   /**
    * argPool has MAX_DEPTH (256) slots, so callDepth must stay below 256 to index it.
    */
   int callDepth;

   private ScriptRuntime()
   {
   }

   static ScriptRuntime getInstance()
   {
      if (instance == null)
      {
         instance = new ScriptRuntime();
      }
      return instance;
   }
}
