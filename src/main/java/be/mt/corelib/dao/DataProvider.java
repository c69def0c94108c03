/*
 * Contract for a source of data of type T that can be read and refreshed.
 */
package be.mt.corelib.dao;

import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public interface DataProvider<T> {

	T getData();

    void refresh() throws IOException, TermsAndConditionUpToDateException;

}
