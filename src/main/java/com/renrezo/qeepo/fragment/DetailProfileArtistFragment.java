package com.renrezo.qeepo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.WordUtils;
import com.renrezo.qeepo.utils.view.TextViewCustom;
import com.renrezo.qeepo.utils.view.TextViewCustomBold;

import java.util.HashMap;
import java.util.List;

/**
 * The artist's profile details: one expandable group per label ("listDataHeader"), its lines
 * ("listDataChild") as children.
 */
public class DetailProfileArtistFragment extends Fragment {

	public static DetailProfileArtistFragment newInstance(CommonModel item) {
		DetailProfileArtistFragment fragment = new DetailProfileArtistFragment();
		Bundle args = new Bundle();
		args.putSerializable("Item", item);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getFragmentManager().popBackStack();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommonModel commonModel = (CommonModel) getArguments().getSerializable("Item");
		View v = inflater.inflate(R.layout.fragment_detail_profile_artist, container, false);

		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "Profile", ActionBarUtils.TypeActionBar.FRAGMENTBACK);

		ExpandableListView expListView = (ExpandableListView) v.findViewById(R.id.detailProfileArtist_lvExp);
		expListView.setAdapter(new ExpandableListAdapter((List<String>) commonModel.getObject("listDataHeader"),
				(HashMap<String, List<String>>) commonModel.getObject("listDataChild")));
		return v;
	}

	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private List<String> _listDataHeader;
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item, parent, false);
			}
			TextViewCustom txtListChild = (TextViewCustom) convertView.findViewById(R.id.lblListitem);
			txtListChild.setText((String) getChild(groupPosition, childPosition));
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return _listDataChild.get(_listDataHeader.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return _listDataHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return _listDataHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_group, parent, false);
			}
			TextViewCustomBold lblListHeader = (TextViewCustomBold) convertView.findViewById(R.id.lblListHeader);
			lblListHeader.setText(WordUtils.firstWordUppercase((String) getGroup(groupPosition)));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
