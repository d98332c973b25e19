/*
 * Holds one banner advert's link, which starts as an empty string and is returned as stored.
 */
package com.selnerel.bean;

/**
 * One advert of the sliding banner; its content is the address the advert links to.
 */
public class ADInfo {
	String content = "";

	public String getContent() {
		return content;
	}
}
