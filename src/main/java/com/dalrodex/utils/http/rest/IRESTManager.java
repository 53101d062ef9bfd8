/*
 * Queues, cancels and shuts down REST commands of one payload type.
 */
package com.dalrodex.utils.http.rest;

public interface IRESTManager<T> {

	void cancelRestComand(IRESTCommand<T> restCommand);

	void close();

	void performRestComand(IRESTCommand<T> restCommand);

}
