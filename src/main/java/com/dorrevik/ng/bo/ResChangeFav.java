/*
 * Favourite-change response returning an id beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResChangeFav extends BaseBo {
	public int id;
}
