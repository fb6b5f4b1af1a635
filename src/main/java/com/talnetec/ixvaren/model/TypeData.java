/*
 * Empty BaseModel subclass that adds only a serialization version id.
 */
package com.talnetec.ixvaren.model;

public class TypeData extends BaseModel {

	private static final long serialVersionUID = 1L;
}
