/*
 * Defines distinct one-byte constants that cover every value from 0x00 through 0x1e, with none
 * skipped or repeated.
 */
package com.fenlerel.msdict.dictionary.v2;

/**
 * The interface is package-private and holds only constants, so it is visible only within this
 * package; a new constant needs an unused value, such as 0x1f, to keep the values distinct.
 */
interface BER
{
	/**
	 * Each field is a compile-time constant, so its value is inlined into the code that reads it,
	 * and changing one means recompiling that code.
	 */
	public static final byte HEADER = 0x00;
	public static final byte SHORT_NAME = 0x01;
	public static final byte TITLE = 0x02;
	public static final byte COPYRIGHT = 0x03;
	public static final byte PRODUCT_ID = 0x04;
	public static final byte SITE_ID = 0x05;
	public static final byte BUNDLE_ID = 0x06;
	public static final byte LIST = 0x07;
	public static final byte LIST_RECORD_COUNT = 0x08;
	public static final byte LIST_ITEM = 0x09;
	public static final byte LIST_ITEM_RECORD = 0x0a;
	public static final byte LIST_ITEM_PHRASE_COUNT = 0x0b;
	public static final byte LIST_ITEM_LAST_PHRASE = 0x0c;
	public static final byte STRCMP_RECORD = 0x0d;
	public static final byte CSS_RECORD = 0x0e;
	public static final byte ENCODING = 0x0f;
	public static final byte SPECIAL_ARTICLES_TOC_RECORD = 0x10;
	public static final byte SPECIAL_ARTICLES_TOC_OFFSET = 0x11;

	public static final byte PUBLISHER = 0x12;
	public static final byte LANGUAGE = 0x13;
	public static final byte SPECIALIZED = 0x14;

	/**
	 * These are declared out of numeric order: VARIANT_LIST is 0x16 and IMAGE_LIST is 0x15, so
	 * check by value, not by position, when looking for a free or duplicate code.
	 */
	public static final byte VARIANT_LIST = 0x16;
	public static final byte IMAGE_LIST = 0x15;
	public static final byte VARIANT_STRCMP_RECORD = 0x17;

	public static final byte VERSION = 0x18;
    public static final byte RELATED_PRODUCT_ID = 0x19;
    public static final byte RELATED_SITE_ID = 0x1a;
    public static final byte HIDDEN_LIST = 0x1b;
    public static final byte CATEGORIES_RECORD = 0x1c;
    public static final byte CATEGORIES_OFFSET = 0x1d;
    public static final byte CATEGORY_SEPARATOR = 0x1e;
}
