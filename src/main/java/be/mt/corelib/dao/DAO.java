package be.mt.corelib.dao;

/**
 * Finds the application's registered providers, by provider class or by the type of data they
 * serve. Each getter returns null when nothing matches.
 */
public interface DAO {

	<P extends DataProvider<?>> P getProvider(Class<P> providerClass);

	<P extends DataListProvider<?>> P getListProvider(Class<P> providerClass);

	<T> DataProvider<T> getProviderForData(Class<T> dataType);

	<T> DataListProvider<T> getListProviderForData(Class<T> dataType);
}
