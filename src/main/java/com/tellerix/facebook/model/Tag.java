package com.tellerix.facebook.model;

import java.io.Serializable;

/**
 * A person tagged in a post ("with_tags"). Serializable because posts are kept in
 * DataService's serialized store and passed as intent extras.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String id;
	public final String name;

	public Tag(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
