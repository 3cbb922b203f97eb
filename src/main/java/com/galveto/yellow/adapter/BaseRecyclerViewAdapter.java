/*
 * Base RecyclerView adapter over a list of items, whose size is the item count and where each
 * item's position doubles as its id.
 */
package com.galveto.yellow.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> 
{
	private List<T> items = null;
	
	public BaseRecyclerViewAdapter(List<T> items) 
	{
		this.items = items;
	}

	@Override
	public int getItemCount() 
	{
		return this.items.size();
	}

	@Override
	public long getItemId(int i) 
	{
		return i;
	}
	
	public T getItem(int i)
	{
		return this.items.get(i);
	}
}
