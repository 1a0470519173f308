/**
 * A Java object that scripts can use: it keeps its one script object and can be attached to a
 * movie.
 */
interface Component
{
   /**
    * Holds the one script object of this Java object.
    */
   void setOwner(ScriptObject owner);

   ScriptObject getOwner();

   void onEvent(UrlCache movie);
}
