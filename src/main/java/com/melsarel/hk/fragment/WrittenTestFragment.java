/*
 * Runs a timed mock written test. Questions come from `WrittenTestDB` and are paged through in a
 * `ViewPager` by `QuestionPageAdapter`, while a pausable countdown shows the time left as mm:ss.
 * The check and confirm buttons, and the countdown running out, each open the result screen with
 * one boolean per question. When that screen returns OK for request 11, the pager switches to an
 * adapter built with the flag true, the timer is discarded and both buttons are hidden. A position
 * sent back by the result screen moves the pager to that question. The timer is paused in
 * `onPause` and resumed in `onResume`.
 */
package com.melsarel.hk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.WrittenTestResultActivity;
import com.melsarel.hk.adapter.QuestionPageAdapter;
import com.melsarel.hk.database.WrittenTestDB;
import com.melsarel.hk.model.WrittenTestItem;
import com.melsarel.hk.util.CountDownTimerWithPause;

import java.util.List;

public class WrittenTestFragment extends BasicFragment {

    private static String TAG = "WrittenTestFragment";

    Context context;
    LayoutInflater inflater;

    Button check_btn, confirm_btn;
    ViewPager questionPager;
    WrittenTestDB questionDB;
    List<WrittenTestItem> questionSet;

    /**
     * 20 × 60 × 1000 = 1,200,000 ms, counted down with one tick per 1000 ms.
     */
    long initial_time = 20 * 60 * 1000;//20 mins
    long interval = 1 * 1000;

    TextView timer_tv;
    CountTimer timer;
    QuestionPageAdapter adapter;

    ImageButton privous_btn, next_btn;

    FragmentManager fm;

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only a running timer, and `onResume` resumes only a paused one; once the timer
        // has been set to null after a confirmed result, both skip it.
        if (timer != null) {
            if (timer.isRunning())
                timer.pause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (timer != null) {
            if (timer.isPaused()) {
                timer.resume();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // Keeping the instance lets `questionSet`, `adapter` and `timer` survive a rotation;
        // `setupValues` treats a non-null `adapter` as the sign that the view is being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_written_test, container, false);

        this.inflater = inflater;
        changeTitle(getString(R.string.written_test));
        AppsApplication.SendGAData("檢視頁面","模擬筆試", null, context);

        fillLayout(view);

        setupValues(view);


        return view;

    }

    private void fillLayout(View view) {
        questionPager = (ViewPager) view.findViewById(R.id.question_page);
        questionDB = WrittenTestDB.getInstance(context);
        timer_tv = (TextView) view.findViewById(R.id.time);
        // The host must be a `FragmentActivity`, or this cast throws.
        fm = ((FragmentActivity) context).getSupportFragmentManager();

        privous_btn = (ImageButton) view.findViewById(R.id.privous_btn);
        next_btn = (ImageButton) view.findViewById(R.id.next_btn);
        privous_btn.setOnClickListener(new ChangeQuestionBtnListener(R.id.privous_btn));
        next_btn.setOnClickListener(new ChangeQuestionBtnListener(R.id.next_btn));
        View quit_btn = view.findViewById(R.id.quit_btn);
        quit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fm.popBackStack();
            }
        });

        check_btn = (Button) view.findViewById(R.id.check_btn);
        // 10 and 11 serve both as the "result_activity_type" extra and as the request code: 10
        // sends whether each question was answered, 11 sends whether each answer is correct.
        check_btn.setOnClickListener(new CheckResultBtnListener(10));
        confirm_btn = (Button) view.findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(new CheckResultBtnListener(11));
    }


    private void setupValues(View view) {

        // a view made again (rotation) keeps the test: its questions, answers and timer
        boolean again = adapter != null;
        if (!again)
            questionSet = questionDB.getWrittenTestQuestions();
        // The adapter is rebuilt on every view creation because the pager is new, but it is built
        // over the kept question list; the false flag here differs from the true flag used after
        // result 11.
        adapter = new QuestionPageAdapter(fm, questionSet, context, false);

        questionPager.setAdapter(adapter);
        questionPager.setOnPageChangeListener(adapter);

        if (!again) {
            timer = new CountTimer(initial_time, interval, false);
            timer.create();
        }

    }

    private class CountTimer extends CountDownTimerWithPause {
        public CountTimer(long millisInFuture, long countDownInterval,
                          boolean keepCountingInPause) {
            super(millisInFuture, countDownInterval, keepCountingInPause);
        }

        /**
         * For example, 754,321 ms left gives 754 s, then 754 / 60 = 12 minutes and 754 % 60 = 34
         * seconds, shown as "12:34". The `% 3600` drops whole hours, which a 20-minute count never
         * reaches.
         */
        public void onTick(long millisUntilFinished) {
            String Time = "";
            Integer milisec = (int) millisUntilFinished;
            Integer cd_secs = milisec / 1000;
            Integer minutes = (cd_secs % 3600) / 60;
            Integer seconds = (cd_secs % 3600) % 60;
            Time = String.format("%02d:%02d", minutes, seconds);

            if (timer_tv != null)
                timer_tv.setText(Time);
        }

        /**
         * Running out of time takes the same path as the confirm button: code 11 with per-question
         * correctness from `checkanswer()`. Nothing is launched if `questionSet` is null.
         */
        public void onFinish() {
            timer_tv.setText("00:00");
            Intent intent = new Intent(context,
                    WrittenTestResultActivity.class);

            intent.putExtra("result_activity_type", 11);
            if (questionSet != null) {
                boolean[] question_items = new boolean[questionSet.size()];
                for (int i = 0; i < question_items.length; i++) {
                    question_items[i] = questionSet.get(i).checkanswer();
                }

                intent.putExtra("question_items_boolean", question_items);
                startActivityForResult(intent, 11);
            }
        }

    }

    private class ChangeQuestionBtnListener implements View.OnClickListener {

        int type = 0;

        public ChangeQuestionBtnListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {

            // The move starts from the adapter's tracked position. "Previous" stops at 0, and
            // "next" adds one only while the position is below the question count.
            int position = adapter.getCurrentPosition();

            Log.d(TAG, "change questionSet " + questionSet);

            if (questionSet != null) {
                Log.d(TAG, "change questionSet.size() " + questionSet.size());
                Log.d(TAG, "change view page position " + position);
                switch (type) {
                    case R.id.privous_btn:
                        if (position > 0) position -= 1;
                        break;
                    case R.id.next_btn:
                        if (position < questionSet.size()) position += 1;
                        break;
                }
                questionPager.setCurrentItem(position);
            }
        }

    }

    private class CheckResultBtnListener implements View.OnClickListener {

        int type;

        public CheckResultBtnListener(int type) {
            this.type = type;
        }

        /**
         * Every question gets one entry: for type 10 from `checkanswered()`, otherwise from
         * `checkanswer()`. If `questionSet` is null, no screen is opened.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,
                    WrittenTestResultActivity.class);

            intent.putExtra("result_activity_type", type);
            if (questionSet != null) {
                boolean[] question_items = new boolean[questionSet.size()];
                if (type == 10) {
                    for (int i = 0; i < question_items.length; i++) {
                        question_items[i] = questionSet.get(i).checkanswered();
                    }
                } else {
                    for (int i = 0; i < question_items.length; i++) {
                        question_items[i] = questionSet.get(i).checkanswer();
                    }
                }
                intent.putExtra("question_items_boolean", question_items);
                startActivityForResult(intent, type);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // -1 means the result screen asked for no jump; any other value moves the pager there,
            // for both request codes.
            int position = data.getIntExtra("Question Position", -1);
            if (requestCode == 11) {
                // After a confirmed result the pager is rebuilt with the flag true, over the same
                // questions and answers.
                if (adapter != null && questionPager != null) {
                    adapter = new QuestionPageAdapter(fm, questionSet, context, true);
                    questionPager.setAdapter(adapter);
                    questionPager.setOnPageChangeListener(adapter);
                }
                if (timer_tv != null && timer != null) {
                    timer_tv.setText("");
                    // Cancelling and then setting the field to null stops the countdown for good,
                    // so `onFinish` cannot launch the result screen a second time and the
                    // lifecycle methods stop touching it.
                    timer.pause();
                    timer.cancel();
                    timer = null;
                }
                // Hiding both buttons stops the test from being checked or submitted again after
                // confirmation.
                if (check_btn != null)
                    check_btn.setVisibility(View.GONE);
                if (confirm_btn != null) {
                    confirm_btn.setVisibility(View.GONE);
                }

            }
            if (position != -1) {
                questionPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

}
