package com.renrezo.qeepo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.ActionBarUtils;

/**
 * The artist's inbox (tab4 for artists): two tab buttons switch the container between the
 * unanswered and the answered questions, which live on the child fragment manager.
 */
public class MessageForArtistFragment extends Fragment {
	private View btnUnanswered;
	private View btnAnswered;

	public static MessageForArtistFragment newInstance() {
		return new MessageForArtistFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message_for_artist, container, false);

		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "Message", ActionBarUtils.TypeActionBar.ACTIVITY);

		btnUnanswered = v.findViewById(R.id.messageArtist_btnUnanswered);
		btnAnswered = v.findViewById(R.id.messageArtist_btnAnswered);

		btnUnanswered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(UnansweredFragment.newInstance());
			}
		});
		btnAnswered.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(AnsweredFragment.newInstance());
			}
		});

		// The child manager keeps its list when this fragment's view is rebuilt (tab switch, back
		// from a detail), so a list is added only the first time.
		Fragment current = getChildFragmentManager().findFragmentById(R.id.messageArtist_container);
		if (current == null) {
			showList(UnansweredFragment.newInstance());
		} else {
			setSelected(current instanceof UnansweredFragment);
		}
		return v;
	}

	private void showList(Fragment list) {
		getChildFragmentManager().beginTransaction().replace(R.id.messageArtist_container, list).commit();
		setSelected(list instanceof UnansweredFragment);
	}

	/**
	 * The button of the list on show is disabled, which also draws it apart from the other one.
	 */
	private void setSelected(boolean unanswered) {
		btnUnanswered.setEnabled(!unanswered);
		btnAnswered.setEnabled(unanswered);
	}
}
