/*
 * Builds a poll form with a question, option rows that grow on demand, and a multiple-answers
 * switch, then sends the result through the base class. Each option row's image button starts an
 * image picker whose request code encodes the row index. The returned image is prepared by the
 * base class, and the outcome comes back through the option-attachment callbacks, which store it
 * per row. send() gathers the non-blank options with their stored attachments into one flat list
 * and calls sendPoll; the success and failure callbacks close the progress dialog.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Composes a poll for a group: a question, two or more options, each with an optional image, and
 * whether several options may be chosen.
 */
public class CreatePollFragment extends BaseCreatePollFragment {

    private static final int INITIAL_OPTION_COUNT = 2;
    /**
     * Base request code: option row i uses 200 + i, so the third row picks with 202.
     */
    private static final int ACTIVITY_REQ_PICK_OPTION_IMAGE = 200;

    private EditText questionText;
    private LinearLayout optionsPanel;
    private CheckBox multipleAnswersCheck;
    /**
     * Prepared attachments keyed by option row index; a new pick for the same row replaces the
     * earlier entry.
     */
    private final Map<Integer, AttachmentsList> optionAttachments = new HashMap<>();

    public static CreatePollFragment newInstance(String groupId) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_GROUP_ID, groupId);
        CreatePollFragment fragment = new CreatePollFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_create_poll, container, false);
        questionText = (EditText) layout.findViewById(R.id.questionText);
        optionsPanel = (LinearLayout) layout.findViewById(R.id.optionsPanel);
        multipleAnswersCheck = (CheckBox) layout.findViewById(R.id.multipleAnswersCheck);
        for (int i = 0; i < INITIAL_OPTION_COUNT; ++i) {
            addOptionView(inflater);
        }
        layout.findViewById(R.id.addOptionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOptionView(LayoutInflater.from(v.getContext()));
            }
        });
        layout.findViewById(R.id.sendPollBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return layout;
    }

    private void addOptionView(LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.list_item_create_poll_option, optionsPanel, false);
        // The row is appended after this, so the current child count is the index it will hold;
        // the click listener captures that index.
        final int index = optionsPanel.getChildCount();
        row.findViewById(R.id.optionImageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                startActivityForResult(intent, ACTIVITY_REQ_PICK_OPTION_IMAGE + index);
            }
        });
        optionsPanel.addView(row);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps the request code back to a row, for example 201 to row 1. Codes below 200, or
        // beyond the existing rows, give an out-of-range index and go to the superclass.
        int index = requestCode - ACTIVITY_REQ_PICK_OPTION_IMAGE;
        if (index >= 0 && index < optionsPanel.getChildCount()) {
            if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
                // Preparation runs in the base class and reports back through
                // onOptionAttachmentPreparationSucceeded or onOptionAttachmentPreparationFailed
                // with the same index.
                prepareOptionAttachment(data.getData(), index);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onOptionAttachmentPreparationSucceeded(int optionIndex, @NonNull AttachmentsList attachments) {
        optionAttachments.put(optionIndex, attachments);
        View row = optionsPanel.getChildAt(optionIndex);
        // The first prepared file, the thumbnail per the pairing in send, is decoded as the
        // button's preview; an empty result is stored but shows nothing.
        if (row != null && !attachments.isEmpty()) {
            ((ImageButton) row.findViewById(R.id.optionImageBtn))
                    .setImageBitmap(BitmapFactory.decodeFile(attachments.get(0).getInfo().getFileName()));
        }
    }

    @Override
    protected void onOptionAttachmentPreparationFailed(int optionIndex, Exception e) {
        ProgressUtils.showError(getActivity(), R.string.error_msg_new_message_attachment);
    }

    /**
     * Options with blank text are left out; a poll needs a question and at least two options.
     */
    private void send() {
        String question = questionText.getText().toString().trim();
        List<PollOption> options = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < optionsPanel.getChildCount(); ++i) {
            // Blank rows are skipped, so option numbering follows the kept rows rather than the
            // rows on screen.
            String text = ((EditText) optionsPanel.getChildAt(i).findViewById(R.id.optionText)).getText().toString().trim();
            if (StringUtils.isBlank(text)) {
                continue;
            }
            PollOption option = new PollOption(text);
            AttachmentsList atts = optionAttachments.get(i);
            // Only an entry of exactly two attachments is used. For example, A with an image, a
            // blank row, then C with an image gives A thumbnail 0 and image 1, and C thumbnail 2
            // and image 3.
            if (atts != null && atts.size() == 2) {
                // The prepared pair is [thumbnail, image]
                option.setThumbnailAttachmentIndex(attachments.size());
                option.setImageAttachmentIndex(attachments.size() + 1);
                attachments.addAll(atts);
            }
            options.add(option);
        }
        // Validation counts only non-blank options, so three rows with one blank still pass when
        // two are filled.
        if (StringUtils.isBlank(question) || options.size() < 2) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_poll_incomplete);
            return;
        }
        // Sending is refused with the pending-attachments error whenever the base class's
        // hasEdits() reports true.
        if (hasEdits()) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_poll_attachments_pending);
            return;
        }
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_new_poll);
        sendPoll(new Poll(question, options, multipleAnswersCheck.isChecked()), attachments);
    }

    @Override
    protected void onCreatePollSucceeded(@NonNull Message pollMessage) {
        // The dialog is closed before the base class handles the success.
        ProgressUtils.dismissProgressDialog(this);
        super.onCreatePollSucceeded(pollMessage);
    }

    @Override
    protected void onCreatePollFailed(SpiceException e) {
        // The base class handles the failure first; then the dialog is closed and the error is
        // shown.
        super.onCreatePollFailed(e);
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showError(getActivity(), R.string.error_msg_new_poll);
    }
}
