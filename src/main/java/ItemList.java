// a growing list of objects, as the customer queue and the pick-up queue keep them
public final class ItemList
{
	public int size;
	public Object[] items;

	public ItemList(Object[] items)
	{
		this.items = items == null ? new Object[8] : items;
	}

	public final void add(Object item)
	{
		if (size == items.length)
		{
			Object[] grown = new Object[size * 2 + 1];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public final Object get(int index)
	{
		return items[index];
	}

	public final Object removeAt(int index)
	{
		Object item = items[index];
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
		return item;
	}

	public final void clear()
	{
		for (int a = 0; a < size; a++)
		items[a] = null;
		size = 0;
	}
}
