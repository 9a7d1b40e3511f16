/*
 * A non-cancelable dialog that records, plays back and deletes one audio note, saved as an .m4a
 * file named after the note title in a per-product notes folder. onCreate asks for microphone
 * permission. onCreateView reads the title, binds the views, disables playback and calls
 * loadRecording to build the file path and prepare a MediaPlayer, then wires the buttons. The
 * shared flags recording, playing and paused decide what the record and play buttons do and which
 * controls are enabled. A java.util.Timer refreshes the mm:ss label once a second while recording
 * or playing.
 */
package com.telbeza.lonestar.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.util.DialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioNotesDialog extends DialogFragment {
    private ImageButton saveButton;
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton closeButton;
    private ImageButton deleteButton;
    private TextView timeText;
    /**
     * True from the start of MediaRecorder recording until stopRecording. The close and save
     * buttons use it to decide whether to prompt.
     */
    private boolean recording = false;
    private boolean playing = false;
    /**
     * Set when playback is paused, so the next play resumes the existing player instead of
     * reloading the file.
     */
    private boolean paused = false;
    /**
     * Wall-clock start of the current recording. The record timer subtracts it from the current
     * time to build the label.
     */
    private long recordStartMillis;
    /**
     * Set once by loadRecording. Recording, playback and deletion all use this same path.
     */
    private String filePath;
    private String noteTitle;
    private MediaPlayer player;
    private MediaRecorder recorder;
    private Context appContext;
    /**
     * A fresh Timer is made for each recording or playback session and cancelled when the session
     * ends, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;
    private final String logTag = AudioNotesDialog.class.getSimpleName();

    /**
     * Uses the fragment's requestPermissions so the answer reaches this fragment's
     * onRequestPermissionsResult. Request code 8 is the one that method checks.
     */
    private void requestRecordPermission() {
        // Request for record permission
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 8);
        }
    }

    /**
     * Builds the path as notes folder + separator + title + ".m4a" (title "Note1" gives
     * ".../Note1.m4a") and creates the folder first if it is missing. Playback and record controls
     * are enabled only when the file already exists. Otherwise opening the stream throws
     * FileNotFoundException, which is logged, and the player stays without a data source until the
     * play button reloads it.
     */
    private void loadRecording() {
        try {
            String productUuid = getActivity().getResources().getString(R.string.productUUID);
            String productFolder = AppStorage.getNotesDirPath(appContext, productUuid);

            if (!new File(productFolder).exists()) AppStorage.createNotesDir(appContext, productUuid);

            filePath = productFolder + File.separator + noteTitle + ".m4a";

            if ((new File(filePath)).exists()) {
                // Loading saved recording
                playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
                playing = false;

                enablePlaybackControls();
                enableRecordControls();
            }

            // Set file path in player
            player = new MediaPlayer();
            // The player is given the file descriptor, and the stream can be closed once
            // setDataSource returns. prepare() must follow before start().
            FileInputStream fileInputStream = new FileInputStream(filePath);
            player.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();

        } catch (IOException e1) {
            Log.e(logTag, e1.toString());
        }
    }

    /**
     * Deletes whatever file is at filePath: the saved note or a recording in progress.
     */
    private void deleteRecordingFile() {
        FileUtils.deleteFile(filePath);
    }

    /**
     * Greys out play and delete and resets the play icon. Delete is disabled here too, so it is
     * off whenever playback is off.
     */
    private void disablePlaybackControls() {
        playButton.setEnabled(false);
        playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
        playButton.setColorFilter(getActivity().getResources().getColor(R.color.product_detail_description_bg));
        deleteButton.setEnabled(false);
        deleteButton.setColorFilter(getActivity().getResources().getColor(R.color.product_detail_description_bg));
    }

    /**
     * Used while playing, so a new recording cannot overwrite the file being played.
     */
    private void disableRecordControls() {
        recordButton.setEnabled(false);
        recordButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_mic_off_24px));
        recordButton.setColorFilter(getActivity().getResources().getColor(R.color.product_detail_description_bg));
        deleteButton.setEnabled(false);
        deleteButton.setColorFilter(getActivity().getResources().getColor(R.color.product_detail_description_bg));
    }

    /**
     * Also shows the save button and enables delete, since a recording now exists.
     */
    private void enablePlaybackControls() {
        playButton.setEnabled(true);
        playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
        playButton.setColorFilter(getActivity().getResources().getColor(R.color.Gray50));
        deleteButton.setEnabled(true);
        deleteButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_delete_24px));
        deleteButton.setColorFilter(getActivity().getResources().getColor(R.color.Gray50));
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Also shows save and enables delete. It is called after playback ends or pauses, and after
     * loading a saved file.
     */
    private void enableRecordControls() {
        recordButton.setEnabled(true);
        recordButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_mic_24px));
        recordButton.setColorFilter(getActivity().getResources().getColor(R.color.Gray50));
        deleteButton.setEnabled(true);
        deleteButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_delete_24px));
        deleteButton.setColorFilter(getActivity().getResources().getColor(R.color.Gray50));
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the dialog is closed during a recording, which has already been stopped and saved
     * to the file by then.
     */
    private void confirmDeleteDialog() {
        DialogHelper.createDialog(
                        getActivity(),
                        getActivity().getResources().getString(R.string.app_name),
                        String.format(getActivity().getResources().getString(R.string.delete_notes_description), noteTitle),
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            // Yes discards the file before dismiss(). No only dismisses this prompt.
                            public void onClick(final DialogInterface dialog, int id) {

                                // delete audio file and finish
                                deleteRecordingFile();
                                dismiss();
                            }
                        },
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Shown when save is pressed during a recording. Save keeps the file that stopRecording
     * already finished; Discard deletes it.
     */
    private void confirmSaveDialog() {
        DialogHelper.createDialog(
                        getActivity(),
                        getActivity().getResources().getString(R.string.app_name),
                        getActivity().getResources().getString(R.string.save_notes_description),
                        "Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {

                                // finish and keep the recording
                                dismiss();
                            }
                        },
                        "Discard",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // delete audio file and finish
                                deleteRecordingFile();
                                dismiss();
                            }
                        })
                .show();
    }

    /**
     * Wires the five buttons. Record and play each toggle through the shared flags, and close and
     * save end any session before dismissing.
     */
    private void setupClickListeners() {
        recordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Permission is checked on every tap. Without it the tap only asks again
                        // and never starts the recorder.
                        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            if (!recording) {
                                // A new Timer is needed because the previous session cancelled the
                                // old one.
                                timer = new Timer();

                                // Start Recording
                                recorder = new MediaRecorder();
                                // MediaRecorder needs this order: source, then output format, then
                                // encoder, then output file, then prepare and start. Recording to
                                // filePath replaces any earlier note.
                                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                recorder.setOutputFile(filePath);
                                try {
                                    recorder.prepare();
                                    recorder.start(); // Recording is now started
                                } catch (IllegalStateException | IOException e) {
                                    Log.e(logTag, e.toString());
                                }

                                // Playback and delete are off while the file is being written.
                                disablePlaybackControls();
                                recordButton.setColorFilter(getActivity().getResources().getColor(R.color.Red));
                                recording = true;
                                // The next play loads the new recording, not a paused player.
                                paused = false;

                                recordStartMillis = System.currentTimeMillis();
                                // First tick runs at once, then every 1000 ms, so the label shows
                                // 00:00 straight away.
                                timer.schedule(new RecordTimerTask(), 0, 1000);

                                Toast.makeText(
                                        appContext,
                                        getActivity().getResources().getString(R.string.start_audio_record),
                                        Toast.LENGTH_SHORT)
                                        .show();

                            } else {
                                // Stop Recording
                                stopRecording();

                                Toast.makeText(
                                        appContext,
                                        getActivity().getResources().getString(R.string.stop_audio_record),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            requestRecordPermission();
                        }
                    }

                    // Runs on the Timer's thread, so the label is set via runOnUiThread. A null
                    // activity after detach skips the tick. Example: 125000 ms elapsed gives 125
                    // s, shown as 02:05.
                    class RecordTimerTask extends TimerTask {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (recording) {
                                                    long elapsedSeconds =
                                                            (System.currentTimeMillis() - recordStartMillis) / 1000;
                                                    int minutes = (int) (elapsedSeconds / 60);
                                                    int seconds = (int) (elapsedSeconds % 60);
                                                    String timeLabel =
                                                            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                                                    timeText.setText(timeLabel);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });

        // Deleting does not change the record controls, so a new recording can be made at once.
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRecordingFile();
                        disablePlaybackControls();
                        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));

                        Toast.makeText(
                                appContext,
                                getActivity().getResources().getString(R.string.delete_audio_record),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        // Toggles between play and pause, using paused to choose between resuming and reloading
        // the file.
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!playing) {
                            timer = new Timer();
                            // Start Playing
                            if (!paused) {
                                player.release();
                                player = new MediaPlayer();
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(filePath);
                                    player.setDataSource(fileInputStream.getFD());
                                    fileInputStream.close();
                                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    player.prepare();
                                } catch (IOException e1) {
                                    Log.e(logTag, e1.toString());
                                }
                            }

                            playing = true;
                            playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_pause_24px));
                            // After a pause this continues from the paused position. Otherwise it
                            // starts from the beginning.
                            player.start();
                            disableRecordControls();
                            timer.schedule(new PlaybackTimerTask(), 0, 1000);
                            paused = false;

                            Toast.makeText(
                                    appContext,
                                    getActivity().getResources().getString(R.string.play_audio_record),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Pause Playing
                            playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
                            // pause() keeps the position. paused = true makes the next tap skip
                            // the reload.
                            player.pause();
                            playing = false;
                            paused = true;
                            enableRecordControls();
                            // The timer stops with playback, and the label keeps the last position
                            // shown.
                            timer.cancel();
                            timer.purge();

                            Toast.makeText(
                                    appContext,
                                    getActivity().getResources().getString(R.string.pause_audio_record),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Attached on every tap because the player may have been replaced above.
                        // On completion paused is still false, so the next play reloads the file
                        // from the start.
                        player.setOnCompletionListener(
                                new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (getActivity() != null) {
                                            playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
                                            playing = false;
                                            enableRecordControls();
                                            timer.cancel();
                                            timer.purge();
                                        }
                                    }
                                });
                    }

                    // Reads the player's position in ms. Example: 61500 ms gives 61 s, shown as
                    // 01:01.
                    class PlaybackTimerTask extends TimerTask {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (playing) {
                                                    int elapsedSeconds = player.getCurrentPosition() / 1000;
                                                    int minutes = elapsedSeconds / 60;
                                                    int seconds = elapsedSeconds % 60;
                                                    String timeLabel =
                                                            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                                                    timeText.setText(timeLabel);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });

        // Playback is stopped before the dialog closes. A live recording is stopped first, so the
        // delete prompt acts on a finished file.
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playing) {
                            stopPlayback();
                        }

                        // If recording in progress stop it and prompt user
                        if (recording) {
                            stopRecording();
                            confirmDeleteDialog();
                        } else {
                            dismiss();
                        }
                    }
                });
        // Works like close, except that a stopped recording leads to the keep-or-discard prompt
        // instead of the delete prompt.
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playing) {
                            stopPlayback();
                        }

                        // If recording in progress stop it and prompt user
                        if (recording) {
                            stopRecording();
                            confirmSaveDialog();
                        } else {
                            dismiss();
                        }
                    }
                });
    }

    /**
     * MediaRecorder.stop throws when no valid audio was captured, for example when stopped right
     * after starting. The partial file is then deleted and playback stays off. The record controls
     * and timer are reset either way.
     */
    private void stopRecording() {
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (Exception e2) {
            // Forget saving this recording
            recorder.release();
            deleteRecordingFile();

            Log.e(logTag, e2.toString());
        }

        // Playback is offered only for a recording that was kept.
        if (new File(filePath).exists()) enablePlaybackControls();
        // The record icon and colour go back to idle whether or not the stop succeeded.
        recordButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_mic_24px));
        recordButton.setColorFilter(getActivity().getResources().getColor(R.color.Gray50));
        recording = false;
        // Ends the recording's label updates. The label keeps the final length.
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onPause() {
        // Audio is stopped before super.onPause() runs.
        if (player.isPlaying()) {
            stopPlayback();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated first, so findViewById below can bind the controls.
        View rootView = inflater.inflate(R.layout.popup_audio_notes, container, false);
        // The application context is used for the toasts, so they do not hold the activity.
        appContext = getActivity().getApplicationContext();

        // Get data from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments noteTitle stays null, and string concatenation in loadRecording
            // then gives a file named "null.m4a".
            noteTitle = bundle.getString("notes_title");
        }

        // Init the buttons.
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        saveButton = (ImageButton) rootView.findViewById(R.id.btn_save);
        playButton = (ImageButton) rootView.findViewById(R.id.btn_play);
        recordButton = (ImageButton) rootView.findViewById(R.id.btn_record);
        deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
        timeText = (TextView) rootView.findViewById(R.id.txt_time);
        TextView notesHeading = (TextView) rootView.findViewById(R.id.tv_note_heading);

        // Init view
        notesHeading.setText(noteTitle);
        // Playback starts disabled. loadRecording re-enables it only if a saved file exists, and
        // it must run after the views are bound.
        disablePlaybackControls();
        loadRecording();
        setupClickListeners();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only an explicit denial leads to dismiss(). An empty results array, as from a cancelled
        // request, changes nothing.
        if (requestCode == 8 && results.length > 0 && results[0] != PackageManager.PERMISSION_GRANTED) {
            dismiss();
        }
    }

    /**
     * Asks for microphone permission before the view exists. setCancelable(false) blocks
     * back-press and outside taps, so only the close and save buttons, or a permission denial,
     * dismiss the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestRecordPermission();
        setCancelable(false);
    }

    /**
     * Callers invoke this only while audio plays, when paused is already false, so the next play
     * reloads the file rather than starting a stopped player.
     */
    public void stopPlayback() {
        playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px));
        player.stop();
        playing = false;
        enableRecordControls();
        timer.cancel();
        timer.purge();
        // Unlike a pause, a stop resets the label to zero.
        timeText.setText("00:00");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, hence right after super.onCreateDialog().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new player for the next view.
        player.release();
    }

    /**
     * Any audio still playing when the dialog closes is stopped, along with its timer.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (player.isPlaying()) {
            stopPlayback();
        }
    }
}
