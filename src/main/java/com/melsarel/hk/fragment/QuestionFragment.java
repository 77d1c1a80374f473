/*
 * Shows one written-test question: an optional picture, the question text, an n/total counter and
 * a list of answers the user picks from. The adapter works on the WrittenTestItem's own answer_set
 * entries, so a tap changes selected_answer on that shared model and then redraws the list. With
 * isShowAnswer set, answers flagged correct are coloured as right. The adapter also creates its
 * rows with the inflater that onCreateView stores.
 */
package com.melsarel.hk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsarel.hk.R;
import com.melsarel.hk.model.WrittenTestItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class QuestionFragment extends BasicFragment {
	private static String TAG = "QuestionFragment";

	LayoutInflater inflater;
	WrittenTestItem item;
	ListView answer_set;
	AnswerSetAdapter adapter;
	Context context;
	boolean isShowAnswer = false;
int position;
int totalquestion;
	/**
	 * With this constructor item stays null, so setupValues leaves the question views unfilled.
	 */
	public QuestionFragment(){};
	public QuestionFragment(WrittenTestItem item,Context context,boolean isShowAnswer,int position,int totalquestion) {
		this.item = item;
		this.context=context;
		this.isShowAnswer = isShowAnswer;
		this.totalquestion=totalquestion;
		// Stored one-based for display. For example, position 0 with 10 questions shows as 1/10.
		this.position=position+1;
	}
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question, container,
				false);

		this.inflater = inflater;

		// init layout

		setupValues(view);

		return view;
	}

	private void setupValues(View view) {
		final ImageView question_image= (ImageView) view.findViewById(R.id.question_image);

		if (item != null) {
			final ProgressBar progress_bar =(ProgressBar) view.findViewById(R.id.progress_bar);
			final RelativeLayout image_rl=(RelativeLayout) view.findViewById(R.id.image_rl);

			// A local path is preferred over the URL, and with neither the image area is hidden.
			// The progress bar is hidden only when Picasso reports success.
			if(item.question_image_local_path!=null&&item.question_image_local_path.length()>0){
				Picasso.with(context).load(item.question_image_local_path).fit().centerInside().into(question_image, new Callback() {
					@Override
					public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						
					}
				});
				image_rl.setVisibility(View.VISIBLE);
			}else if(item.question_image_url!=null&&item.question_image_url.length()>0){

			
					question_image.setVisibility(View.VISIBLE);
				Picasso.with(context).load(item.question_image_url).fit().centerInside().into(question_image, new Callback() {
					@Override
					public void onSuccess() {
					progress_bar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						
					}
				});
				image_rl.setVisibility(View.VISIBLE);
			}else{
				image_rl.setVisibility(View.GONE);
				question_image.setVisibility(View.GONE);
				
			}
		
			TextView question = (TextView) view.findViewById(R.id.question);
			question.setText(item.question);
			TextView question_no = (TextView) view.findViewById(R.id.question_no);
			question_no.setText(Integer.toString(position) +"/"+ Integer.toString(totalquestion));
			answer_set = (ListView) view.findViewById(R.id.answer_set);
			adapter = new AnswerSetAdapter(item);
			answer_set.setAdapter(adapter);

		}
	}

	

	private class AnswerSetAdapter extends BaseAdapter {
		WrittenTestItem item;

		public AnswerSetAdapter(WrittenTestItem item) {
			this.item = item;
		}

		@Override
		public int getCount() {
			// Returns zero rows when there is no item or no answer_set, so an empty question shows
			// an empty list.
			return item != null && item.answer_set != null ? item.answer_set
					.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return item != null && item.answer_set != null ? item.answer_set
					.get(pos) : null;

		}

		@Override 
		public long getItemId(int pos) {
			return 0; 
		}

		@Override
		public
		View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_answer, null);
				holder = new ViewHolder();
				holder.answer = (TextView) convertView.findViewById(R.id.answer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.answer.setText(item.answer_set.get(position).answer);
			// Colours are applied in order. Selected answers get the answered colour and others
			// black. Then, with isShowAnswer, a correct answer is recoloured, so right overrides
			// answered. For example, an answer that is both selected and correct shows the right
			// colour in result mode.
			if (item.answer_set.get(position).selected_answer) {
				holder.answer.setTextColor(getColor(R.color.written_test_result_answered));
			} else {
				holder.answer.setTextColor(getColor(android.R.color.black));
			}
			Log.d(TAG, "isShowAnswer  " + position + isShowAnswer);

			if (isShowAnswer) {
				if (item.answer_set.get(position).correct_answer) {
					holder.answer.setTextColor(getColor(R.color.written_test_result_right));
				}
			}

			// A new listener is set on every bind, so a recycled row always carries the position
			// it now shows.
			holder.answer.setOnClickListener(new ItemOnClick(position));

			return convertView;
		}

		private class ItemOnClick implements View.OnClickListener {
			int position;

			public ItemOnClick(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Answer On Click " + position);
				// Clears every selection before marking the tapped answer, which keeps at most one
				// selected answer per question.
				for (int i = 0; i < item.answer_set.size(); i++) {
					item.answer_set.get(i).selected_answer = false;
				}
				item.answer_set.get(position).selected_answer = true;

				// Redraws the rows so their colours follow the new selection.
				AnswerSetAdapter.this.notifyDataSetChanged();
				for (int i = 0; i < item.answer_set.size(); i++) {
					Log.d(TAG, "Answer On Click item.answer_set.get(i).selected_answer "
									+ item.answer_set.get(i).selected_answer);
				}
			}
		}

		private class ViewHolder {
			public TextView answer;

		}
	}
}
