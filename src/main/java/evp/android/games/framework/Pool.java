package evp.android.games.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Free list: freed objects are handed out again before the factory makes new ones.
 */
public final class Pool<T>
{
	public interface PoolObjectFactory<T>
	{
		T createObject();
	}

	private final List<T> freeObjects = new ArrayList<T>();
	private final PoolObjectFactory<T> factory;

	public Pool(PoolObjectFactory<T> factory)
	{
		this.factory = factory;
	}

	public final T newObject()
	{
		if ( freeObjects.isEmpty() )
			return factory.createObject();

		return freeObjects.remove(freeObjects.size() - 1);
	}

	public final void free(T object)
	{
		freeObjects.add(object);
	}
}
