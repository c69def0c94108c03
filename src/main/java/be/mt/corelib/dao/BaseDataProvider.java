/*
 * Abstract DataProvider that keeps the Class object of its data type, given at construction, for
 * getDataType. Loading and refreshing are left to subclasses.
 */
package be.mt.corelib.dao;

import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public abstract class BaseDataProvider<T> implements DataProvider<T> {

    private Class<T> mDataType;

    public BaseDataProvider(Class<T> dataType) {
        mDataType = dataType;
    }

    public Class<T> getDataType() {
        return mDataType;
    }

    abstract public T getData();

    abstract public void refresh() throws IOException, TermsAndConditionUpToDateException;

}
