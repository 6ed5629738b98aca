/*
 * Collects media paths that the picker fragment reports through its Callback and returns them as
 * the activity result. In multi mode the selection callbacks add and remove paths, and each change
 * re-enables or disables the commit button. The single-pick and capture callbacks add their path
 * and finish immediately. The fragment gets the activity's own intent extras as its arguments, so
 * both read the same mode.
 */
package com.elrato.messenger.multiimageselector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.elrato.messenger.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts MultiImageSelectorFragment with the extras MediaPicker sets. A single pick or a captured
 * photo or video returns at once; in multi mode the commit button returns the selection. Images
 * come back as "select_result", videos as "video_result" and an audio file as "audio_result".
 */
public class MultiImageSelectorActivity extends AppCompatActivity implements MultiImageSelectorFragment.Callback {

    /**
     * Only images go here; video and other file picks go to videoPaths.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ArrayList<String> videoPaths = new ArrayList<>();
    public Button commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_multi_image);
        commitButton = findViewById(R.id.commit);
        // Any mode other than MODE_MULTI, including a missing extra (0), hides the commit button.
        boolean multiSelect = getIntent().getIntExtra(MultiImageSelectorFragment.EXTRA_SELECT_COUNT_MODE, 0)
                == MultiImageSelectorFragment.MODE_MULTI;
        commitButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        commitButton.setOnClickListener(view -> finishWithSelection());
        // The lists start empty, so the button starts disabled.
        updateCommitButton();
        // After a recreation the fragment manager restores the fragment itself, and adding it
        // again would stack a second grid.
        if (savedInstanceState == null) {
            MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.image_grid, fragment).commit();
        }
    }

    private void updateCommitButton() {
        // Enabled while at least one image or one video is selected.
        commitButton.setEnabled(!imagePaths.isEmpty() || !videoPaths.isEmpty());
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        // Both lists are always returned, even empty, so the caller can read either key.
        data.putStringArrayListExtra("select_result", imagePaths);
        data.putStringArrayListExtra("video_result", videoPaths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        imagePaths.add(path);
        updateCommitButton();
    }

    @Override
    public void onImageUnselected(String path) {
        // Removes the first equal path; a path that is not in the list is ignored.
        imagePaths.remove(path);
        updateCommitButton();
    }

    @Override
    public void onFileSelected(String path) {
        videoPaths.add(path);
        updateCommitButton();
    }

    @Override
    public void onFileUnselected(String path) {
        videoPaths.remove(path);
        updateCommitButton();
    }

    @Override
    public void onSingleImageSelected(String path) {
        imagePaths.add(path);
        finishWithSelection();
    }

    @Override
    public void onSingleVideoSelected(String path) {
        videoPaths.add(path);
        finishWithSelection();
    }

    @Override
    public void onSingleAudioSelected(String path) {
        // Audio returns its single path on its own and ignores any images or videos collected so
        // far.
        setResult(RESULT_OK, new Intent().putExtra("audio_result", path));
        finish();
    }

    /**
     * A capture is sent together with whatever is already selected.
     */
    @Override
    public void onMediaCaptured(File file, boolean isImage) {
        (isImage ? imagePaths : videoPaths).add(file.getAbsolutePath());
        finishWithSelection();
    }
}
