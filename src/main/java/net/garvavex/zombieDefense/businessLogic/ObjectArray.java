/*
 * Keeps game objects in a list and hands out a cached array snapshot. update and draw iterate that
 * fixed array while adds and removals change only the list. A version counter bumped on each
 * change tells getArray when to rebuild. update also drops and releases objects whose update
 * returns false.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.ArrayList;

public class ObjectArray {
	
	private final ArrayList<ObjectBase> m_objectsList = new ArrayList<ObjectBase>();
	private ObjectBase[] m_objectsArray = null;
	/**
	 * The versions start apart so that the first getArray call builds the array.
	 */
	private int m_arrayVersion = 0, m_listVersion = 1;
	
	// The cached array is rebuilt only when the list has changed since the last call
	public ObjectBase[] getArray() {
		if (m_listVersion != m_arrayVersion) {
			m_arrayVersion = m_listVersion;
			m_objectsArray = new ObjectBase[m_objectsList.size()];
			for (int i = 0; i < m_objectsArray.length; i++)
				m_objectsArray[i] = m_objectsList.get(i);
		}
		return m_objectsArray;
	}
	
	public void clear() {
		final ObjectBase[] objects = getArray();
		for (int i = 0; i < objects.length; i++)
			objects[i].release();
		m_arrayVersion = 0;
		m_listVersion = 1;
		m_objectsArray = null;
		m_objectsList.clear();
	}
	
	public void removeAt(int position) {
		m_objectsList.remove(position);
		m_listVersion++;
	}
	
	public void add(ObjectBase value) {
		m_objectsList.add(value);
		m_listVersion++;
	}
	
	public boolean update(GameManager context) {
		boolean isAnythingChanged = false;
		final ObjectBase[] objects = getArray();
		int removedObjects = 0;
		for (int i = 0; i < objects.length; i++) {
			if (!objects[i].update(context)) {
				// Earlier removals shift the list left, so the snapshot index is reduced by their
				// count. For example, removing snapshot items 1 and 3 calls removeAt(1) and then
				// removeAt(2).
				removeAt(i - removedObjects);
				objects[i].release();
				removedObjects++;
				isAnythingChanged = true;
			} else {
				if (objects[i].isChanged()) {
					isAnythingChanged = true;
				}
			}
		}
		// True if any object was removed or any surviving sprite reports a change.
		return isAnythingChanged;
	}
	
	public void draw(GameManager context, Object canvas) {
		final ObjectBase[] objects = getArray();
		for (int i = 0; i < objects.length; i++)
			objects[i].draw(context, canvas);
	}
	
}
