/*
 * Lists PictureImage objects; the capacity constructor lets callers presize the list, for example
 * to a cursor's row count.
 */
package jp.co.vellato.android.decomotion.model;

import java.util.ArrayList;

public class PictureImageCollection 
	extends ArrayList<PictureImage> {

	private static final long serialVersionUID = 1L;

	public PictureImageCollection() {
		super();
	}
	
	public PictureImageCollection(int capacity) {
		super(capacity);
	}
}
