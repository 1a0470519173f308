/**
 * Node of the singly linked watch list kept by ScriptObject, newest first.
 */
class WatchEntry
{
   String watchName;
   ReflectiveFunction watchHandler;
   ScriptObject watchData;
   WatchEntry next;
}
