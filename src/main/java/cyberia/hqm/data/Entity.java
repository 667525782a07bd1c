/*
 * Serializable base for stored rows, carrying an _id field.
 */
package cyberia.hqm.data;

import java.io.Serializable;

class Entity implements Serializable {
	private static final long serialVersionUID = 1L;
	int _id;
}
