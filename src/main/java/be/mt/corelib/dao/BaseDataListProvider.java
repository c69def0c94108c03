/*
 * Subclasses pass their element class to the constructor and implement getData and refresh.
 * DataManager compares getDataType() by identity when a caller asks for a list provider by data
 * type.
 */
package be.mt.corelib.dao;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the element class so callers can tell which type a list provider serves.
 */
public abstract class BaseDataListProvider<T> implements DataListProvider<T> {

	private final Class<T> mDataType;

	public BaseDataListProvider(Class<T> dataType) {
		mDataType = dataType;
	}

	public Class<T> getDataType() {
		return mDataType;
	}

	abstract public List<T> getData();

	abstract public void refresh() throws IOException;
}
