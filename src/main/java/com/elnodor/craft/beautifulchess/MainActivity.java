/*
 * Home screen that turns menu choices, inbox match picks and a sign-in activation hint into a
 * ChessBoardActivity launch, adding the clear-top and clear-task flags each time and finishing
 * itself afterwards. The base activity handles layout and navigation: the constructor chooses the
 * layout resource, and setupNavigation extends the base drawer. It greys out the appearance item
 * and gives three home-screen views the same handling as their drawer items.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class MainActivity extends SignedInActivity {

    private MenuItem computerItem;
    private MenuItem playMatchItem;
    private MenuItem overTheBoardItem;

    /**
     * Maps each home-screen view id to its cached drawer item; other ids are ignored.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.vs_computer:
                    handleMenuItem(computerItem);
                    break;
                case R.id.online:
                    handleMenuItem(playMatchItem);
                    break;
                case R.id.over_the_board:
                    handleMenuItem(overTheBoardItem);
                    break;
            }
        }
    };

    public MainActivity() {
        layoutResId = R.layout.drawer_activity_main;
    }

    @Override
    void onAccountSignedIn(GoogleSignInAccount account) {
        // Asks the games client for its activation hint; only a bundle that carries a
        // "turn_based_match" parcelable opens the board, and the whole bundle is passed along.
        Games.getGamesClient(this, account).getActivationHint().addOnSuccessListener(
                new OnSuccessListener<Bundle>() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        if (bundle != null && bundle.getParcelable("turn_based_match") != null) {
                            Intent intent = new Intent(MainActivity.this, ChessBoardActivity.class);
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra(getString(R.string.extra_load_match_from_activation_hint), bundle);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }

    @Override
    void onMenuResult(int actionId, Bundle options) {
        Intent intent;

        switch (actionId) {
            case R.id.computer:
            case R.id.playMatch:
            case R.id.overTheBoard:
            case R.id.analyzePosition:
                // The four game actions share one path and differ only in the extra key.
                intent = new Intent(this, ChessBoardActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The extra key is the full resource name of the action id, in package:id/entry
                // form, so the receiving activity must build the same name to read the options.
                String key = getResources().getResourceName(actionId);
                intent.putExtra(key, options);
                startActivity(intent);
                finish();
                break;
            // Settings open on top without finishing, so going back returns here.
            case R.id.preferences:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    @Override
    void onMatchSelected(TurnBasedMatch match) {
        Intent intent = new Intent(this, ChessBoardActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The match is passed under extra_load_match_from_inbox, a different key from the
        // activation-hint path.
        intent.putExtra(getString(R.string.extra_load_match_from_inbox), match);
        startActivity(intent);
        finish();
    }

    @Override
    void onCreateContent(Bundle savedInstanceState) { }

    @Override
    void setupNavigation() {
        // Runs the base setup first because navigationView is used right after.
        super.setupNavigation();

        Menu menu = navigationView.getMenu();

        MenuItem item = menu.findItem(R.id.appearance);
        if (item != null) {
            // Besides disabling the item, a span over the full title recolors it with
            // disabled_menu_item.
            item.setEnabled(false);

            CharSequence title = item.getTitle();
            SpannableString spanString = new SpannableString(title);
            spanString.setSpan(new ForegroundColorSpan(getResources()
                            .getColor(R.color.disabled_menu_item)),
                    0, title.length(), 0);
            item.setTitle(spanString);
        }

        // Cached for menuClickListener; findItem returns null for an id missing from the menu.
        computerItem = menu.findItem(R.id.computer);
        playMatchItem = menu.findItem(R.id.playMatch);
        overTheBoardItem = menu.findItem(R.id.overTheBoard);

        findViewById(R.id.vs_computer).setOnClickListener(menuClickListener);
        findViewById(R.id.online).setOnClickListener(menuClickListener);
        findViewById(R.id.over_the_board).setOnClickListener(menuClickListener);
    }

    @Override
    Task<Void> signOutGames() {
        return null;
    }
}
