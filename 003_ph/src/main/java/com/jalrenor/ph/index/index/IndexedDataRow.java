/*
 * One index entry. IndexHelper encodes its size in three bytes and its reference in five.
 */
package com.jalrenor.ph.index.index;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IndexedDataRow {
	private String key;
	private int size;
	private long reference;
	private byte mask;
}
