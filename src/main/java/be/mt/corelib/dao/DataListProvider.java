/*
 * refresh may fail with IOException; getData declares no checked exception.
 */
package be.mt.corelib.dao;

import java.io.IOException;
import java.util.List;

/**
 * Source of a list of T that can be reloaded on demand.
 */
public interface DataListProvider<T> {

	List<T> getData();

	void refresh() throws IOException;
}
