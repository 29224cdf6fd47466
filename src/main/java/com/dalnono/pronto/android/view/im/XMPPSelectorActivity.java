/*
 * Lists the external XMPP trees kept by XMPPBrowser and lets the user add one through a dialog,
 * delete one from a context menu, or open one in XMPPItemBrowserActivity, which also closes this
 * screen. Every add or delete calls reloadTreeList, which copies the current list from XMPPBrowser
 * and installs a new TreeAdapter. TreeAdapter serves rows from a filtered view of its own copy,
 * and its Filter keeps addresses that contain the typed text, ignoring case.
 */
package com.dalnono.pronto.android.view.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPXMPPExternal;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.XMPPBrowser;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

import java.util.ArrayList;
import java.util.List;

public class XMPPSelectorActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener {

	ListView			mList;

	/**
	 * Adapter currently on mList, replaced on each reload; the context menu reads rows through it.
	 */
	TreeAdapter			theAdapter;
	/**
	 * List handed to the adapter; onItemClick reads addresses from it by row position.
	 */
	List<CGPXMPPExternal> theTreeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_tree_selector);
		setOnClickListeners(new int[]{R.id.xmpp_add_tree_button});
		mList = (ListView) findViewById(R.id.xmpp_tree_selector_list);
		mList.setOnItemClickListener(this);
		mList.setCacheColorHint(Color.TRANSPARENT);
		registerForContextMenu(mList);
		reloadTreeList();
	}


	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.xmpp_tree_item, menu);
		// The header shows the address of the long-pressed row, found by the position in the menu
		// info.
		String treeAddress = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getAddress();
		menu.setHeaderTitle(treeAddress);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.xmpp_tree_menu_delete:
			deleteTree(theAdapter.getItem(info.position));
			result = true;
			break;
		default:
			// Other items fall through to the base class.
			result = super.onContextItemSelected(item);
		}
		return result;

	}


	private void reloadTreeList() {
		// A new list and a new adapter are built on every reload, so filter state starts over each
		// time.
		theTreeList = new ArrayList<CGPXMPPExternal>();
		List<CGPXMPPExternal> allTrees = XMPPBrowser.listExternalXMPP();
		for (CGPXMPPExternal xItem : allTrees) {
			theTreeList.add(xItem);
		}
		mList.setAdapter(theAdapter = new TreeAdapter(this, theTreeList));
	}

	private void deleteTree(CGPXMPPExternal x) {
		XMPPBrowser.removeExternalXMPP(x);
		reloadTreeList();
	}

	private void addTree(String name) {
		XMPPBrowser.addExternalXMPP(name);
		reloadTreeList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xmpp_add_tree_button:
			onAddTreeButton();
			break;

		default:
			break;
		}
	}

	private void onAddTreeButton() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.xmpp_tree_dialog);
		dialog.setTitle(R.string.titleAddXMPPTree);
		dialog.setCancelable(true);
		final EditText newTreeName = (EditText) dialog.findViewById(R.id.new_xmpp_tree_name);
		Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input adds nothing, and the dialog closes in both cases.
				if (!TextUtils.isEmpty(newTreeName.getText())) {
					addTree(newTreeName.getText().toString());
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// The selector finishes after opening a tree; the browser's selector button starts a new
		// one.
		String treeAddress = theTreeList.get(position).getAddress();
		startActivity(new Intent(this, XMPPItemBrowserActivity.class).putExtra(Core.Extra.email, treeAddress));
		finish();
	}


	/**
	 * Adapts the tree list to rows showing each address. The list passed to super is the
	 * ArrayAdapter's backing store, theTreeList is the unfiltered source for filtering, and
	 * theFilteredList supplies counts and rows.
	 */
	@SuppressWarnings("synthetic-access")
	static class TreeAdapter extends ArrayAdapter<CGPXMPPExternal> {

		private List<CGPXMPPExternal>	theTreeList;
		private List<CGPXMPPExternal>	theFilteredList;
		private LayoutInflater			mInflater							= null;
		private ExternalTreeFilter			mFilter;

		public TreeAdapter(Activity context, List<CGPXMPPExternal> treeList) {
			super(context, R.layout.xmpp_list_item, treeList);
			// The copy is unaffected by the clear() and add() calls in publishResults, which act
			// on the list given to super.
			theTreeList = new ArrayList<CGPXMPPExternal>(treeList);
			// Until a filter runs, the filtered view is the same object as the full copy.
			theFilteredList = theTreeList;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public Filter getFilter() {
			// Created lazily, at most once per adapter.
			if (mFilter == null)
				mFilter = new ExternalTreeFilter();
			return mFilter;
		}

		@Override
		public int getCount() {
			return theFilteredList.size();
		}

		@Override
		public CGPXMPPExternal getItem(int position) {
			return theFilteredList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View theView;
			// Each row is inflated anew rather than reusing convertView, and the holder is only
			// attached as a tag.
			theView = mInflater.inflate(R.layout.xmpp_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView) theView.findViewById(R.id.room_name);
			theView.setTag(holder);
			// Positions past the filtered list leave the name blank instead of throwing.
			if (position < theFilteredList.size()) {
				holder.name.setText(theFilteredList.get(position).getAddress());
			}
			return theView;
		}

		private static class ViewHolder {
			public TextView name;
		}

		private class ExternalTreeFilter extends Filter {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The results replace the filtered view, then the superclass list is rebuilt with
				// the same items and the views are invalidated.
				theFilteredList = (ArrayList<CGPXMPPExternal>) results.values;
				notifyDataSetChanged();
				clear();
				int count = results.count;
				for (int i = 0; i < count; i++) {
					add(theFilteredList.get(i));
				}
				notifyDataSetInvalidated();
			}

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {

				FilterResults results = new FilterResults();
				ArrayList<CGPXMPPExternal> filtered = new ArrayList<CGPXMPPExternal>();


				// A null or empty prefix gives a null filter, so every tree passes. Otherwise both
				// sides are lowercased and the match can occur anywhere, so "JAB" matches
				// "my.jabber.org".
				String filter = TextUtils.isEmpty(prefix) ? null : prefix.toString().toLowerCase();
				for (CGPXMPPExternal xItem : theTreeList) {
					if (filter != null) {
						if (!xItem.getAddress().toLowerCase().contains(filter))
							continue;
					}
					filtered.add(xItem);
				}
				results.values = filtered;
				results.count = filtered.size();
				return results;
			}

		}

	}

}
