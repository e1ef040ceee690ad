package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QuestionsResult;
import com.solrafen.snappii.ui.view.Question;
import com.solrafen.snappii.ui.view.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's questions and answers, shown over the app by a "questions" button (back closes it): the
 * questions a page at a time, newest first, with a button to ask one; a tapped question opens the
 * same screen with its responses and a button to answer it. What a dialog added is read again.
 */
public class QuestionsFragment extends SnappiiBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = QuestionsFragment.class.getSimpleName();
    private static final String QUESTION_ID = "questionId";
    private static final String QUESTION_TEXT = "questionText";

    private final NewSnappiiRequestor requestor = SnappiiApplication.getRequestor();
    private final List<Question> questions = new ArrayList<Question>();
    private ArrayAdapter<String> adapter;
    private Button moreButton;
    private int page;

    /**
     * Shows the questions, or with a question its responses, over the activity's content.
     */
    public static void show(Activity activity, Question question) {
        QuestionsFragment fragment = new QuestionsFragment();
        Bundle arguments = new Bundle();
        if (question != null) {
            arguments.putInt(QUESTION_ID, question.getId());
            arguments.putString(QUESTION_TEXT, question.getText());
        }
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    private boolean isResponses() {
        return getArguments().containsKey(QUESTION_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.questions_layout, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        moreButton = (Button) view.findViewById(R.id.qa_more);
        moreButton.setOnClickListener(this);
        Button addButton = (Button) view.findViewById(R.id.qa_add);
        addButton.setOnClickListener(this);
        TextView title = (TextView) view.findViewById(R.id.qa_title);
        if (isResponses()) {
            title.setText(getArguments().getString(QUESTION_TEXT));
            addButton.setText(R.string.answerButton);
        } else {
            title.setText(R.string.questionsTitle);
            addButton.setText(R.string.askQuestionButton);
            list.setOnItemClickListener(this);
        }
        load(0);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qa_more) {
            load(page + 1);
            return;
        }
        Runnable reload = new Runnable() {
            @Override
            public void run() {
                load(0);
            }
        };
        DialogFragment dialog = isResponses() ? new AddResponseFragment(requestor, getArguments().getInt(QUESTION_ID), reload)
                : new AddQuestionFragment(requestor, reload);
        // a dialog the system recreated has lost its callback and tells its target instead
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * A recreated dialog added a question or a response.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        load(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        show(getActivity(), questions.get(position));
    }

    /**
     * Responses: all of them. Questions: page start (from 0); page 0 starts the list again. A screen
     * that the system restored before the activity has its app again (no config) reads no questions.
     */
    private void load(final int start) {
        try {
            if (isResponses()) {
                requestor.getResponses(getArguments().getInt(QUESTION_ID), new BaseAsyncHandler<List<Response>>() {
                    @Override
                    public void onSuccess(List<Response> responses) {
                        adapter.clear();
                        for (Response response : responses) {
                            adapter.add(String.format(adapter.getContext().getString(R.string.responseRow), response.getText(), response.getUser().getName()));
                        }
                    }
                });
            } else if (SnappiiApplication.getConfig() != null) {
                requestor.getQuestions(start, new BaseAsyncHandler<QuestionsResult>() {
                    @Override
                    public void onSuccess(QuestionsResult result) {
                        if (start == 0) {
                            questions.clear();
                            adapter.clear();
                        }
                        page = start;
                        for (Question question : result.getQuestions()) {
                            questions.add(question);
                            adapter.add(String.format(adapter.getContext().getString(R.string.questionRow), question.getText(),
                                    question.getUser().getName(), question.getResponseTotal()));
                        }
                        moreButton.setVisibility(questions.size() < result.getTotal() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "Questions not loaded", e);
        }
    }
}
