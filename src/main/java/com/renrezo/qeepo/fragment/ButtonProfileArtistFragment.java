/*
 * Shows an artist profile button panel for a CommonModel passed as a serialized argument.
 * newInstance stores the model under "Item", and onCreateView reads it back before inflating the
 * layout and attaching a listener to the about view.
 */
package com.renrezo.qeepo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;

public class ButtonProfileArtistFragment extends Fragment{
	private CommonModel item;
	
	/**
	 * Creating the fragment any other way leaves getArguments() null, and onCreateView would then
	 * throw.
	 */
	public static ButtonProfileArtistFragment newInstance(CommonModel item){
		ButtonProfileArtistFragment f = new ButtonProfileArtistFragment();
		Bundle b = new Bundle();
		b.putSerializable("Item", item);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		item = (CommonModel) getArguments().getSerializable("Item");
		View v = inflater.inflate(R.layout.fragment_button_profile_artist, container, false);

		v.findViewById(R.id.profileArtist_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		return v;
	}
}
