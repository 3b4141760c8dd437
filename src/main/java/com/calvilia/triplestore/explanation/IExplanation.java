package com.calvilia.triplestore.explanation;

import com.calvilia.triplestore.messagebroker.DriverUpdateListener;

/**
 * Interface for obtaining an explanation of how the
 * subject and object are linked.
 * 
 *
 */
public interface IExplanation extends DriverUpdateListener{

	/**
	 * Implementations also receive driver updates, because this interface extends
	 * DriverUpdateListener.
	 */
	public String explain(String subject, String object);
		
}
