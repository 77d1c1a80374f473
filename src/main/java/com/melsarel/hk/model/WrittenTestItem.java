/*
 * Holds one written-test question with its answers and judges them. checkanswered reports whether
 * any answer is selected, and checkanswer reports whether a selected answer is also correct.
 */
package com.melsarel.hk.model;

import java.util.List;

public class WrittenTestItem  {

	public String item_type = WrittenTestItem.class.getSimpleName();
	public int question_id = -1;
	public String question = "";
	public String question_image_url = "";
	public String question_image_local_path = "";
	public List<Answer> answer_set;
	public WrittenTestItem() {
	}

	public class Answer {
		public Answer() {
		}

		public int question_id = -1;
		public int answer_id = -1;
		public String answer = "";
		public boolean selected_answer = false;
		public boolean correct_answer = false;
	}
	public boolean checkanswered(){
		if(answer_set!=null) {
			for (int i = 0; i < answer_set.size(); i++) {
				if (answer_set.get(i).selected_answer) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	public boolean checkanswer(){
		if(answer_set!=null) {
			for (int i = 0; i < answer_set.size(); i++) {
				// With the answers [selected but wrong, correct but unselected], checkanswered is
				// true and this stays false; a null or empty set gives false in both.
				if (answer_set.get(i).selected_answer && answer_set.get(i).correct_answer) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
}
