/*
 * Tests WrittenTestDB, got through getInstance, which stores a question bank with
 * createWrittenTestData and draws a test with getWrittenTestQuestions. bank builds questions 1 to
 * size, each with three answers of which the second is correct. The tests check that a draw holds
 * at most 20 distinct questions with all their answers, that a smaller bank gives all of its
 * questions, that a new bank replaces the old one, and that no bank or an empty one gives null.
 */
package com.melsarel.hk.database;

import com.melsarel.hk.Screens;
import com.melsarel.hk.model.WrittenTestItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WrittenTestDBTest {
	WrittenTestDB db;

	@Before
	public void setUp() throws Exception {
		Screens.freshStart();
		db = WrittenTestDB.getInstance(RuntimeEnvironment.getApplication());
	}

	static List<WrittenTestItem> bank(int size) {
		List<WrittenTestItem> list = new ArrayList<WrittenTestItem>();
		for (int q = 1; q <= size; q++) {
			WrittenTestItem item = new WrittenTestItem();
			item.question_id = q;
			item.question = "Q" + q;
			item.answer_set = new ArrayList<WrittenTestItem.Answer>();
			for (int a = 1; a <= 3; a++) {
				WrittenTestItem.Answer answer = item.new Answer();
				answer.question_id = q;
				// Answer ids are q * 10 + a; for question 3 they are 31, 32 and 33, with 32
				// correct.
				answer.answer_id = q * 10 + a;
				answer.answer = "A" + a;
				answer.correct_answer = a == 2;
				item.answer_set.add(answer);
			}
			list.add(item);
		}
		return list;
	}

	@Test
	public void drawsAtMostTwentyDistinctQuestionsWithTheirAnswers() {
		db.createWrittenTestData(bank(30));
		List<WrittenTestItem> drawn = db.getWrittenTestQuestions();
		assertEquals(20, drawn.size());
		Set<Integer> ids = new HashSet<Integer>();
		for (WrittenTestItem item : drawn) {
			ids.add(item.question_id);
			assertEquals(3, item.answer_set.size());
			// The correct answer still being at index 1 shows that answers keep their stored
			// order.
			assertTrue(item.answer_set.get(1).correct_answer);
		}
		// Twenty distinct ids show that no question was drawn twice.
		assertEquals(20, ids.size());
	}

	@Test
	public void aSmallBankGivesAllItsQuestionsAndANewBankReplacesTheOld() {
		db.createWrittenTestData(bank(30));
		db.createWrittenTestData(bank(12));
		assertEquals(12, db.getWrittenTestQuestions().size());
	}

	@Test
	public void anEmptyBankGivesNoTest() {
		// Before any bank is stored, the draw gives null.
		assertNull(db.getWrittenTestQuestions());
		db.createWrittenTestData(new ArrayList<WrittenTestItem>());
		assertNull(db.getWrittenTestQuestions());
	}
}
