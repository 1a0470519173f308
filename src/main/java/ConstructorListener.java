/**
 * Lets a Java class add to its own constructor function after defineClass has built it.
 */
interface ConstructorListener
{
   /**
    * Receives the constructor function that defineClass built for this class.
    */
   void constructorCreated(ReflectiveFunction constructor);
}
