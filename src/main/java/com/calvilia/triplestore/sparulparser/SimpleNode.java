package com.calvilia.triplestore.sparulparser;

/**
 * Base class of all SPARUL parse tree nodes (the JJTree node template, plus the serializer and the
 * child rewriting that the mapper uses).
 */
public class SimpleNode implements Node {

	/**
	 * NO_BLANKS writes blank nodes as variables, for use in a query pattern.
	 */
	public enum SPARULSerializeOption {
		DEFAULT, NO_BLANKS
	}

	protected Node parent;
	protected Node[] children;
	protected int id;
	protected Object value;
	protected Sparul parser;

	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(Sparul p, int i) {
		this(i);
		parser = p;
	}

	public void jjtOpen() {
	}

	public void jjtClose() {
	}

	public void jjtSetParent(Node n) {
		parent = n;
	}

	public Node jjtGetParent() {
		return parent;
	}

	public void jjtAddChild(Node n, int i) {
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	/**
	 * Replaces all children. The parents are left as they are: a node may be shared.
	 */
	public void jjtSetChildren(Node... nodes) {
		children = nodes;
	}

	public Node jjtGetChild(int i) {
		return children[i];
	}

	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.length;
	}

	public void jjtSetValue(Object value) {
		this.value = value;
	}

	public Object jjtGetValue() {
		return value;
	}

	public int getId() {
		return id;
	}

	/**
	 * Default: the children's serializations in order.
	 */
	public String serialize(SPARULSerializeOption so) {
		String s = "";
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			s += ((SimpleNode) jjtGetChild(i)).serialize(so);
		}
		return s;
	}

	public String serialize() {
		return serialize(SPARULSerializeOption.DEFAULT);
	}

	public String toString() {
		return SparulTreeConstants.jjtNodeName[id];
	}

	public String toString(String prefix) {
		return prefix + toString();
	}

	public void dump(String prefix) {
		System.out.println(toString(prefix));
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				SimpleNode n = (SimpleNode) children[i];
				if (n != null) {
					n.dump(prefix + " ");
				}
			}
		}
	}
}
