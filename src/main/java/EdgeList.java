/*
 * Keeps a doubly linked queue of edges in insertion order, paired with a hashtable from each edge
 * to its node. The table lets insert skip edges already present and lets remove find a node
 * without walking the list, while head always gives the oldest edge still queued.
 */
import java.util.Hashtable;

class EdgeList{
	EdgeNode head,tail,current; 
	int size; 
	Hashtable nodeMap; 
	/**
	 * The decoder this list belongs to
	 */
	private final MeshDecoder owner;
  EdgeList( MeshDecoder md ){
		owner = md;
    size = 0;
    nodeMap = new Hashtable( 500,0.75f );
  }
  
  void insert( Edge e ){
    
    // An edge already mapped is not queued twice, so size counts distinct keys.
    if( this.nodeMap.get( e ) != null ) 
      return;
    
    EdgeNode en = new EdgeNode( owner );
    
    if( this.head == null )
      this.head = en;
    
    if( this.tail != null )
      this.tail.next = en;
    
    en.edge = e;
    en.prev = this.tail;
    this.tail = en;
    this.nodeMap.put( e, en );
    this.size++;
  }
  
  void remove( Edge e ){
    this.current = (EdgeNode)this.nodeMap.get( e );
    if( this.current == null ) 
      return;
    
    this.nodeMap.remove( e );
    
    if( this.current.next != null )  
      this.current.next.prev = this.current.prev;
    
    if( this.current.prev != null ) 
      this.current.prev.next = this.current.next;
    
    if( this.current == this.head )  
      this.head = this.head.next;
    
    if( this.current == this.tail )  
      this.tail = this.tail.prev;
    
    this.current.next = null;
    this.current.prev = null;
    // After a removal current is left on the head, which may be null once the list empties.
    this.current=head;
    this.size--;
  }
}
