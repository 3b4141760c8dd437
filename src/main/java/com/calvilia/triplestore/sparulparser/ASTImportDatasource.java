package com.calvilia.triplestore.sparulparser;

public class ASTImportDatasource extends SimpleNode {

	private String _uri;
	private boolean async;
	
	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		this._uri = uri;
	}
	
	public ASTImportDatasource(int id) {
		super(id);
	}

	public ASTImportDatasource(Sparul p, int id) {
		super(p, id);
	}

	/**
	 * serialize ignores _uri and async. Only JJTIRIORPREFIXEDNAME children follow IMPORT, so a node without them
	 * yields just the keyword.
	 */
	public String serialize(SPARULSerializeOption so) {
		String s = "\nIMPORT ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: {
				ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName) n;
				s+=iriPrefixOrName.serialize(so);
				break;
			}
			}
		}
		return s;
	}
}
