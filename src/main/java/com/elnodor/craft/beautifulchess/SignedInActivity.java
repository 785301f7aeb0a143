/*
 * Builds the shared frame for the chess screens: a toolbar-opened navigation drawer, Google Play
 * Games sign-in, Firebase analytics and Play billing, with the screen content supplied by
 * subclasses. onCreate builds the toolbar, drawer and menu, calls onCreateContent, optionally
 * creates a sign-in client, then connects billing. onStart tries a silent sign-in, and an account
 * that becomes ready creates the turn-based client and swaps the drawer's sign-in and sign-out
 * items. Drawer choices go through handleMenuItem, either directly or through GameSetupMenu
 * dialogs whose results reach onMenuResult. Purchases found on resume or returned by the purchase
 * flow pass through handlePurchases, which checks their signatures before turning ads off.
 */
package com.elnodor.craft.beautifulchess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import unnamed.AnalyticsProvider;
import unnamed.BundleListener;
import unnamed.IconArrayAdapter;
import unnamed.GameSetupMenu;
import unnamed.TextDrawable;
import unnamed.ToastProvider;

public abstract class SignedInActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, AnalyticsProvider, ToastProvider {

	/**
	 * Called from onCreate after the toolbar, drawer and navigation menu exist, but before the
	 * sign-in client and billing client are created.
	 */
	abstract void onCreateContent(Bundle savedInstanceState);

	/**
	 * May return null, in which case handleMenuItem signs out of Google directly; otherwise the
	 * Google sign-out is chained after this task.
	 */
	abstract Task<Void> signOutGames();

	/**
	 * Runs on the UI thread after multiplayerClient has been built for this account, and before
	 * the menu switches to its signed-in state.
	 */
	abstract void onAccountSignedIn(GoogleSignInAccount account);

	/**
	 * Receives the match picked in the Play Games inbox that was started with RC_MATCH_INTENT.
	 */
	abstract void onMatchSelected(TurnBasedMatch match);

	/**
	 * Receives GameSetupMenu dialog results and the direct calls from handleMenuItem; extras is
	 * null for preferences and an empty bundle for analyzePosition.
	 */
	abstract void onMenuResult(int menuItemId, Bundle extras);

	/*
	 * Google Play Game's API TurnBasedClient 
	 */
	TurnBasedMultiplayerClient multiplayerClient;

	/**
	 * Sign-in results are handled whatever the result code, because handleSignInResult reads the
	 * outcome from the returned data; inbox results are acted on only when OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// An RC_SIGN_IN result with no data falls to the else branch, where no switch case matches
		// it, so it is ignored.
		if (requestCode == RC_SIGN_IN && intent != null) {
			handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
		} else {
			// A cancelled inbox is not passed to subclasses; it is only logged.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					case RC_MATCH_INTENT:
						Parcelable selectedMatch = intent
								.getParcelableExtra("turn_based_match");
						if (selectedMatch != null) {
							TurnBasedMatch match = (TurnBasedMatch) selectedMatch;
							onMatchSelected(match);
						}
						break;
				}
			} else if (resultCode == RESULT_CANCELED && requestCode == RC_MATCH_INTENT) {
                Bundle bundle = new Bundle();
                bundle.putString("var", "No turnbased match selected");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "resume game");
                analytics.logEvent("button_click", bundle);
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog results from the helper flow through resultListener to onMenuResult.
		menuHelper = new GameSetupMenu(this, resultListener);

		// Subclasses set layoutResId before calling super.onCreate; with 0, no layout is set here,
		// and the findViewById calls below need a layout that is already in place.
		if (layoutResId != 0)
			setContentView(layoutResId);

		analytics = FirebaseAnalytics.getInstance(this);

		/*
		 * Set up the toolbar, preferences, toast offset, drawer
		 * and navigation menu.
		 */
		setupToolbar();
		// Writes the XML preference defaults before any preference is read below.
		setupPreferences();
		setupToastOffset();
		// setupToolbar runs first, but its button listener reads drawerLayout only when clicked,
		// so assigning the drawer here is early enough.
		setupDrawer();
		setupNavigation();

		onCreateContent(savedInstanceState);

		// The "signIn" preference defaults to true; when it is false, signInClient stays null and
		// onStart skips the silent sign-in.
		if (isSignInEnabled())
			createSignInClient();

		/*
		 * Set up the in-app billing API
		 */
		billingClient = BillingClient.newBuilder(this)
				.setListener(purchaseListener).build();
		// Once setup reports OK, billingStateListener queries the purchases the user already owns.
		billingClient.startConnection(billingStateListener);
	}

    /*
     * Multi player Game API connection fixture
     */
    @Override
	protected void onStart() {
		// A silent sign-in is attempted on every start while a sign-in client exists.
		super.onStart();

		if (signInClient != null) {
			Task<GoogleSignInAccount> task = signInClient.silentSignIn();

			// A task that has already finished is handled at once; otherwise the same handler runs
			// when it completes. Either way, handleSignInResult posts its UI work to the main
			// thread.
			if (task.isSuccessful())
				handleSignInResult(task);
			else {
				task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

					@Override
					public void onComplete(Task<GoogleSignInAccount> task) {
						handleSignInResult(task);
					}
				});
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();

		// Re-checks owned in-app purchases on every resume, in addition to the check after billing
		// setup.
		if (billingClient != null)
			queryPurchases();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer; otherwise it sends the user to the home screen instead of
		// finishing this activity.
		if (!closeDrawer()) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		boolean consumed = handleMenuItem(item);
		// The drawer closes after any selection, whether or not the item was handled.
		drawerLayout.closeDrawer(GravityCompat.START);
		return consumed;
	}

	/**
	 * multiplayerClient is null until an account is ready and again after sign-out; in that case
	 * the user gets a toast and the caller stops.
	 */
	boolean checkMultiplayerAvailable() {
		if (multiplayerClient == null) {
			showToast(getString(R.string.feature_blocked_not_signed_in),
					false);
			return false;

		} else
			return true;
	}

	/**
	 * Returns true only when the drawer was open and has now been closed, which tells
	 * onBackPressed that the press was used.
	 */
	boolean closeDrawer() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return true;
		}
		return false;
	}

	/**
	 * Reads the flags held by the ChessApplication instance; handlePurchases and disableAds write
	 * to them.
	 */
	ChessApplication.Flags getAppState() {
		return ((ChessApplication) getApplication()).getFlags();
	}

	@Override
	public FirebaseAnalytics getAnalytics() {
		return analytics;
	}

    @Override
	public synchronized Toast showToast(
			CharSequence message, boolean longDuration) {
		Toast toast = Toast
				.makeText(this, message,
						longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// Toasts appear at the top of the screen, moved down by toastOffset; before
		// setupToastOffset runs, that offset is 0.
		toast.setGravity(Gravity.TOP, 0, toastOffset);
		toast.show();
		return toast;
	}

	@Override
	public synchronized void showShortToast(CharSequence message) {
		// Empty messages are skipped, so callers can pass "" to show nothing.
		if (message.length() > 0) {
			showToast(message, false);
		}
	}

	/**
	 * The drawer stays locked closed except while opened from the toolbar button; closing it
	 * resets the menu scroll and locks it again, so a swipe cannot open it.
	 */
	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {}

		@Override
		public void onDrawerStateChanged(int newState) {}

		@Override
		public void onDrawerClosed(View drawerView) {
			// Relies on the NavigationView's first child being the RecyclerView that lists its
			// menu.
			RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
			recyclerView.getLayoutManager().scrollToPosition(0);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
		}

		@Override
		public void onDrawerOpened(View drawerView) {}
	};

	/**
	 * Request code used to invoke sign in user interactions for Google Sign-in.
	 */
	protected static final int RC_SIGN_IN = 100;

	/**
	 * Request code used to invoke chess match selection
	 */
	protected static final int RC_MATCH_INTENT = 7777;

    /* Client for sign-in to Google Play Games */
    protected GoogleSignInClient signInClient;

	/**
	 * Menu elements which will require change on sign in/out
	 */
	MenuItem signInItem;
	MenuItem signOutItem;

	/**
	 * A helper for menu actions that need further input.
	 */
	private GameSetupMenu menuHelper;

	/** The game's Firebase game analytics API channel. */
	FirebaseAnalytics analytics;

	/**
	 * A connection to Google Play billing API, responsible for obtaining
	 * purchases. Cached in instance variable.
	 */
	BillingClient billingClient;

	/**
	 * Handles results from launchBillingFlow; only OK responses are processed, and true marks them
	 * as new purchases so the ecommerce event is logged.
	 */
	private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
			if (responseCode == BillingClient.BillingResponse.OK) {
				handlePurchases(purchases, true);
			}
		}
	};

	private final BillingClientStateListener billingStateListener
			= new BillingClientStateListener() {
		// Allows at most two reconnects: the post-decrement test passes for 2 and for 1, then
		// fails at 0.
		private int retryCount = 2;

		@Override
		public void onBillingSetupFinished(int responseCode) {
			if (responseCode == BillingClient.BillingResponse.OK) {
				// Purchases are queried only after setup succeeds, because queryPurchases needs a
				// connected client.
				queryPurchases();
			}
		}

		@Override
		public void onBillingServiceDisconnected() {
			if (retryCount-- > 0)
				billingClient.startConnection(this);
		}
	};

	DrawerLayout drawerLayout;
	NavigationView navigationView;

	/**
	 * 0 means no layout is set in onCreate; subclasses assign their layout id before calling
	 * super.onCreate.
	 */
	int layoutResId = 0;

	/**
	 * Forwards dialog results from GameSetupMenu, and the direct calls from handleMenuItem, to the
	 * subclass's onMenuResult.
	 */
	private final BundleListener resultListener = new BundleListener() {

		@Override
		public void onBundle(int menuItemId, Bundle extras) {
			onMenuResult(menuItemId, extras);
		}
	};

	void setupToolbar() {
		View globalView;
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		// Shows only the custom view, so the custom layout's menu button replaces the title and
		// home display.
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.chess_actionbar_layout);
		globalView = actionBar.getCustomView();
		assert globalView != null;
		assert drawerLayout != null;
		globalView.findViewById(R.id.action_menu_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The drawer must be unlocked first, because setupDrawer and
						// onDrawerClosed keep it locked closed; this button is the only way it
						// opens.
						drawerLayout.setDrawerLockMode(
								DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
						drawerLayout.openDrawer(GravityCompat.START);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "main menu");
						analytics.logEvent("button_click", bundle);
					}
				});
	}

	void setupPreferences() {
		Context appContext = getApplicationContext();
		// With readAgain set to true, the defaults from both XML files are applied on every call,
		// while values already stored are kept.
		PreferenceManager.setDefaultValues(appContext, R.xml.preferences, true);
		PreferenceManager.setDefaultValues(appContext, R.xml.offscreen_preference, true);
	}


	void setupDrawer() {
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.addDrawerListener(drawerListener);
		// Starts locked closed; only the toolbar menu button unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
	}

	void setupNavigation() {
		navigationView = findViewById(R.id.nav_view);
		assert navigationView != null;

		navigationView.setNavigationItemSelectedListener(this);

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getInt("variant", 0) == 0) {
			navigationView.getMenu().findItem(R.id.chess_variant).setTitle(
					getString(R.string.variant_standard));
		} else {
			navigationView.getMenu().findItem(R.id.chess_variant).setTitle(
					getString(R.string.variant_960));
		}

		signInItem = navigationView.getMenu().findItem(R.id.signIn);
		signOutItem = navigationView.getMenu().findItem(R.id.signOut);

		// Shows the signed-out state until onGoogleAccountReady switches it.
		updateSignInMenu(true);
	}

    private int toastOffset;

    private void setupToastOffset() {
        toastOffset = getResources()
				.getDimensionPixelOffset(R.dimen.connection_toast_offset);
    }

    /**
     * true shows Sign in and hides Sign out; false does the opposite and also closes the drawer,
     * since signing in ends the menu interaction.
     */
    void updateSignInMenu(boolean signedOut) {
		signInItem.setVisible(signedOut);
		signOutItem.setVisible(!signedOut);

		if (!signedOut)
			drawerLayout.closeDrawer(GravityCompat.START);
	}

	boolean isSignInEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("signIn", true);
	}

	void createSignInClient() {
		// Builds a new client with the Games sign-in options, replacing any previous one;
		// onSignedOut sets the field back to null.
		signInClient = GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(
						GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
	}

	private void onGoogleAccountReady(GoogleSignInAccount signInAccount) {
		// The client is set before onAccountSignedIn, so the subclass can use it at once.
		multiplayerClient = Games.getTurnBasedMultiplayerClient(this,
				signInAccount);
		onAccountSignedIn(signInAccount);

		updateSignInMenu(false);
	}

	/**
	 * Returns true for every known item, even when checkMultiplayerAvailable blocks it, and false
	 * for unknown ids.
	 */
	boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.chess_variant:
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "variant");
				analytics.logEvent("button_click", bundle);

				menuHelper.showVariantDialog(this, item);
			    return true;
			case R.id.overTheBoard:
			case R.id.computer:
				// Records which item started the flow before the time-control choice is shown.
				menuHelper.mode = item.getItemId();
				menuHelper.showChoiceDialog(this,
						new IconArrayAdapter(this,
								R.array.time_controls, R.array.time_controls_drawable),
						R.array.time_controls, "Time Control");
				return true;
			case R.id.analyzePosition:
				bundle = new Bundle();
				bundle.putLong("game_mode", 4L);
				analytics.logEvent("button_click", bundle);

                // Analysis needs no dialog, so it goes straight to onMenuResult with an empty
                // bundle.
                resultListener.onBundle(R.id.analyzePosition, new Bundle());
			    return true;
			case R.id.viewMatch:
				if (!checkMultiplayerAvailable())
				    return true;

				// The inbox intent arrives asynchronously; the chosen match comes back through
				// onActivityResult with RC_MATCH_INTENT.
				Task<Intent> intentTask = multiplayerClient.getInboxIntent();
				intentTask.addOnSuccessListener(this, new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						startActivityForResult(intent, RC_MATCH_INTENT);
					}
				});
				return true;
			case R.id.signIn:
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
				// An explicit sign-in turns the preference back on and builds a new client,
				// because onSignedOut may have set signInClient to null.
				preferences.edit().putBoolean("signIn", true)
                        .apply();

				createSignInClient();

				startActivityForResult(signInClient.getSignInIntent(),
						RC_SIGN_IN);

				bundle = new Bundle();
				bundle.putString("var", "in");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "google sign-in");
				analytics.logEvent("button_click", bundle);
				return true;
			case R.id.signOut:
                // The subclass's game sign-out runs first; the untyped Continuation then hands
                // over to signOutChain, which starts the Google sign-out.
                Task<Void> signOutTask = signOutGames();
                if (signOutTask != null)
                    signOutTask = signOutTask.continueWithTask(new Continuation() {
                        public Task<Void> signOutChain(Task<Void> task) throws Exception {
                            return signInClient.signOut();
                        }

                        @Override
                        public Object then(Task task) throws Exception {
                            return signOutChain(task);
                        }
                    });
                else
                    signOutTask = signInClient.signOut();

                // onSignedOut runs once the chain completes, whether it succeeded or failed.
                signOutTask.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						onSignedOut();
					}
				});

				bundle = new Bundle();
				bundle.putString("var", "out");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "google sign-in");
				analytics.logEvent("button_click", bundle);
				return true;
			case R.id.playMatch:
				if (!checkMultiplayerAvailable())
				    return true;
				menuHelper.mode = item.getItemId();
				// Sets all four time parameters to zero before the colour choice for a match.
				menuHelper.getTimeParams().set(0, 0, 0, 0);
				menuHelper.showChoiceDialog(this,
						new IconArrayAdapter(this,
								R.array.choose_color, R.array.choose_color_drawable),
						R.array.choose_color,
						"Play as");
				return true;
			case R.id.removeAds:
				showRemoveAdsDialog();
				return true;
			case R.id.rateThisApp:
				rateApp();
				return true;
			case R.id.preferences:
				bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "preferences");
				analytics.logEvent("button_click", bundle);

				// Preferences need no extras, so null is passed.
				resultListener.onBundle(R.id.preferences, null);
				return true;
			default:
				return false;
		}
	}

    /**
     * Limits the automatic interactive sign-in to one attempt per activity instance.
     */
    private boolean signInRetried = false;

    /**
     * Storing false stops onCreate from creating a sign-in client on the next launch; setting both
     * clients to null makes checkMultiplayerAvailable block and onStart skip the silent sign-in.
     */
    void onSignedOut() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit().putBoolean("signIn", false)
				.apply();

		updateSignInMenu(true);
		multiplayerClient = null;
		signInClient = null;
	}

	void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when the task failed, which sends the status code to
			// the catch block below.
			final GoogleSignInAccount account = completedTask
					.getResult(ApiException.class);
			// May be called from a task listener, so the account handling is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onGoogleAccountReady(account);
				}
			});

		} catch (ApiException e) {
			int statusCode = e.getStatusCode();
			if (statusCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED
					&& !signInRetried) {
				// Example: a silent sign-in fails with SIGN_IN_REQUIRED, so the flag is set and
				// the sign-in UI opens; if that UI result is SIGN_IN_REQUIRED again, the else
				// branch turns sign-in off.
				signInRetried = true;

				// The user will trigger an explicit UI sign-in.
				final Intent signInIntent = signInClient.getSignInIntent();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(signInIntent, RC_SIGN_IN);
					}
				});

			} else if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
				preferences.edit().putBoolean("signIn", false)
						.apply();

				updateSignInMenu(true);

				Bundle bundle = new Bundle();
				bundle.putString("var", String.format(
						"google sign in: %s", e.getMessage()));
				analytics.logEvent("gOOOgle_sign_in_error", bundle);

				showToast("Unable to sign in at this time (" + statusCode
						+ ")", true);
			}
		}
	}

	/**
	 * Checks a purchase's signed data against the embedded RSA public key; the result is 0 for
	 * failure, or 1 to 3 for the algorithm that verified it, and it is logged when analytics is
	 * given.
	 */
	static class PurchaseValidator {
		static synchronized boolean isPurchaseValid(Purchase purchase,
													FirebaseAnalytics analytics) {
			int licenseCheck;

			String purchaseData = purchase.d();
			String dataSignature = purchase.e();

			// Missing data or an empty signature counts as failure without trying the key.
			if (purchaseData != null && !TextUtils.isEmpty(dataSignature)) {
				String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkUaHsACXk"
						+ "u2KIlmfnWf5n/O+zc/915hSnRkKSWesnoSQmf0SAkfqhiEhiAnSluJz3k"
						+ "LHNDdCiBIxuPpauGVh4Td5/t9YUFjgi/pPfRmUKqOG324h/e8KpeRGi8as"
						+ "bttXB7D9DS1iD3mS7Rg7Q1eYyfI4MTqqy5w0OI86N2O2oTBob/DC7Uov9b"
						+ "hAfZxiQYFnuED+r9rN/cvz7iR9CzukFHbS3hkb92eWxo3unkCD0g+E7T5k"
						+ "go1/BTYFNf+yiyRY7YHudqktuTMmRznbMHJ1hTOaRskI9mzUUGtQHIv6JE"
						+ "4gpiHJX6ATttlJu11OKlkRLBwipLTRcGazj5PA5l2pcwIDAQAB";

				licenseCheck = verifySignature(decodePublicKey(key), purchaseData, dataSignature);
			} else {
				licenseCheck = 0;
			}

			// Example: a signature that only verifies with MD5withRSA gives 2, logged as
			// purchase_validation_pass_2, and the purchase counts as valid.
			if (analytics != null) {
				String licenseResult;
				switch (licenseCheck) {
					case 0:
						licenseResult = "purchase_validation_fail";
						break;
					case 1:
						licenseResult = "purchase_validation_pass_1";
						break;
					case 2:
						licenseResult = "purchase_validation_pass_2";
						break;
					default:
						licenseResult = "purchase_validation_pass_3";
						break;
				}
				analytics.logEvent(licenseResult, null);
			}
			return licenseCheck > 0;
		}

		/**
		 * Decodes Base64 X.509 key bytes into an RSA key; any error gives null, and the later
		 * initVerify call then throws and is caught, so verification fails.
		 */
		private static PublicKey decodePublicKey(String key) {
			PublicKey publicKey;
			try {
				byte[] decodedKey = Base64.decode(key.getBytes(),
						Base64.DEFAULT);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				publicKey = keyFactory
						.generatePublic(new X509EncodedKeySpec(decodedKey));
			} catch (Exception e) {
				publicKey = null;
				e.printStackTrace();
			}
			return publicKey;
		}

		/**
		 * Tries the algorithms in order and stops at the first that verifies, returning its
		 * position starting from 1; if none verifies, it returns 0.
		 */
		private static int verifySignature(PublicKey publicKey,
										   String signedData, String signature) {
			int licenseCheck = 0;

			String[] algorithms = {"SHA1withRSA", "MD5withRSA", "NONEwithRSA"};

			byte[] bytes = Base64.decode(signature, Base64.DEFAULT);
			for (int i = 0; i < algorithms.length; i++) {
				if (verifyWithAlgorithm(publicKey, signedData, bytes, algorithms[i])) {
					licenseCheck = i + 1;
					break;
				}
			}
			return licenseCheck;
		}

		/**
		 * Any exception, such as an unavailable algorithm or a bad key, counts as a failed check,
		 * so the next algorithm is tried.
		 */
		private static boolean verifyWithAlgorithm(PublicKey publicKey,
												   String signedData, byte[] bytes, String algorithm) {
			try {
				Signature signatureObject = Signature.getInstance(algorithm);

				signatureObject.initVerify(publicKey);
				signatureObject.update(signedData.getBytes());

				return signatureObject.verify(bytes);
			} catch (Exception e) {
				return false;
			}
		}
	}

	void showRemoveAdsDialog() {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "remove ads");
		analytics.logEvent("button_click", bundle);

		// Once ads are removed, only a thank-you message is shown, with no purchase dialog.
		if (getAppState().adsRemoved) {
			new AlertDialog.Builder(this, 0)
					.setMessage("No More Ads! Thanks kindly").show();
			return;
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					launchPurchaseFlow();
			}
		};

		Drawable adDrawable = new TextDrawable(getResources(), "Ads");
		// LayerDrawable draws its layers in array order, so the no-ad circle is painted over the
		// text.
		adDrawable = new LayerDrawable(new Drawable[]{
				adDrawable,
				getResources().getDrawable(R.drawable.no_ad_circle)
		});

		new AlertDialog.Builder(this, 0)
				.setTitle("Remove All Ads from this App?")
				.setIcon(adDrawable)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener).show();
	}

	void launchPurchaseFlow() {
		// The billing flow starts only when this feature check returns OK; otherwise the user gets
		// a toast.
		if (billingClient.isFeatureSupported("inAppItemsOnVr")
				== BillingClient.BillingResponse.OK) {
			analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, null);

			// Requests the same product id that handlePurchases matches.
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.a("1234567890")
					.b(BillingClient.SkuType.INAPP).a();
			billingClient.launchBillingFlow(this, flowParams);

		} else {
			showShortToast(
					"In-App purchases not available. Upgrade Play Store may be needed");
		}
	}

	void disableAds() {
		// Writes to the application-level flags that getAppState returns.
		getAppState().showAds = false;
		MobileAds.a(true);
	}

	void rateApp() {
		Uri playListUri = Uri.parse("market://details?id="
				+ getPackageName());
		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, playListUri);

		rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {
			// Opens the store app first; if no app handles the market URI, the web page is opened
			// instead.
			startActivity(rateAppIntent);
		} catch (ActivityNotFoundException e) {
			// sometimes the Google Play Market is not installed
			Uri playStoreWebUri = Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW,
					playStoreWebUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * Check for pre-existing purchases if they are valid
	 */
	private void queryPurchases() {
		if ("withAds".equals("noAds"))
			disableAds();

		// A synchronous query of owned INAPP purchases; false marks them as existing, so no
		// purchase event is logged.
		Purchase.PurchasesResult purchasesResult = billingClient
				.queryPurchases(BillingClient.SkuType.INAPP);
		if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
			handlePurchases(purchasesResult.getPurchasesList(), false);
		}
	}

	private void handlePurchases(List<Purchase> purchases, boolean successfulPurchase) {
		// A null list is ignored, and purchases whose product id is null are skipped.
		if (purchases == null)
			return;

		for (Purchase purchase : purchases) {
			String sku = purchase.b();
			if (sku == null)
				continue;

			boolean validPurchase = false;

			ChessApplication.Flags appState = getAppState();
			switch (sku) {
				case "1234567890":
					validPurchase = true;
					// adsRemoved, which showRemoveAdsDialog checks, is set on a product-id match
					// alone, before the signature check; disableAds runs only when validation
					// passes.
					appState.adsRemoved = true;
					break;
			}
			if (validPurchase) {
				if (PurchaseValidator
						.isPurchaseValid(purchase, analytics)) {
					disableAds();
					if (successfulPurchase)
						analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, null);

				} else {
					// The validation error toast is shown at most once for each flags object.
					if (!appState.validationErrorShown) {
						appState.validationErrorShown = true;
						showToast("Purchase with order id='"
								+ purchase.a()
								+ "' not validated", true);
					}
				}
			}
		}
	}
}
