/*
 * Base list adapter that keeps rows as `ParamMap` entries in a `RowList`; subclasses supply
 * `getView`. The add and replace methods fill the list, optionally restructured by `groupRows` or
 * `groupByValues` on a filter field, and mark it as filtered. `getDataPosition` then maps a
 * displayed row back to its source index. `isEnabled` blocks group headers that cannot be
 * collapsed. The selected position is kept, but is reported only while selection is enabled.
 */
package app.data.request;

import android.widget.BaseAdapter;

import java.util.AbstractMap;
import java.util.TreeSet;

public abstract class SelectableListAdapter extends BaseAdapter
{
		private boolean filtered = false;
		private boolean grouped = false;
		/**
		 * -1 means no selection.
		 */
		public int selectedPosition = -1;

		// whether getSelectedPosition reports the selected position
		private boolean selectionEnabled = false;

		private RowList items = new RowList();
		private TreeSet sortedKeys = new TreeSet();

		public void addItems(RowList newItems)
		{
				filtered = false;
				grouped = false;
				// Appends without clearing; the replace methods clear the list first.
				this.items.addAll(newItems);
				notifyDataSetChanged();
		}

		public void addItemsFiltered(RowList newItems, String filterField)
		{
				// An empty filter field adds the rows unchanged and clears the filtered flag.
				if ("".equals(filterField))
				{
						filtered = false;
						this.items.addAll(newItems);
				}
				else
				{
						filtered = true;
						this.items.addAll(newItems.groupRows(filterField));
				}
				grouped = false;
				notifyDataSetChanged();
		}

		public void addItemsFilteredWithGroup(RowList newItems, String filterField, RowList filterValue)
		{
				if ("".equals(filterField))
				{
						filtered = false;
						grouped = false;
						this.items.addAll(newItems);
				}
				else
				{
						filtered = true;
						grouped = true;
						this.items.addAll(newItems.groupByValues(filterField, filterValue));
				}
				notifyDataSetChanged();
		}

		public RowList getItems()
		{
				return items;
		}

		@Override
		public ParamMap getItem(int position)
		{
				return (ParamMap) items.get(position);
		}

		public int getDataPosition(int clickedPos)
		{
				String pos = "";

				// Positions at or beyond the row count give -1.
				if (clickedPos < items.count())
				{
						if (this.isFiltered())
						{
								// Filtered rows carry their source index as text under
								// `originalPositionKey`. For example, "7" gives 7, while an empty
								// or non-numeric value gives -1.
								pos = getItem(clickedPos).getString(RowList.originalPositionKey);
								if (pos.isEmpty())
								{
										return -1;
								}
								else
								{
										try
										{
												return Integer.parseInt(pos);
										}
										catch (NumberFormatException e)
										{
												return -1;
										}
								}
						}
						else
						{
								return clickedPos;
						}
				}
				else
				{
						return -1;
				}
		}

		public int getSelectedPosition()
		{
				int result = -1;
				// Reports -1 while selection is disabled, even if a position was set.
				if (selectionEnabled)
				{
						result = selectedPosition;
				}
				return result;
		}

		@Override
		public int getCount()
		{
				return items.size();
		}

		public boolean isFiltered()
		{
				return filtered;
		}

		public boolean isSelectionEnabled()
		{
				return selectionEnabled;
		}

		@Override
		public long getItemId(int position)
		{
				return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
				// In filtered mode, a group header row is clickable only when it also has the
				// collapsible key; all other rows are always enabled.
				if (filtered)
				{
						AbstractMap row = getItem(position);
						if (row.containsKey(RowList.groupHeaderKey))
						{
								if (row.containsKey(RowList.groupCollapsibleKey))
								{
										return true;
								}
								else
								{
										return false;
								}
						}
				}
				return true;
		}

		public void refresh()
		{
				notifyDataSetChanged();
		}

		public void clearSelection()
		{
				selectedPosition = -1;
				notifyDataSetChanged();
		}

		public void setSelectedPosition(int iPos)
		{
				selectedPosition = iPos;
				notifyDataSetChanged();
		}

		public void replaceItems(RowList newItems)
		{
				items.clear();
				addItems(newItems);
		}

		public void replaceFilteredItems(RowList newItems, String filterField)
		{
				items.clear();
				addItemsFiltered(newItems, filterField);
		}

		public void replaceFilteredItemsWithGroup(RowList newItems, String filterField, RowList filterValue)
		{
				items.clear();
				addItemsFilteredWithGroup(newItems, filterField, filterValue);
		}

		public void setSelectionEnabled(boolean selectionEnabled)
		{
				this.selectionEnabled = selectionEnabled;
		}
}
