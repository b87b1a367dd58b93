/*
 * Marks a clipboard entry as a category and adds nothing to Pasteable.
 */
package com.solsavio.weddinglistfrgoog.model;

public class PasteableCategory extends Pasteable {
}
