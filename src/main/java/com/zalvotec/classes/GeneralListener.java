package com.zalvotec.classes;

/**
 * Receives the item of a General* list that the user clicked or toggled.
 */
public interface GeneralListener<T>
{
	void onEvent(T param);
}
