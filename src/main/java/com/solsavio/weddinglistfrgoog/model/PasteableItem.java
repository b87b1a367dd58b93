/*
 * Marks a clipboard entry as an item; adds nothing to Pasteable.
 */
package com.solsavio.weddinglistfrgoog.model;

public class PasteableItem extends Pasteable {
}
