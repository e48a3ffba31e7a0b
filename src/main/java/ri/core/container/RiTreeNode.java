package ri.core.container;

import java.util.ArrayList;
import java.util.List;

import ri.core.util.StringManip;

/**
* A tree node container. Holds a payload T and a list of children nodes.
*/
public class RiTreeNode<T> 
{
    // ============================================= VARIABLES =========================================================
    private T _data = null;
    /**
     * Null only for the root or a node that was never attached through addChild or parent().
     */
    private RiTreeNode<T> _parent = null;
    /**
     * Stays null until the first child is added, so a leaf returns null from children() and 0 from
     * childCnt().
     */
    private ArrayList<RiTreeNode<T>> _kids = null;
    
    // ============================================= CONSTRUCTORS ======================================================
    /** Constructor that takes a specifed data payload. */
    public RiTreeNode(T data)
    {
    _data = data;
    }
    
    /** Constructor that takes a data payload and a list of child data payloads. */
    public RiTreeNode(T data, List<T> children)
    {
        _data = data;
        if (children != null)
        {
        // Each payload is wrapped in a new child node, in list order.
        for (T c:children)
        addChild(c);
        }
    }

    // ============================================= PUBLIC METHODS ====================================================
    //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Methods for building the tree.
    
    /**
    * Adds a specified child to this tree node.
    * @param child Payload data to be added as a child of this node.
    * @return The container holding the child data payload.
    */
    public RiTreeNode<T> addChild(T child)
    {
    RiTreeNode<T> childNode = new RiTreeNode<T>(child);
    childNode._parent = this;
    if (_kids == null)
    _kids = new ArrayList<RiTreeNode<T>>();
    _kids.add(childNode);
    return childNode;
    }
    
    /**
    * Adds a specified child container node to a tree node.
    * @param childNode Container node added with its entire sub-tree.
    * @return The childNode.
    */
    public RiTreeNode<T> addChild(RiTreeNode<T> childNode)
    {
    // A null node is returned as is and nothing is added.
    if (childNode == null)
    return childNode;
    // Only this node's parent link and this node's list are changed; any earlier parent still
    // lists the node.
    childNode._parent = this;
    if (_kids == null)
    _kids = new ArrayList<RiTreeNode<T>>();
    _kids.add(childNode);
    return childNode;
    }
    
    public RiTreeNode<T> parent()
    {
    return _parent;
    }
    
    /**
     * With updateParent false only the link is set, and the parent's child list is left unchanged.
     */
    public void parent(RiTreeNode<T> parent, boolean updateParent)
    {
    _parent = parent;
    if (updateParent)
    {
    if (_parent != null)
    _parent.addChild(this);
    }
    }
    
    /** Number of child tree nodes. */
    public int childCnt()
    { return _kids == null ? 0 : _kids.size(); }
    
    /** Get the list of child nodes contained by this node. */
    public List<RiTreeNode<T>> children()
    { return _kids; }
    
    /** Get the data payload contained by this node */
    public T entry()
    { return _data; }

    // =========== UTILITIES ===========
    /**
    * Create a string presentation of this tree, its children and subchildren.
    * @param indent The level of this sub-tree.
    * @return A multiline formatted string representation of the sub-tree.
    */
    public String toString(int indent)
    {
    StringBuilder sb = new StringBuilder();
    
    // Payload.
    String space = StringManip.spaces(indent*3);
    // A null payload prints as "[null]".
    sb.append(space).append("[").append(_data).append("]");
    
    // Child nodes.
    if (_kids != null && _kids.size() > 0)
    {
    sb.append("\n");
    for(RiTreeNode<T> kid : _kids)
    sb.append(kid.toString(indent+1));  // Recurse
    }
    // Every node ends its own line, so a node with children ends with an empty line: "a" with
    // child "b" gives "[a]\n   [b]\n\n".
    sb.append("\n");
    return sb.toString();
    }

    /** String report on this subtree. */
    @Override
    public String toString() { return toString(0); }
}
