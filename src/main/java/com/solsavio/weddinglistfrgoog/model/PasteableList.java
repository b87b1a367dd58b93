/*
 * Marks a clipboard entry as a list; adds nothing to Pasteable.
 */
package com.solsavio.weddinglistfrgoog.model;

public class PasteableList extends Pasteable {
}
