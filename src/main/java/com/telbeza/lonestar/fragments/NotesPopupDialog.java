/*
 * Edits one plain-text note, stored as a .txt file named after the "notes_title" argument.
 * onCreateView wires the buttons and a text watcher, then calls loadNote, which resolves the file
 * path and fills the editor. Two flags decide what the buttons do. noteExists records whether the
 * file was there at load time. hasTyped becomes true once the editor holds non-whitespace text and
 * is never reset here. Saving overwrites the file with the editor content, and deleting removes
 * the file.
 */
package com.telbeza.lonestar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.util.DialogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NotesPopupDialog extends DialogFragment {
    private Context appContext;
    private EditText notesEditor;
    /**
     * Full file path; set by loadNote and reused by saveNote and deleteNoteFile.
     */
    private String notePath;
    /**
     * Shown as the heading and, after loadNote replaces any slashes, used as the file name.
     */
    private String notesTitle;
    private String noteText;
    /**
     * Also becomes true when loadNote puts non-empty saved text into the editor, because the
     * watcher is already registered by then.
     */
    private boolean hasTyped;
    /**
     * True only when the note file existed and was read without error.
     */
    private boolean noteExists;

    private void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    public NotesPopupDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_notes, container, false);

        appContext = getActivity().getApplicationContext();

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            notesTitle = bundle.getString("notes_title");
        }

        ImageButton closeBtn = view.findViewById(R.id.btn_close);
        ImageButton saveBtn = view.findViewById(R.id.btn_save);
        ImageButton deleteBtn = view.findViewById(R.id.btn_delete);

        notesEditor = view.findViewById(R.id.tv_notes_date);

        TextView tvHeading = view.findViewById(R.id.tv_note_heading);
        // Starts empty, so if reading the file throws, the editor stays empty.
        noteText="";
        tvHeading.setText(notesTitle);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Only new, unsaved text brings up the Save/Discard prompt. When the note file
                // already existed, closing dismisses straight away without saving the edits.
                if(hasTyped && !noteExists) confirmSave();
                else dismiss();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A loaded non-empty note counts as typed, so it can be saved again without
                // changes.
                if (hasTyped) {
                    saveNote();
                    dismiss();
                }else{
                    DialogHelper.showDialog(getActivity(),getResources().getString(R.string.app_name),"No Note to save. Please add some text.");
                }

            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Both flags are needed: an existing file whose loaded text was blank leaves
                // hasTyped false, so this shows the "No Note to delete" message.
                if (hasTyped && noteExists) {
                    confirmDelete();
                }else{
                    DialogHelper.showDialog(getActivity(),getResources().getString(R.string.app_name),"No Note to delete. Please Create a Note.");
                }

            }
        });

        notesEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text;
                // The text is trimmed, so whitespace alone never sets hasTyped.
                text =notesEditor.getText().toString().trim();

                if (text.length() > 0) {
                    hasTyped = true;
                }
            }
        });
        // Must run after the watcher is added so that loading a non-empty note sets hasTyped.
        loadNote();
        return view;
    }

    private void loadNote(){
        String productUUID = getResources().getString(R.string.productUUID);
        String directory_path = AppStorage.getNotesDirPath(appContext, productUUID);
        File file = new File(directory_path);
        // Creates the notes directory on first use so that a later save can create the file inside
        // it.
        if (!file.exists()) {
            AppStorage.createNotesDir(appContext, productUUID);
        }
        // A slash would act as a path separator, so it is replaced with a space. For example,
        // "A/B" becomes the file "A B.txt".
        if(notesTitle.contains("/")) notesTitle= notesTitle.replace("/"," ");

        this.notePath = directory_path +File.separator + notesTitle +".txt";

        File file1 = new File(notePath);

        try {
            if(file1.exists()) {
                this.noteText= FileUtils.readFile(appContext,this.notePath);
                this.noteExists=true;
            }
            else{
                this.noteText="";
                this.noteExists=false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Drops everything up to and including the six-character "Note :" marker. For example,
        // "Title\nNote : hello" becomes " hello", then "hello" after the trim below.
        if(this.noteText.contains("Note :")){
            this.noteText=this.noteText.substring(this.noteText.indexOf("Note :")+6);
        }

        this.noteText = this.noteText.trim();
        notesEditor.setText(this.noteText);
        // Places the cursor at the end of the loaded text.
        if(!this.noteText.isEmpty()) notesEditor.setSelection(this.noteText.length());


    }

    private void deleteNoteFile(){
        FileUtils.deleteFile(this.notePath);
    }

    private void hideKeyboard(){
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Clearing focus stops the editor from pulling the keyboard back up.
        notesEditor.clearFocus();
    }

    private void confirmDelete(){
        Dialog builder = DialogHelper.createDialog(getActivity(), getResources().getString(R.string.app_name), String.format(getResources().getString(R.string.delete_notes_description), notesTitle),
                "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" deletes the file and closes the note dialog as well. "No" closes
                        // only the confirmation.
                        deleteNoteFile();
                        dismiss();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void confirmSave(){
        Dialog builder = DialogHelper.createDialog(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.save_notes_description)
                , "Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Save" writes the note, while "Discard" closes without writing. Both
                        // close the note dialog.
                        saveNote();
                        dismiss();
                    }
                }, "Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        builder.show();
    }

    private void saveNote() {
        String notesBody = notesEditor.getText().toString();
        File file = new File(this.notePath);
        String message;
        // FileWriter truncates any existing file, or creates it, so the file holds exactly the
        // editor text. The text is written untrimmed.
        try (FileWriter fOut = new FileWriter(this.notePath)) {
            fOut.write(notesBody);
            fOut.flush();
            fOut.close();
            message = getResources().getString(R.string.save_success);
        } catch (IOException e) {
            message = getResources().getString(R.string.save_error);
        }

        // Uses the application context, so the toast still appears after the dialog is dismissed.
        showToast(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps are ignored, so the note dialog closes only through its
        // buttons.
        setCancelable(false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before any content is set, as Window.requestFeature
        // requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden on every dismissal path, including the dismissals that follow the
        // confirmation dialogs.
        hideKeyboard();
        super.onDismiss(dialog);

    }

}
