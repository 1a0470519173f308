/**
 * Runs the compiled code of script functions: one code block of a movie.
 */
interface CallHandler
{
   /**
    * Runs the code between codeStart and codeEnd (offsets in the block) with the given receiver,
    * registers, super object and scope, and returns the result.
    */
   ScriptObject dispatch(ScriptObject target, ScriptObject[] registers, ScriptObject superObject, ScriptObject scope, int codeStart, int codeEnd, int mode);

   /**
    * Releases the block when its movie is unloaded.
    */
   void dispose();
}
