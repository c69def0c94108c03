/*
 * Keeps two lists, filled by addProvider and addListProvider, and answers DAO lookups by a linear
 * scan. Providers must be added before they are looked up, and nothing removes them.
 */
package be.mt.corelib.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the providers in the order they were added; the first match wins.
 */
public class DataManager implements DAO {

	private final List<BaseDataProvider<?>> mProviders = new ArrayList<BaseDataProvider<?>>();
	private final List<BaseDataListProvider<?>> mListProviders = new ArrayList<BaseDataListProvider<?>>();

	public void addProvider(BaseDataProvider<?> provider) {
		mProviders.add(provider);
	}

	public void addListProvider(BaseDataListProvider<?> provider) {
		mListProviders.add(provider);
	}

	@Override
	public <P extends DataProvider<?>> P getProvider(Class<P> providerClass) {
		for (BaseDataProvider<?> provider : mProviders) {
			// isInstance also matches subclasses, so asking for a base provider class returns the
			// first provider of any subclass.
			if (providerClass.isInstance(provider)) {
				return providerClass.cast(provider);
			}
		}
		return null;
	}

	@Override
	public <P extends DataListProvider<?>> P getListProvider(Class<P> providerClass) {
		for (BaseDataListProvider<?> provider : mListProviders) {
			if (providerClass.isInstance(provider)) {
				return providerClass.cast(provider);
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> DataProvider<T> getProviderForData(Class<T> dataType) {
		for (BaseDataProvider<?> provider : mProviders) {
			// Compared by identity, so only a provider built with exactly this class matches;
			// asking for a supertype of its data type returns null. The unchecked cast rests on
			// that match.
			if (provider.getDataType() == dataType) {
				return (DataProvider<T>) provider;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> DataListProvider<T> getListProviderForData(Class<T> dataType) {
		for (BaseDataListProvider<?> provider : mListProviders) {
			if (provider.getDataType() == dataType) {
				return (DataListProvider<T>) provider;
			}
		}
		return null;
	}
}
