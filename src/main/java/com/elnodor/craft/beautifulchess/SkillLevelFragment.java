/*
 * Shows a seek bar for the engine's skill level inside an activity that must implement
 * SkillLevelCallback. The initial position comes from the "strength" preference, its range from
 * the callback's minimum and maximum levels, each change shows a toast describing the level, and
 * releasing the bar reports the final value to the callback.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import unnamed.SkillLevelCallback;

public class SkillLevelFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar skillSeekBar;
    private SkillLevelCallback callback;
    private Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater
                .inflate(R.layout.skill_level, container, false);
        skillSeekBar = fragmentView.findViewById(R.id.skillLevel);
        skillSeekBar.setProgress(loadSkillLevel(inflater.getContext()));
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callback = (SkillLevelCallback) getActivity();
        // Progress runs from 0 to max minus min; for example, levels 1 to 20 give a bar from 0 to
        // 19.
        skillSeekBar.setMax(callback.getMaxSkillLevel()
                - callback.getMinSkillLevel());
        skillSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Cancels the previous toast so quick drags don't queue a backlog of messages.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(seekBar.getContext(), callback.describeSkillLevel(progress),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports only when the finger is lifted, not on every step of the drag.
        callback.onSkillLevelChanged(seekBar.getProgress());
    }

    /**
     * The preference is stored as a string; Integer.valueOf throws NumberFormatException if it
     * isn't numeric.
     */
    static int loadSkillLevel(Context context) {
        Resources resources = context.getResources();
        return Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("strength",
                                String.valueOf(resources.getInteger(
                                        R.integer.engine_playing_strength_default_value))));
    }
}
