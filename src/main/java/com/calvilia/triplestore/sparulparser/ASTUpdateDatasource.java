/*
 * Holds a datasource URI, stored as given, and an async flag for an update command. Unlike the
 * other nodes, its serialize writes no text and returns null.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTUpdateDatasource extends SimpleNode
{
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
		_uri = uri;
	}

    public ASTUpdateDatasource(int id) {
		super(id);
	}

	public ASTUpdateDatasource(Sparul p, int id) {
		super(p, id);
	}

    @Override
    public String serialize(SPARULSerializeOption so)
    {
        return null;
    }
	
	
}
