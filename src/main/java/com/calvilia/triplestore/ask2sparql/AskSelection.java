package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.util.Util;

/**
 * The selection is the variable stack representation of the question path<br> 
 *   e.g. Press Release.language.name
 * transformed into this class as 
 *   [Press_Release, Language, Name]
 * 
 * The various methods operate the stack content.
 */

public class AskSelection
{
	protected String _selectedVariable;
	protected String _selectionPath;
	protected String[] _variableStack;
	
	protected AskSelection(String path) {
		// Each fragment must be non-empty, otherwise substring(0, 1) throws. For example, "press
		// release.language" becomes [Press_release, Language].
		this._variableStack = path.split("\\.");
		
		for (int i = 0; i < this._variableStack.length; i++)
		{
			this._variableStack[i] = this._variableStack[i].substring(0, 1).toUpperCase() 
					+ this._variableStack[i].substring(1);
			this._variableStack[i] = this._variableStack[i].replace(' ', '_');
		}
		
		this._selectedVariable = this._variableStack[this._variableStack.length - 1];
		this._selectionPath = Util.join(this._variableStack , 0, '.');
	}
	
	public String getSelectedVariable() {
		return _selectedVariable;
	}
	
	public String getSelectionFragment(int i)
	{
		return this._variableStack[i];
	}
	
	public String getVariablePath()
	{
		return this._selectionPath;
	}
	
	/**
	 * Prefix test: [A,B,C] contains [A,B] and also itself, but not [A,C]. Callers must exclude
	 * equal paths themselves.
	 */
	public boolean isPathContained(AskSelection s)
	{
		// the stack cannot be contained if it doesn't have enough elements
		if (this.getVariablesPathLength() < s.getVariablesPathLength())
			return false;

		int length = s.getVariablesPathLength();
		int i;

		for (i = 0; i < length; i++)
			if (this.getSelectionFragment(i).equals(s.getSelectionFragment(i)))
				continue;
			else
				break;

		return i == length;		
	}

	/**
	 * getVariablePathTo(2) on [A,B,C] gives "A.B", and 0 gives "". A length beyond the stack
	 * throws.
	 */
	public String getVariablePathTo(int length)
	{
		String path = "";

		for (int i = 0; i < length; i++)
			path += i < length - 1 ? this._variableStack[i] + "." : this._variableStack[i];

		return path;
	}

	public int getVariablesPathLength() {
		return this._variableStack.length;
	}

	public boolean isLastFragment(int i)
	{
		return i == this.getVariablesPathLength() - 1;
	}
	
	public boolean isSubselection()
	{
		return this._variableStack.length > 1;
	}
}
