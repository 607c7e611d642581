/*
 * Drives the app's single screen: it restores or signs in an account, loads a dashboard through
 * NorthstarApi, and builds one of four tabs (connection, profiles, traffic, account) entirely in
 * code. All work off the main thread goes through run(), which submits to one of three
 * single-thread executors and posts the result or exception back to the main Handler, where the
 * activity's state is changed. Generation counters let late callbacks from an older account,
 * dashboard request or exit probe discard themselves. render() rebuilds the whole view tree, while
 * updateConnectionViews() and updateSpeed() refresh the kept view references in place from the
 * latest tunnel Snapshot, which poll reads every 2 s while the activity is started.
 */
package com.solledor.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solledor.android.ClientModels.Dashboard;
import com.solledor.android.ClientModels.Device;
import com.solledor.android.ClientModels.Order;
import com.solledor.android.ClientModels.RatePoint;
import com.solledor.android.ClientModels.Subscription;
import com.solledor.android.ClientModels.SubscriptionUsage;
import com.solledor.android.ClientModels.Usage;
import com.solledor.android.ClientModels.User;
import com.solledor.android.ClientModels.WireGuardDevice;
import com.solledor.android.NorthstarTunnel.ExitSession;
import com.solledor.android.NorthstarTunnel.Snapshot;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class MainActivity extends Activity {
  /**
   * MATCH and WRAP are the platform's MATCH_PARENT and WRAP_CONTENT, so they work in any
   * LayoutParams built below.
   */
  static final int MATCH = LayoutParams.MATCH_PARENT;
  static final int WRAP = LayoutParams.WRAP_CONTENT;
  /**
   * Request code passed with the VPN consent intent; onActivityResult ignores every result that
   * does not carry it.
   */
  private static final int VPN_PERMISSION = 62;
  /**
   * An observed exit result stops counting as recent 90 s after it arrived, which hasRecentExit
   * checks against exitObservedAt.
   */
  private static final long EXIT_RESULT_TTL_MS = 90_000;
  /**
   * For the first 20 s of an exit session the location row reads "Checking exit" and a lookup that
   * yields no country is retried after 2 s rather than the normal delay.
   */
  private static final long EXIT_STARTUP_MS = 20_000;
  /**
   * The same 20 s is the wait after which an active tunnel that is still unconfirmed is shown as
   * "Connection unverified".
   */
  private static final long TUNNEL_CONFIRMATION_WAIT_MS = EXIT_STARTUP_MS;
  /**
   * History periods in hours for the traffic tab: 24 is one day, 168 is 7 days and 720 is 30 days,
   * matching the button labels built in buildUsage.
   */
  private static final int[] PERIODS = {24, 168, 720};

  /**
   * Every run() callback and every runnable below is posted here, so the activity's state fields
   * are changed on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Separate workers keep account API calls, tunnel start and stop, and exit probes from queueing
   * behind each other; each worker runs its own jobs one at a time in submission order.
   */
  private final ExecutorService apiWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService vpnWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService exitWorker = Executors.newSingleThreadExecutor();

  private NorthstarApi api;
  private NorthstarTunnel tunnel;
  private NorthstarUi ui;
  private SharedPreferences preferences;
  private boolean english;
  /**
   * True until api.restore answers; while it is set, render shows only the loading screen.
   */
  private boolean restoring = true;
  /**
   * Set from onStart to onStop; polling, the clock tick, network rechecks and exit lookups all
   * stop when it is false.
   */
  private boolean foreground;
  private boolean destroyed;
  private User user;
  private Dashboard dashboard;
  private String authError;
  private String dashboardError;
  private String connectionError;
  /**
   * Marks a failure to start the tunnel: the message then goes to the detail line with an amber
   * badge and a "Retry connection" action instead of the red notice under the location row.
   */
  private boolean connectionStartFailed;
  /**
   * Id of the MTProto profile whose link was last handed to Telegram; while it matches the
   * selected profile the badge asks the user to confirm there.
   */
  private String telegramOpenedId;
  private boolean dashboardLoading;
  private boolean connectionBusy;
  private boolean closing;
  /**
   * True while a readTunnel snapshot is in flight, so poll and other callers cannot start a second
   * overlapping read.
   */
  private boolean polling;
  private boolean authorizing;
  private boolean networkObserverRegistered;
  /**
   * Tab index as used by render: 0 connection, 1 profiles, 2 traffic, 3 account.
   */
  private int tab;
  private int hours = 24;
  /**
   * Incremented on every refresh and by clearAccount; a dashboard reply whose captured value no
   * longer matches is dropped, so only the newest request is applied.
   */
  private int dashboardGeneration;
  /**
   * Incremented on sign-in and by clearAccount; callbacks that captured an older value ignore
   * their result, so work started for one account never lands in another.
   */
  private int sessionGeneration;
  /**
   * elapsedRealtime at which an active but unconfirmed tunnel was first seen; 0 means no wait is
   * running.
   */
  private long awaitingConfirmationSince;
  /**
   * Id of the profile the connection tab acts on; it may name a profile missing from the
   * dashboard, in which case subscription(selectedId) returns null.
   */
  private String selectedId;
  /**
   * Location key of the group expanded on the profiles tab; null leaves every group collapsed.
   */
  private String expandedLocation;
  /**
   * Profile for which the VPN consent screen was opened; it is saved in the instance state so the
   * result can still be matched after the activity is recreated.
   */
  private String awaitingPermissionId;
  /**
   * Last Snapshot accepted through acceptTunnelSnapshot; null until the first tunnel read returns.
   */
  private Snapshot session;
  /**
   * View references from here to connectionSelector are set only by the builder of the tab that
   * shows them and nulled by render, so every updater checks them for null before writing.
   */
  private EditText emailInput;
  private EditText passwordInput;
  private ScrollView screenScroll;
  private Button signInButton;
  private TextView authMessage;
  private TextView transferDownload;
  private TextView transferUpload;
  private TextView downloadTotal;
  private TextView uploadTotal;
  private TextView connectionBadge;
  private TextView connectionDetail;
  private TextView connectionActionLabel;
  private View connectionDot;
  private SignalTrack connectionSignal;
  private TextView connectionClock;
  private CountryFlagView exitFlag;
  private View flagFallback;
  private TextView locationTitle;
  private TextView locationDetail;
  private TextView locationCaption;
  private TextView gaugeValue;
  private TextView gaugeUpload;
  private TextView gaugeDownload;
  private TextView gaugeDescription;
  private TrafficSpeedGauge speedGauge;
  private ImageButton connectionButton;
  private TextView checkExitLink;
  private TextView routeProfile;
  private View connectionSelector;
  /**
   * elapsedRealtime start of the session whose duration the clock shows; 0 means the clock is
   * stopped and reads 00:00:00.
   */
  private long visibleSessionStart;
  /**
   * Future of the running exit probe; non-null means a lookup is in flight and lookupExit will not
   * start another.
   */
  private Future<?> exitLookup;
  /**
   * Tunnel ExitSession that observedExit and the timing fields belong to; compared by identity
   * against tunnel.currentExitSession().
   */
  private ExitSession exitSession;
  /**
   * Exit result of the last successful probe, with exitObservedAt as its arrival time,
   * exitStartedAt as the time this session was adopted and nextExitLookupAt as the earliest next
   * probe.
   */
  private VpnExitProbe.Result observedExit;
  private long exitObservedAt;
  private long exitStartedAt;
  private long nextExitLookupAt;
  /**
   * Volatile because the cancel predicate built in lookupExit reads it on exitWorker; clearExit
   * increments it to invalidate any probe already running.
   */
  private volatile int exitGeneration;
  /**
   * Shows the time since visibleSessionStart as HH:MM:SS and reposts itself for the next whole
   * second, so ticks stay aligned to the session start instead of drifting.
   */
  private final Runnable tickClock = new Runnable() {
    @Override
    public void run() {
      // Stops ticking when the clock view is gone, the activity is stopped or no session is shown;
      // updateConnectionViews restarts it.
      if (connectionClock == null || !foreground || visibleSessionStart == 0L) return;
      // Example: 3,725,400 ms elapsed gives 3,725 s, shown as 01:02:05 (3,725 / 3,600 = 1 hour,
      // 3,725 / 60 % 60 = 2 minutes, 3,725 % 60 = 5 seconds).
      long seconds = Math.max(0L,
          (SystemClock.elapsedRealtime() - visibleSessionStart) / 1_000L);
      connectionClock.setText(String.format(Locale.ROOT,
          "%02d:%02d:%02d", seconds / 3_600L, seconds / 60L % 60L, seconds % 60L));
      // With 12,345 ms elapsed the next tick is posted after 1,000 - 345 = 655 ms, landing just as
      // the display turns to 00:00:13.
      main.postDelayed(this, 1_000L
          - (SystemClock.elapsedRealtime() - visibleSessionStart) % 1_000L);
    }
  };
  /**
   * Runs 500 ms after the last change of an underlying non-VPN network and only for a VLESS
   * session that is not being started, stopped or signed out.
   */
  private final Runnable recheckExit = () -> {
    // When no exit was observed yet the current wait start is kept, so a network change does not
    // push back the unverified state.
    if (foreground && !destroyed && !connectionBusy && !closing && session != null && session.vless) {
      // A changed network restarts the confirmation wait when an exit had already been observed.
      awaitingConfirmationSince = observedExit == null ? awaitingConfirmationSince : SystemClock.elapsedRealtime();
      // clearExit drops the old result and resets the backoff, so lookupExit adopts the session
      // again with a fresh 20 s startup window and probes at once.
      clearExit();
      lookupExit();
      updateConnectionViews();
    }
  };
  /**
   * Registered in onStart for networks with internet access that are not VPNs, which are the
   * networks the tunnel runs over.
   */
  private final ConnectivityManager.NetworkCallback networkObserver =
      new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) { networkChanged(); }

        @Override
        public void onLost(Network network) { networkChanged(); }

        // Removing the pending recheck before posting a new one means a flurry of onAvailable and
        // onLost calls yields one recheck 500 ms after the last of them.
        private void networkChanged() {
          // Collapse bursts of network callbacks into one delayed recheck.
          main.removeCallbacks(recheckExit);
          main.postDelayed(recheckExit, 500L);
        }
      };
  /**
   * Follows the system default network, which can be the VPN itself; link property changes are
   * treated like availability changes.
   */
  private final ConnectivityManager.NetworkCallback defaultNetworkObserver =
      new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) { recheckNetwork(); }

        @Override
        public void onLost(Network network) { recheckNetwork(); }

        // A new address or route on the default network can change the exit the probe sees, so it
        // triggers the same recheck.
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
          recheckNetwork();
        }

        private void recheckNetwork() {
          // Network callbacks arrive on a ConnectivityManager thread; posting moves the check onto
          // the main thread where session and the exit fields are changed.
          main.post(() -> {
            if (foreground && !destroyed && !connectionBusy && !closing
                && session != null && session.vless) {
              // Unlike recheckExit, a still recent exit is kept; only a stale one is cleared, and
              // then the confirmation wait starts over.
              if (observedExit != null && !hasRecentExit()) {
                clearExit();
                awaitingConfirmationSince = SystemClock.elapsedRealtime();
              }
              lookupExit();
              updateConnectionViews();
            }
          });
        }
      };
  /**
   * Reads the tunnel every 2 s while started, only on the connection and traffic tabs that show
   * live figures, and skips a round while a read or a connect or disconnect is running.
   */
  private final Runnable poll = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the loop; onStart posts it again.
      if (!foreground || destroyed) return;
      // The loop keeps its 2 s cadence on the other tabs and while signed out, it only skips the
      // read.
      if (user != null && (tab == 0 || tab == 2) && !polling && !connectionBusy) readTunnel();
      main.postDelayed(this, 2_000L);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // savedInstanceState restores tab and selection, but the user and dashboard are always
    // reloaded by restore().
    super.onCreate(savedInstanceState);
    // This preferences file holds the display choices read here and in startVpn: "dark", "english"
    // and "vless_fragmentation".
    preferences = getSharedPreferences("northstar-display", MODE_PRIVATE);
    ui = new NorthstarUi(this, preferences.getBoolean("dark", true));
    // Without a stored choice the UI is English unless the device language is "ru".
    english = preferences.getBoolean("english", !Locale.getDefault().getLanguage().equals("ru"));
    api = new NorthstarApi(getApplicationContext());
    // The API is told the chosen language so messages it returns through api.message match the UI.
    api.setLanguage(english ? "en" : "ru");
    tunnel = NorthstarTunnel.get(getApplicationContext());
    // Only tab, selection and the pending consent profile survive recreation; user and dashboard
    // are reloaded by restore().
    if (savedInstanceState != null) {
      tab = savedInstanceState.getInt("tab");
      selectedId = savedInstanceState.getString("selectedSubscription");
      awaitingPermissionId = savedInstanceState.getString("permissionSubscription");
    }
    // From API 30 the window draws behind the system bars; the insets listener installed in render
    // pads the content instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    // render runs first with restoring set, so the loading screen appears before restore()
    // answers.
    render();
    applySystemBars();
    restore();
  }

  /**
   * Makes the system bar icons readable on the current theme: below API 30 the bars are painted
   * with the canvas colour and the light flags set; on 30 and later only the appearance of the
   * edge-to-edge bars is changed.
   */
  private void applySystemBars() {
    View root = getWindow().getDecorView();
    // The light flags are set only for the light theme, so a dark theme gets light icons on the
    // dark canvas.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      getWindow().setStatusBarColor(ui.canvas);
      getWindow().setNavigationBarColor(ui.canvas);
      root.setSystemUiVisibility(ui.dark ? 0
          : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    } else {
      // Posted so the insets controller of the decor view is available.
      root.post(() -> {
        // The controller can still be null after posting, in which case the bar appearance stays
        // as it was.
        WindowInsetsController controller = root.getWindowInsetsController();
        if (controller != null) {
          int appearance = ui.dark ? 0 : (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
          // The mask limits the change to the two light-bar flags; appearance 0 clears them for
          // the dark theme.
          controller.setSystemBarsAppearance(appearance,
              WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                  | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
      });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys here must match the ones read back in onCreate.
    outState.putInt("tab", tab);
    outState.putString("selectedSubscription", selectedId);
    outState.putString("permissionSubscription", awaitingPermissionId);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Set before posting poll so its first run does not return early.
    foreground = true;
    // An update while stopped may have taken the session start without ticking; clearing it lets
    // the next updateConnectionViews restart the clock.
    visibleSessionStart = 0L;
    if (connectionClock != null) connectionClock.setText("00:00:00");
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    if (connectivity != null) {
      // Requiring NOT_VPN keeps the tunnel's own network out of networkObserver; the default
      // network callback below covers the VPN side.
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          .build();
      connectivity.registerNetworkCallback(request, networkObserver);
      // networkObserverRegistered records that both callbacks are registered so onStop unregisters
      // them exactly once.
      connectivity.registerDefaultNetworkCallback(defaultNetworkObserver);
      networkObserverRegistered = true;
    }
    // Removing first guarantees a single poll loop even if an earlier post is still queued.
    main.removeCallbacks(poll);
    main.post(poll);
  }

  @Override
  protected void onStop() {
    // Cleared first so any runnable that still runs sees the activity as stopped and returns.
    foreground = false;
    main.removeCallbacks(poll);
    main.removeCallbacks(recheckExit);
    main.removeCallbacks(tickClock);
    // Resetting the shown session start makes the next updateConnectionViews restart the clock
    // from the tunnel's real start time.
    visibleSessionStart = 0L;
    if (networkObserverRegistered) {
      ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
      connectivity.unregisterNetworkCallback(networkObserver);
      connectivity.unregisterNetworkCallback(defaultNetworkObserver);
      networkObserverRegistered = false;
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Once set, run() submits nothing new and drops results that were already posted.
    destroyed = true;
    // A null token removes every callback and message posted to the main handler, including poll,
    // tickClock and recheckExit.
    main.removeCallbacksAndMessages(null);
    // shutdown lets queued API and tunnel jobs such as a pending disconnect finish, while
    // exitWorker's shutdownNow interrupts probes that no longer have anyone to report to.
    apiWorker.shutdown();
    vpnWorker.shutdown();
    exitWorker.shutdownNow();
    super.onDestroy();
  }

  private void restore() {
    // api.restore yields the saved user, or null when there is none.
    run(apiWorker, api::restore, current -> {
      restoring = false;
      // With no saved user, any tunnel still running is disconnected so it does not outlive the
      // sign-out.
      if (current == null) retireTunnel();
      else user = current;
      render();
      // A restored user gets an immediate tunnel read and a dashboard load for the current period.
      if (user != null) {
        readTunnel();
        refresh(hours, false);
      }
    }, error -> {
      restoring = false;
      authError = api.message(error);
      render();
    });
  }

  private void render() {
    // Nothing is rebuilt once the activity is finishing or destroyed.
    if (destroyed || isFinishing()) return;
    // The tick is stopped and every cached view is nulled before rebuilding, so updaters never
    // write to views from the tree that is being replaced; the tab builders below set again only
    // the views they create.
    main.removeCallbacks(tickClock);
    visibleSessionStart = 0L;
    connectionClock = null;
    speedGauge = null;
    screenScroll = null;
    gaugeUpload = null;
    gaugeDownload = null;
    gaugeDescription = null;
    gaugeValue = null;
    authMessage = null;
    passwordInput = null;
    emailInput = null;
    transferUpload = null;
    transferDownload = null;
    connectionActionLabel = null;
    connectionDetail = null;
    connectionBadge = null;
    uploadTotal = null;
    downloadTotal = null;
    exitFlag = null;
    locationDetail = null;
    locationTitle = null;
    locationCaption = null;
    connectionButton = null;
    connectionDot = null;
    connectionSelector = null;
    routeProfile = null;
    checkExitLink = null;
    flagFallback = null;
    connectionSignal = null;
    // The whole tree is rebuilt on every call; all state that should survive lives in fields, not
    // in views.
    LinearLayout root = ui.column();
    root.setBackgroundColor(ui.canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Needed only where the window draws behind the bars (API 30 and later), as set up in
      // onCreate.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        // Keep the content clear of the system bars, display cutout and keyboard.
        int sides = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime();
        // Padding with the keyboard insets too keeps the focused field of the login form above the
        // keyboard.
        Insets padding = insets.getInsets(sides);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return insets;
      });
    }
    // While restoring, only the brand and a status line are shown, with no header, scroll view or
    // navigation.
    if (restoring) {
      LinearLayout loading = ui.column();
      loading.setGravity(Gravity.CENTER);
      loading.addView(ui.brand());
      TextView status = ui.label(tr("\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u043c \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u2026", "Opening your account\u2026"));
      status.setGravity(Gravity.CENTER);
      ui.item(loading, status, 15);
      root.addView(loading, new LayoutParams(MATCH, MATCH));
    } else {
      ScrollView scroll = new ScrollView(this);
      screenScroll = scroll;
      scroll.setFillViewport(true);
      scroll.setClipToPadding(false);
      scroll.setVerticalScrollBarEnabled(false);
      LinearLayout content = ui.column();
      content.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(13));
      scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
      // The header is added before the scroll view and the navigation after it; the scroll view
      // gets weight 1 so both bars keep their natural height.
      if (user != null) buildHeader(root);
      // Weight 1 with zero height lets the scroll view take all space left between header and
      // navigation.
      root.addView(scroll, new LayoutParams(MATCH, 0, 1));
      if (user == null) buildLogin(content);
      else {
        if (dashboardError != null) {
          ui.item(content, ui.notice(dashboardError, true), 0);
        }
        // Tabs 1 to 3 map to profiles, traffic and account; any other value falls through to the
        // account tab.
        if (tab == 0) buildConnection(content);
        else if (tab == 1) buildSubscriptions(content);
        else if (tab == 2) buildUsage(content);
        else buildAccount(content);
        buildNavigation(root);
      }
    }
    // setContentView replaces the old tree, and requestApplyInsets makes the new root receive the
    // current window insets at once.
    setContentView(root);
    root.requestApplyInsets();
  }

  private void buildHeader(LinearLayout root) {
    FrameLayout header = new FrameLayout(this);
    int horizontal = ui.dp(14);
    // On the connection tab the leading button opens the account tab; on every other tab it
    // returns to the connection tab.
    View leading = ui.iconButton(tab == 0 ? 9 : 4,
        tr(tab == 0 ? "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c" : "\u041d\u0430\u0437\u0430\u0434 \u043a VPN",
            tab == 0 ? "Open account" : "Back to VPN"), true, () ->
        openTab(tab == 0 ? 3 : 0));
    FrameLayout.LayoutParams leadingParams =
        new FrameLayout.LayoutParams(ui.dp(44), ui.dp(44), Gravity.START | Gravity.CENTER_VERTICAL);
    leadingParams.setMarginStart(horizontal);
    header.addView(leading, leadingParams);

    View title = tab == 0 ? ui.brand() : ui.heading(tab == 1 ? tr("\u041f\u0440\u043e\u0444\u0438\u043b\u0438", "Profiles")
            : (tab == 2 ? tr("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "Speed") : tr("\u041f\u0440\u043e\u0444\u0438\u043b\u044c", "Account")), 17);
    header.addView(title, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
    // Refresh is disabled while a dashboard load or sign-out is running; a forced refresh renders
    // at once to show the loading state.
    View refresh = ui.iconButton(5, tr("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430", "Refresh account data"),
        !dashboardLoading && !closing, () -> refresh(hours, true));
    FrameLayout.LayoutParams refreshParams =
        new FrameLayout.LayoutParams(ui.dp(44), ui.dp(44), Gravity.END | Gravity.CENTER_VERTICAL);
    refreshParams.setMarginEnd(horizontal);
    header.addView(refresh, refreshParams);

    root.addView(header, new LayoutParams(MATCH, ui.dp(58)));
    divider(root, 0);
  }

  private void buildLogin(LinearLayout content) {
    LinearLayout intro = ui.row();
    intro.addView(ui.brand(), new LayoutParams(0, WRAP, 1));
    // The toggle names the language it switches to.
    Button toggle = ui.button(english ? "RU" : "EN", false,
        this::toggleLanguage);
    // The spoken description follows the current language and, like the visible label, names the
    // language the tap switches to.
    toggle.setContentDescription(tr("\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043d\u0430 \u0430\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u0438\u0439",
        "Switch to Russian"));
    // The language switch is disabled while a sign-in request is in flight.
    toggle.setEnabled(!authorizing);
    intro.addView(toggle, new LayoutParams(WRAP, WRAP));
    ui.item(content, intro, 0);

    ui.item(content, ui.heading(tr("\u0412\u043e\u0439\u0442\u0438 \u0432 Northstar", "Sign in to Northstar"), 31), 28);
    ui.item(content, ui.label(tr("\u0412\u043e\u0439\u0434\u0438 \u0441 \u043f\u043e\u0447\u0442\u043e\u0439 \u0438 \u043f\u0430\u0440\u043e\u043b\u0435\u043c \u043e\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 Northstar.",
        "Use the email and password for your Northstar account.")), 6);

    LinearLayout panel = ui.column();
    TextView emailLabel = ui.text(tr("\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430\u044f \u043f\u043e\u0447\u0442\u0430", "Email"), 14, ui.ink, true);
    emailInput = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        "you@example.com", "emailAddress");
    // setLabelFor needs the generated id from input() so screen readers announce the label with
    // the field.
    emailLabel.setLabelFor(emailInput.getId());
    ui.item(panel, emailLabel, 0);
    ui.item(panel, emailInput, 6);

    TextView passwordLabel = ui.text(tr("\u041f\u0430\u0440\u043e\u043b\u044c", "Password"), 14, ui.ink, true);
    passwordInput = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        tr("\u0412\u0430\u0448 \u043f\u0430\u0440\u043e\u043b\u044c", "Your password"), "password");
    passwordLabel.setLabelFor(passwordInput.getId());
    passwordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
    // The keyboard's Go action submits the form; returning false for other actions leaves them to
    // the default handling.
    passwordInput.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_GO) return false;
      signIn();
      return true;
    });
    LinearLayout passwordHeader = ui.row();
    passwordHeader.addView(passwordLabel, new LayoutParams(0, WRAP, 1));
    TextView reveal = ui.text(tr("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c", "Show"), 13, ui.blue, true);
    reveal.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    reveal.setMinimumHeight(ui.dp(44));
    reveal.setPadding(ui.dp(9), 0, 0, 0);
    reveal.setFocusable(true);
    // A null transformation means the password is visible; a tap swaps between null and the
    // password transformation.
    reveal.setOnClickListener(view -> {
      // concealed describes the state before this tap, so a concealed field becomes visible and
      // the link then offers "Hide".
      boolean concealed = passwordInput.getTransformationMethod() != null;
      passwordInput.setTransformationMethod(concealed
          ? null : PasswordTransformationMethod.getInstance());
      // Keep the caret at the end after changing the transformation.
      passwordInput.setSelection(passwordInput.length());
      reveal.setText(tr(concealed ? "\u0421\u043a\u0440\u044b\u0442\u044c" : "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c",
          concealed ? "Hide" : "Show"));
    });
    passwordHeader.addView(reveal, new LayoutParams(WRAP, WRAP));
    ui.item(panel, passwordHeader, 5);
    ui.item(panel, passwordInput, 6);
    signInButton = ui.button(tr("\u0412\u043e\u0439\u0442\u0438", "Sign in"), true, this::signIn);
    ui.item(panel, signInButton, 15);
    // The polite live region makes screen readers announce sign-in errors when applyAuthState sets
    // the text.
    authMessage = ui.notice("", true);
    authMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.item(panel, authMessage, 11);
    // Fills button text, enabled states and message from authorizing and authError, since render
    // can rebuild the form while a request is pending.
    applyAuthState();
    ui.item(content, panel, 26);
    // siteButton adds nothing when the API has no website address for the path.
    siteButton(content, tr("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", "Create an account on the website"),
        "/register", 13);
    siteButton(content, tr("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438", "Privacy policy"), "/legal#privacy", 8);
  }

  /**
   * Builds a themed single-line field with a generated id and an autofill hint.
   */
  private EditText input(int inputType, String hint, String autofillHint) {
    EditText view = new EditText(this);
    view.setId(View.generateViewId());
    view.setSingleLine(true);
    view.setInputType(inputType);
    view.setTextColor(ui.ink);
    view.setHintTextColor(ui.muted);
    view.setTextSize(16);
    view.setHint(hint);
    view.setMinHeight(ui.dp(51));
    view.setPadding(ui.dp(13), ui.dp(9), ui.dp(13), ui.dp(9));
    view.setBackground(ui.surface(ui.soft, 12, ui.border));
    // The hint lets password managers fill the email or password field.
    view.setAutofillHints(autofillHint);
    // The platform does not restore typed text into these fields; toggleLanguage carries drafts
    // across a rebuild explicitly.
    view.setSaveEnabled(false);
    return view;
  }

  private void applyAuthState() {
    // Returns when the login form is not on screen, for example after signing in.
    if (signInButton == null || emailInput == null || passwordInput == null
        || authMessage == null) return;
    signInButton.setText(tr(authorizing ? "\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0432\u0445\u043e\u0434\u2026" : "\u0412\u043e\u0439\u0442\u0438",
        authorizing ? "Signing in\u2026" : "Sign in"));
    signInButton.setEnabled(!authorizing);
    emailInput.setEnabled(!authorizing);
    passwordInput.setEnabled(!authorizing);
    authMessage.setText(authError);
    authMessage.setVisibility(authError == null ? View.GONE : View.VISIBLE);
  }

  private void signIn() {
    // A second submit while a request runs, or after signing in, is ignored.
    if (authorizing || user != null || emailInput == null || passwordInput == null) return;
    // The email is trimmed, the password is sent exactly as typed.
    String email = emailInput.getText().toString().trim();
    String password = passwordInput.getText().toString();
    // Empty input is rejected locally without any request.
    if (email.isEmpty() || password.isEmpty()) {
      authError = tr("\u0423\u043a\u0430\u0436\u0438 \u043f\u043e\u0447\u0442\u0443 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c.", "Enter your email and password.");
      applyAuthState();
      return;
    }
    hideKeyboard();
    authorizing = true;
    authError = null;
    applyAuthState();
    // Success bumps sessionGeneration so callbacks started before sign-in cannot apply, opens the
    // connection tab and loads the dashboard; failure clears the password but keeps the email for
    // another try.
    run(apiWorker, () -> api.login(email, password), current -> {
      // The password is not kept once it has been used.
      if (passwordInput != null) passwordInput.getText().clear();
      // Cleared before render so the rebuilt screen does not show the form as busy.
      authorizing = false;
      sessionGeneration++;
      user = current;
      tab = 0;
      render();
      refresh(hours, false);
    }, error -> {
      authorizing = false;
      authError = api.message(error);
      // The password is cleared on failure too, so a retry needs it typed again.
      if (passwordInput != null) passwordInput.getText().clear();
      applyAuthState();
    });
  }

  private void hideKeyboard() {
    View focus = getCurrentFocus();
    InputMethodManager input = getSystemService(InputMethodManager.class);
    if (focus != null && input != null) {
      input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  /**
   * Loads the dashboard for periodHours; force rebuilds the screen at once to show the loading
   * state, otherwise the result's render is the first change the user sees.
   */
  private void refresh(int periodHours, boolean force) {
    if (user == null || closing) return;
    // The period is stored before the request so the selected button already shows while loading.
    hours = periodHours;
    dashboardLoading = true;
    dashboardError = null;
    // Example: tapping 7 days and then 30 days issues generations 5 and 6; when the 7-day reply
    // arrives with 5 it is dropped, and only the 30-day data is shown.
    int generation = ++dashboardGeneration;
    // The session generation is captured too, so a reply that arrives after sign-out or a new
    // sign-in is ignored.
    int expectedSessionGeneration = sessionGeneration;
    if (force) render();
    run(apiWorker, () -> api.dashboard(periodHours), current -> {
      if (generation != dashboardGeneration
          || expectedSessionGeneration != sessionGeneration) return;
      dashboardLoading = false;
      // Compares the id in the reply with the signed-in user before anything from the reply is
      // stored.
      if (current.user.id != user.id) {
        // Ignore a dashboard that belongs to another account.
        dashboardError = tr("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u0430\u043d\u043d\u044b\u0435 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430. \u0412\u043e\u0439\u0434\u0438 \u0437\u0430\u043d\u043e\u0432\u043e.",
            "The account changed. Sign in again.");
        render();
        return;
      }
      dashboard = current;
      // Selection is settled before rendering so the connection tab opens with a profile.
      ensureSelection();
      render();
    }, error -> {
      if (generation != dashboardGeneration
          || expectedSessionGeneration != sessionGeneration) return;
      dashboardLoading = false;
      // An expired session signs out instead of showing the error.
      if (handleAuthFailure(error)) return;
      dashboardError = api.message(error);
      render();
    });
  }

  private boolean handleAuthFailure(Throwable error) {
    // Any other error is left to the caller to show.
    if (!NorthstarApi.isSessionExpired(error)) return false;
    // An expired session signs the user out and stops the tunnel.
    clearAccount(api.message(error));
    // Runs after clearAccount, so a disconnect error is shown on the login screen.
    retireTunnel();
    return true;
  }

  private void clearAccount(String message) {
    // Both counters move so every in-flight dashboard, device, tunnel or sign-in callback discards
    // its result.
    sessionGeneration++;
    dashboardGeneration++;
    user = null;
    dashboard = null;
    dashboardLoading = false;
    connectionBusy = false;
    connectionStartFailed = false;
    closing = false;
    session = null;
    // clearExit also cancels any running exit probe.
    clearExit();
    awaitingConfirmationSince = 0L;
    telegramOpenedId = null;
    selectedId = null;
    expandedLocation = null;
    awaitingPermissionId = null;
    dashboardError = null;
    connectionError = null;
    // The message becomes the login screen's error; null shows no message.
    authError = message;
    tab = 0;
    render();
  }

  private void retireTunnel() {
    // Disconnects on vpnWorker only when the tunnel reports a current subscription; success needs
    // no UI change.
    run(vpnWorker, () -> {
      if (tunnel.currentSubscriptionId() != null) {
        tunnel.disconnect();
      }
      return null;
    }, ignored -> { }, error -> {
      // A disconnect error is shown only when signed out, through the login form's message.
      if (user == null) {
        authError = vpnMessage(error);
        applyAuthState();
      }
    });
  }

  private void buildNavigation(LinearLayout root) {
    divider(root, 0);
    LinearLayout navigation = ui.row();
    navigation.setPadding(ui.dp(10), ui.dp(1), ui.dp(10), ui.dp(3));
    // The position in this array is the tab number each item opens.
    String[] labels = {"VPN", tr("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0438", "Plans"), tr("\u0422\u0440\u0430\u0444\u0438\u043a", "Traffic"),
        tr("\u041f\u0440\u043e\u0444\u0438\u043b\u044c", "Account")};
    for (int index = 0; index < labels.length; index++) {
      int destination = index;
      View item = ui.navigationItem(index, labels[index], index == tab,
          () -> openTab(destination));
      // The first item shows "VPN" but is announced with the translated "Connect" text.
      if (index == 0) {
        item.setContentDescription(tr("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", "Connect"));
      }
      LayoutParams params = new LayoutParams(0, WRAP, 1);
      params.leftMargin = ui.dp(1);
      params.rightMargin = ui.dp(1);
      navigation.addView(item, params);
    }
    root.addView(navigation, new LayoutParams(MATCH, WRAP));
  }

  private void divider(LinearLayout root, int topDp) {
    View line = new View(this);
    line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    line.setBackgroundColor(ui.border);
    LayoutParams params = new LayoutParams(MATCH, ui.dp(1));
    params.topMargin = ui.dp(topDp);
    root.addView(line, params);
  }

  private void openTab(int nextTab) {
    if (tab == nextTab) return;
    // Opening the profiles tab with nothing expanded expands the group holding the selected
    // profile.
    if (nextTab == 1 && expandedLocation == null) {
      Subscription selected = subscription(selectedId);
      if (selected != null) expandedLocation = profileLocation(selected);
    }
    tab = nextTab;
    render();
    // The connection and traffic tabs read the tunnel at once instead of waiting up to 2 s for
    // poll.
    if (tab == 0 || tab == 2) readTunnel();
  }

  private List<Subscription> subscriptions() {
    // An empty list before the first dashboard arrives, so callers need no null check.
    return dashboard == null ? Collections.emptyList() : dashboard.subscriptions;
  }

  private Subscription subscription(String id) {
    for (Subscription subscription : subscriptions()) {
      // Linear search; a null or unknown id finds nothing and returns null.
      if (subscription.id.equals(id)) return subscription;
    }
    return null;
  }

  private void ensureSelection() {
    // Chooses the profile the connection tab acts on, in this order: the profile the tunnel is
    // running, the current selection if the dashboard still has it, the first connectable and
    // supported non-MTProto profile, the first such MTProto profile, and finally the first profile
    // of any kind.
    String active = tunnel.currentSubscriptionId();
    if (active != null) selectedId = active;
    // A selection that exists in the dashboard is kept even when it cannot connect.
    if (subscription(selectedId) != null) return;
    selectedId = null;
    // Example: for [expired WireGuard, ready MTProto, ready SOCKS5] the loop skips the first,
    // records MTProto as a fallback, then takes SOCKS5 and stops.
    for (Subscription subscription : subscriptions()) {
      if (!subscription.isConnectable() || !supported(subscription)) continue;
      if (!isTelegram(subscription)) {
        // A VPN profile is preferred over a Telegram proxy.
        selectedId = subscription.id;
        break;
      }
      // An MTProto profile is only kept when no earlier profile was chosen.
      if (selectedId == null) selectedId = subscription.id;
    }
    // If nothing is connectable the first profile is still selected, so the tab can explain why it
    // cannot connect.
    if (selectedId == null && !subscriptions().isEmpty()) {
      selectedId = subscriptions().get(0).id;
    }
  }

  private void buildConnection(LinearLayout content) {
    Subscription selected = subscription(selectedId);
    // Without a dashboard the spinner appears only when there is no error; render has already
    // shown the error notice.
    if (dashboard == null) {
      if (dashboardError == null) loading(content, tr("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u043f\u0440\u043e\u0444\u0438\u043b\u0438\u2026", "Loading profiles\u2026"));
      return;
    }
    // With no profiles the tab shows only an empty card and a link to choose a plan.
    if (subscriptions().isEmpty()) {
      empty(content, tr("\u041d\u0435\u0442 \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f", "No connection profile"),
          tr("\u0414\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0430\u044f \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u0437\u0434\u0435\u0441\u044c \u043f\u043e\u0441\u043b\u0435 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f.",
              "Your active plan will appear here once added."));
      siteButton(content, tr("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", "Choose a plan on the website"),
          "/account", 12);
      return;
    }

    LinearLayout card = ui.panel();
    LinearLayout status = ui.row();
    connectionDot = new View(this);
    connectionDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    status.addView(connectionDot, new LayoutParams(ui.dp(7), ui.dp(7)));
    connectionBadge = ui.text("", 12, ui.muted, true);
    connectionBadge.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LayoutParams badgeParams = new LayoutParams(0, WRAP, 1);
    badgeParams.leftMargin = ui.dp(7);
    status.addView(connectionBadge, badgeParams);
    // The chip names the selected profile's protocol, or "VPN" when nothing is selected.
    TextView protocol = ui.text(selected == null ? "VPN" : selected.protocol, 10, ui.accent, true);
    protocol.setPadding(ui.dp(8), ui.dp(5), ui.dp(8), ui.dp(5));
    protocol.setBackground(ui.surface(ui.accentTint, 8, Color.TRANSPARENT));
    status.addView(protocol);
    ui.item(card, status, 0);

    LinearLayout hero = ui.row();
    LinearLayout timing = ui.column();
    ui.item(timing, ui.text(
        tr("\u0412\u0420\u0415\u041c\u042f \u041f\u041e\u0414\u041a\u041b\u042e\u0427\u0415\u041d\u0418\u042f", "CONNECTION TIME"),
        9, ui.muted, true), 0);
    // The monospace face keeps the digits from shifting as the clock ticks.
    connectionClock = ui.text("00:00:00", 28, ui.ink, true);
    connectionClock.setTypeface(Typeface.MONOSPACE);
    connectionClock.setIncludeFontPadding(false);
    ui.item(timing, connectionClock, 5);
    connectionActionLabel = ui.text("", 12, ui.accent, true);
    ui.item(timing, connectionActionLabel, 5);
    hero.addView(timing, new LayoutParams(0, WRAP, 1));

    // The power button calls connectionAction, which connects, disconnects, opens details or opens
    // Telegram depending on state.
    connectionButton = ui.powerButton(this::connectionAction);
    FrameLayout signal = new FrameLayout(this);
    connectionSignal = new SignalTrack();
    signal.addView(connectionSignal, new FrameLayout.LayoutParams(MATCH, MATCH));
    signal.addView(connectionButton, new FrameLayout.LayoutParams(ui.dp(76), ui.dp(76), Gravity.CENTER));
    hero.addView(signal, new LayoutParams(ui.dp(116), ui.dp(116)));
    ui.item(card, hero, 19);
    connectionDetail = ui.text("", 11, ui.muted, false);
    ui.item(card, connectionDetail, 10);

    // Telegram proxy profiles show no transfer rates.
    if (!isTelegram(selected)) buildConnectionRates(card, true);
    ui.item(content, card, 4);
    buildLocationRow(content);
    // Start failures appear in the detail line, so only other errors get this notice.
    if (connectionError != null && !connectionStartFailed) {
      TextView error = ui.notice(connectionError, true);
      error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      ui.item(content, error, 8);
    }
    buildHomeProfiles(content);
    // The builders leave status, clock, action and location views empty; this fills them from the
    // current state.
    updateConnectionViews();
  }

  private View flaggedHeading(String value, String countryCode, int size) {
    LinearLayout row = ui.row();
    CountryFlagView flag = new CountryFlagView(this, ui, countryCode);
    flag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Draws the country flag at a fixed 30x24 dp next to a heading; the flag is hidden from
    // accessibility because the text carries the meaning.
    row.addView(flag, new LayoutParams(ui.dp(30), ui.dp(24)));
    TextView label = ui.heading(value, size);
    LayoutParams params = new LayoutParams(0, WRAP, 1);
    params.leftMargin = ui.dp(10);
    row.addView(label, params);
    return row;
  }

  private void buildHomeProfiles(LinearLayout content) {
    LinearLayout heading = ui.row();
    heading.addView(ui.heading(tr("\u0412\u0430\u0448\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u044b", "Your servers"), 19), new LayoutParams(0, WRAP, 1));
    heading.addView(ui.text(Integer.toString(subscriptions().size()), 11, ui.muted, true));
    ui.item(content, heading, 23);
    ui.item(content, ui.text(tr("\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0438 \u043d\u0430\u0436\u043c\u0438 \u043a\u043d\u043e\u043f\u043a\u0443 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f.", "Choose a profile and press the connect button."),
        11, ui.muted, false), 5);
    // One row per profile: tapping the body selects it, the trailing icon opens its details and
    // devices.
    for (Subscription subscription : subscriptions()) {
      boolean selected = subscription.id.equals(selectedId);
      LinearLayout row = ui.row();
      row.setPadding(ui.dp(13), ui.dp(10), ui.dp(7), ui.dp(10));
      row.setBackground(ui.surface(selected ? ui.accentTint : ui.card, 15,
          selected ? ui.accent : ui.border));

      LinearLayout body = ui.row();
      body.setMinimumHeight(ui.dp(48));
      CountryFlagView flag = new CountryFlagView(this, ui, subscription.countryCode);
      flag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      body.addView(flag, new LayoutParams(ui.dp(36), ui.dp(28)));
      LinearLayout text = ui.column();
      TextView name = ui.text(profileLocation(subscription), 13, ui.ink, true);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      ui.item(text, name, 0);
      // Connectable profiles read "Ready"; others show why, using profileState.
      String state = subscription.protocol + " \u00b7 "
          + (subscription.isConnectable() ? tr("\u0413\u043e\u0442\u043e\u0432", "Ready") : profileState(subscription));
      ui.item(text, ui.text(state, 10, ui.muted, false), 4);
      LayoutParams textParams = new LayoutParams(0, WRAP, 1);
      textParams.leftMargin = ui.dp(11);
      body.addView(text, textParams);
      TextView checkmark = ui.text(selected ? "\u2713" : "\u25cb", 20, selected ? ui.accent : ui.muted, true);
      checkmark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      body.addView(checkmark, new LayoutParams(ui.dp(27), WRAP));
      body.setSelected(selected);
      // The combined description lets screen readers read location, state and selection as one
      // item.
      body.setContentDescription(profileLocation(subscription) + ". " + state
          + (selected ? ". " + tr("\u0412\u044b\u0431\u0440\u0430\u043d", "Selected") : ""));
      pressableRow(body, () -> selectHomeProfile(subscription));
      row.addView(body, new LayoutParams(0, WRAP, 1));
      // The protocol is appended to the icon's description so rows with the same location can be
      // told apart.
      row.addView(ui.iconButton(10, tr("\u0414\u0435\u0442\u0430\u043b\u0438 \u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", "Details and devices")
              + ". " + subscription.protocol, true, () -> showDevices(subscription)),
          new LayoutParams(ui.dp(40), ui.dp(44)));
      ui.item(content, row, 9);
    }
  }

  private void selectHomeProfile(Subscription subscription) {
    // While a connect, disconnect or sign-out runs, taps are ignored.
    if (connectionBusy || closing) return;
    // Profiles that cannot connect here open their details instead of becoming the selection.
    if (!subscription.isConnectable() || !supported(subscription)) {
      // Unavailable or unsupported profiles open their details.
      showDevices(subscription);
      return;
    }
    // Tapping the selected profile again does nothing.
    if (subscription.id.equals(selectedId)) return;
    // Without a running tunnel, selection changes at once and old errors and exit results are
    // dropped.
    if (!activeTunnel()) {
      selectedId = subscription.id;
      connectionError = null;
      connectionStartFailed = false;
      clearExit();
      render();
      return;
    }
    // With a tunnel running, switching needs confirmation: the tunnel is disconnected, then
    // connectionAction connects the newly selected profile.
    dialogBuilder().setTitle(tr("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440?", "Switch server?"))
        .setMessage(tr(
            "\u0422\u0435\u043a\u0443\u0449\u0435\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0441\u044f, \u0437\u0430\u0442\u0435\u043c Northstar \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0441\u044f \u043a \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c\u0443 \u043f\u0440\u043e\u0444\u0438\u043b\u044e.",
            "The current connection will close, then Northstar will connect to the selected profile."))
        .setNegativeButton(tr("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel"), null)
        .setPositiveButton(tr("\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f", "Reconnect"), (dialog, button) -> {
      // Captured so a sign-out or account change during the disconnect stops the reconnect.
      int generation = sessionGeneration;
      connectionBusy = true;
      clearExit();
      updateConnectionViews();
      // Disconnect and snapshot run together on vpnWorker so the snapshot reflects the stopped
      // tunnel.
      run(vpnWorker, () -> {
        tunnel.disconnect();
        return tunnel.snapshot();
      }, snapshot -> {
        // The reconnect is abandoned if the account changed or a sign-out started meanwhile.
        if (generation != sessionGeneration || closing) return;
        // The snapshot is accepted before connectionAction runs; while it still shows the tunnel
        // active, connectionAction would take its disconnect branch instead of starting the new
        // profile.
        acceptTunnelSnapshot(snapshot);
        connectionBusy = false;
        connectionError = null;
        connectionStartFailed = false;
        selectedId = subscription.id;
        render();
        connectionAction();
      }, error -> {
        // A failed disconnect clears the busy state and shows the error, keeping the old
        // selection.
        if (generation == sessionGeneration) completeConnection(null, vpnMessage(error));
      });
    }).show();
  }

  private void buildLocationRow(LinearLayout content) {
    LinearLayout card = ui.column();
    card.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
    card.setBackground(ui.surface(ui.card, 13, ui.border));
    LinearLayout row = ui.row();
    row.setMinimumHeight(ui.dp(47));
    // The ripple mask is a white rounded shape, so the ripple stays within the row's 14 dp
    // corners.
    row.setBackground(new RippleDrawable(ColorStateList.valueOf(ui.ripple),
        ui.surface(Color.TRANSPARENT, 14, Color.TRANSPARENT), ui.surface(Color.WHITE, 14, Color.TRANSPARENT)));
    row.setFocusable(true);
    // While a tunnel is active but no recent exit with a country is known, a tap forces an
    // immediate probe by clearing the backoff; in every other case it opens the profiles tab.
    row.setOnClickListener(view -> {
      // hasRecentExit is checked first, so observedExit is non-null when countryCode() is called.
      if (activeTunnel() && (!hasRecentExit() || observedExit.countryCode() == null)) {
        nextExitLookupAt = 0L;
        lookupExit();
      } else {
        openTab(1);
      }
    });
    FrameLayout iconBox = new FrameLayout(this);
    iconBox.setBackground(ui.surface(ui.accentTint, 50, Color.TRANSPARENT));
    iconBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // The glyph and the flag share one box; updateExitViews shows exactly one of them depending on
    // whether a country is known.
    flagFallback = ui.glyph(7, ui.accent);
    iconBox.addView(flagFallback, new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22),
        Gravity.CENTER));
    // Created without a country; updateExitViews sets one later.
    exitFlag = new CountryFlagView(this, ui, null);
    iconBox.addView(exitFlag, new FrameLayout.LayoutParams(MATCH, MATCH));
    row.addView(iconBox, new LayoutParams(ui.dp(37), ui.dp(37)));
    LinearLayout text = ui.column();
    locationCaption = ui.eyebrow(tr("\u041f\u0420\u041e\u0424\u0418\u041b\u042c", "PROFILE"));
    locationCaption.setTextColor(ui.muted);
    ui.item(text, locationCaption, 0);
    locationTitle = ui.heading("", 15);
    locationTitle.setMaxLines(2);
    locationTitle.setEllipsize(TextUtils.TruncateAt.END);
    ui.item(text, locationTitle, 2);
    locationDetail = ui.text("", 11, ui.muted, false);
    ui.item(text, locationDetail, 2);
    LayoutParams textParams = new LayoutParams(0, WRAP, 1);
    textParams.leftMargin = ui.dp(11);
    textParams.rightMargin = ui.dp(8);
    row.addView(text, textParams);
    checkExitLink = ui.text("", 11, ui.accent, true);
    row.addView(checkExitLink, new LayoutParams(WRAP, WRAP));
    row.addView(ui.glyph(6, ui.muted), new LayoutParams(ui.dp(18), ui.dp(18)));
    connectionSelector = row;
    ui.item(card, row, 0);

    routeProfile = ui.text("", 11, ui.muted, false);
    // The 48 dp start padding lines the route up with the text column rather than the icon.
    routeProfile.setPadding(ui.dp(48), 0, 0, ui.dp(3));
    ui.item(card, routeProfile, 1);

    ui.item(content, card, 12);
  }

  /**
   * connectionCard only changes the top gap: 8 dp inside the connection card, 18 dp otherwise.
   */
  private void buildConnectionRates(LinearLayout card, boolean connectionCard) {
    LinearLayout transfer = ui.row();
    transferDownload = ui.text("\u2014", 21, ui.ink, true);
    transferUpload = ui.text("\u2014", 21, ui.ink, true);
    downloadTotal = ui.text("", 11, ui.muted, false);
    uploadTotal = ui.text("", 11, ui.muted, false);
    transfer.addView(trafficTile(tr("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435", "Download"), ui.chartDownload,
        transferDownload, downloadTotal), new LayoutParams(0, WRAP, 1));
    View rule = new View(this);
    rule.setBackgroundColor(ui.border);
    rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    transfer.addView(rule, new LayoutParams(ui.dp(1), ui.dp(31)));
    transfer.addView(trafficTile(tr("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430", "Upload"), ui.chartUpload,
        transferUpload, uploadTotal), new LayoutParams(0, WRAP, 1));
    // Values start as dashes; updateConnectionViews fills them once traffic figures exist.
    ui.item(card, transfer, connectionCard ? 8 : 18);
  }

  private boolean canObserveExit(ExitSession expected) {
    // An exit result is meaningful only when no connect, disconnect or sign-out runs, the tunnel
    // is active, expected is the tunnel's current ExitSession by identity, and that session
    // belongs to both the accepted snapshot's profile and the selected profile; a null expected is
    // never observable.
    return !connectionBusy && !closing && !destroyed && session != null && session.active
        && expected != null && expected == tunnel.currentExitSession()
        && expected.subscriptionId().equals(session.subscriptionId)
        && expected.subscriptionId().equals(selectedId);
  }

  private boolean hasRecentExit() {
    // Example: a result observed at 100,000 ms elapsed is recent until 189,999 and stale from
    // 190,000; VpnExitProbe must also still accept it for the current network.
    return observedExit != null && canObserveExit(exitSession)
        && SystemClock.elapsedRealtime() - exitObservedAt < EXIT_RESULT_TTL_MS
        && VpnExitProbe.isCurrentResult(this, exitSession, observedExit);
  }

  private void updateExitViews(Subscription subscription, boolean active) {
    if (locationTitle == null) return;
    // active here receives activeTunnel() from updateConnectionViews; while active, only a
    // recent exit result supplies the country and address shown.
    VpnExitProbe.Result result = active && hasRecentExit() ? observedExit : null;
    // Without a result, a disconnected row shows the profile's own country, and an active one
    // shows no flag.
    String country = result == null ? (active || subscription == null ? null : subscription.countryCode)
        : result.countryCode();
    // The region code becomes a country name in the UI language, for example "DE" gives "Germany"
    // in English.
    String countryName = country == null ? null : new Locale.Builder().setRegion(country)
        .build().getDisplayCountry(locale());
    String title = subscription == null ? tr("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c", "Choose a profile")
        : (subscription.location == null ? subscription.protocol : subscription.location);
    boolean showFlag = country != null;
    exitFlag.setCountry(country);
    exitFlag.setVisibility(showFlag ? View.VISIBLE : View.GONE);
    flagFallback.setVisibility(showFlag ? View.GONE : View.VISIBLE);
    locationCaption.setText(tr(active ? "\u0412\u042b\u0425\u041e\u0414\u041d\u041e\u0419 IP" : "\u041f\u0420\u041e\u0424\u0418\u041b\u042c",
        active ? "EXIT IP" : "PROFILE"));
    // Checking means the tunnel is up and idle and either a probe is running, no exit session is
    // adopted yet, or the session is younger than 20 s.
    boolean checking = active && !connectionBusy
        && (exitLookup != null || exitSession == null
            || SystemClock.elapsedRealtime() - exitStartedAt < EXIT_STARTUP_MS);
    // Title order: the exit country (or "Country unavailable" without a code), then "Checking
    // exit", then "Exit IP unavailable" while active, else the profile title.
    locationTitle.setText(result != null
        ? (showFlag ? countryName : tr("\u0421\u0442\u0440\u0430\u043d\u0430 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0430", "Country unavailable"))
        : (checking ? tr("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0432\u044b\u0445\u043e\u0434", "Checking exit")
        : (active ? tr("\u0412\u044b\u0445\u043e\u0434\u043d\u043e\u0439 IP \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d", "Exit IP unavailable") : title)));
    // The detail line shows the exit address when known, the protocol while disconnected, and is
    // hidden otherwise.
    locationDetail.setText(result != null ? result.address()
        : (active || subscription == null ? "" : subscription.protocol));
    locationDetail.setVisibility(result == null && (active || subscription == null)
        ? View.GONE : View.VISIBLE);
    // The "Check" link appears only for an active tunnel whose checks ended without a country,
    // inviting a manual retry.
    boolean retryExit = active && !showFlag && !checking && !connectionBusy && !closing;
    checkExitLink.setText(tr("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c", "Check"));
    checkExitLink.setVisibility(retryExit ? View.VISIBLE : View.GONE);
    // The row is enabled while disconnected (it opens the profiles tab), when a flag is shown, or
    // when a retry is offered.
    connectionSelector.setEnabled(!connectionBusy && !closing && (!active || showFlag || retryExit));
    connectionSelector.setContentDescription(retryExit
        ? tr("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0432\u044b\u0445\u043e\u0434\u043d\u043e\u0439 IP", "Check exit IP")
        : (!active || showFlag ? tr("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c", "Choose a profile") + ". " + title
            : null));
    // A route line appears only for profiles with more than one route node, such as A → B.
    boolean showChain = subscription != null && subscription.routeNodes.size() > 1;
    routeProfile.setVisibility(showChain ? View.VISIBLE : View.GONE);
    if (showChain) {
      routeProfile.setText(String.join("  \u2192  ", subscription.routeNodes));
      routeProfile.setContentDescription(tr("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0444\u0438\u043b\u044f", "Profile route") + ". "
          + String.join(", ", subscription.routeNodes));
    }
  }

  private void lookupExit() {
    // Probes only run on the connection tab while started, idle and with an active session.
    if (!foreground || tab != 0 || connectionBusy || closing || session == null
        || !session.active) return;
    // Reads the tunnel's current ExitSession and stops unless canObserveExit accepts it.
    ExitSession expected = tunnel.currentExitSession();
    if (!canObserveExit(expected)) return;
    long now = SystemClock.elapsedRealtime();
    // A different ExitSession means a new tunnel session: old results are dropped and the 20 s
    // startup window starts now.
    if (expected != exitSession) {
      clearExit();
      exitSession = expected;
      exitStartedAt = now;
    }
    // No probe is started while VpnExitProbe rejects the current network for this session.
    if (!VpnExitProbe.isCurrentNetwork(this, expected)) return;
    // One probe at a time, and none before the backoff time set by finishExitLookup.
    if (exitLookup != null || now < nextExitLookupAt) return;
    // The generation and session captured here form the predicate the probe checks on exitWorker;
    // clearExit or a new tunnel session makes it false so the probe can give up.
    int generation = exitGeneration;
    boolean vless = session.vless;
    // VLESS sessions use lookupNamed, others lookup; a thrown error is passed on as a null result
    // so backoff and display are handled in one place.
    exitLookup = run(exitWorker, () -> vless
        ? VpnExitProbe.lookupNamed(getApplicationContext(), expected, () ->
            generation == exitGeneration && expected == tunnel.currentExitSession())
        : VpnExitProbe.lookup(getApplicationContext(), expected, () ->
            generation == exitGeneration && expected == tunnel.currentExitSession()),
        result -> finishExitLookup(generation, expected, result),
        error -> finishExitLookup(generation, expected, null));
    // Updating at once shows "Checking exit" while the probe runs.
    updateExitViews(subscription(selectedId), true);
  }

  private void finishExitLookup(int generation, ExitSession expected,
      VpnExitProbe.Result result) {
    // A result from before the last clearExit is ignored entirely, exitLookup included, since
    // clearExit already reset it.
    if (generation != exitGeneration) return;
    exitLookup = null;
    // If the session changed or can no longer be observed, the result is dropped and the exit
    // state cleared.
    if (expected != exitSession || !canObserveExit(expected)) {
      clearExit();
      updateConnectionViews();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // A result VpnExitProbe no longer accepts for the current network counts as a failure.
    if (result != null && !VpnExitProbe.isCurrentResult(this, expected, result)) {
      result = null;
    }
    // A success replaces the stored exit; a failure keeps an earlier result for WireGuard and
    // SOCKS5 until it ages out after 90 s.
    if (result != null) {
      observedExit = result;
      exitObservedAt = now;
    } else if (session != null && session.vless) {
      // For VLESS a failed lookup drops the previously observed exit.
      observedExit = null;
      exitObservedAt = 0L;
    }
    // A result without a country code is treated like a failure for scheduling.
    boolean unfinishedStartup = result == null || result.countryCode() == null;
    // Example: a VLESS session adopted at 0 that fails at 25,000 ms is retried at 30,000 (5 s);
    // failing at 12,000 it is retried at 14,000 (2 s, still starting up); a result with a country
    // at 30,500 schedules the next check at 75,500 (45 s). Non-VLESS failures after startup wait
    // 15 s.
    long retryDelay = session == null || !session.vless ? 15_000L : 5_000L;
    if (unfinishedStartup) {
      if (now - exitStartedAt < EXIT_STARTUP_MS) retryDelay = 2_000L;
    } else {
      retryDelay = 45_000L;
    }
    nextExitLookupAt = now + retryDelay;
    updateConnectionViews();
  }

  private void clearExit() {
    // Incrementing invalidates the running probe's predicate and its pending finishExitLookup
    // call.
    exitGeneration++;
    // cancel(true) interrupts exitWorker if the probe is blocked.
    if (exitLookup != null) exitLookup.cancel(true);
    exitLookup = null;
    exitSession = null;
    observedExit = null;
    exitObservedAt = 0L;
    exitStartedAt = 0L;
    // A zero backoff lets the next lookupExit probe immediately.
    nextExitLookupAt = 0L;
  }

  /**
   * Builds a centred title, value and optional units column; the traffic tab passes null units and
   * gets only title and value.
   */
  private View trafficTile(String title, int color, TextView value, TextView units) {
    LinearLayout tile = ui.column();
    tile.setPadding(ui.dp(10), 0, ui.dp(10), 0);
    TextView label = ui.text(title, 12, color, true);
    label.setGravity(Gravity.CENTER);
    ui.item(tile, label, 0);
    value.setGravity(Gravity.CENTER);
    ui.item(tile, value, 2);
    // A null units view is skipped.
    if (units != null) {
      units.setGravity(Gravity.CENTER);
      ui.item(tile, units, 1);
    }
    return tile;
  }

  private TextView metricLabel(String value, int color) {
    // The span colours only the first character, the bullet, leaving the label in the normal ink
    // colour.
    SpannableString marker = new SpannableString("\u25cf  " + value);
    marker.setSpan(new ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView label = ui.text("", 12, ui.ink, true);
    label.setText(marker);
    // The plain value is spoken so the bullet character is not read aloud.
    label.setContentDescription(value);
    return label;
  }

  /**
   * Recomputes every status view of the connection tab from session, busy flags, confirmation wait
   * and exit state without rebuilding the tree; it is called after each poll, lookup and state
   * change, and returns when the tab is not shown.
   */
  private void updateConnectionViews() {
    if (connectionBadge == null) return;
    Subscription selected = subscription(selectedId);
    boolean active = activeTunnel();
    // Connected normally requires the snapshot's own confirmation, which the detail texts describe
    // as a successful HTTPS check or a recent WireGuard peer response.
    boolean connected = active && !connectionBusy && session != null && session.connectionConfirmed();
    // For non-SOCKS5 tunnels a recent exit result also confirms the connection.
    boolean exitConfirmsConnection = active && !connected && !connectionBusy && session != null
        && !session.socks5 && hasRecentExit();
    if (exitConfirmsConnection) connected = true;
    // Example: with awaitingConfirmationSince at 50,000 ms, the badge reads "Tunnel started ·
    // checking connection" until 69,999 and "Connection unverified" from 70,000.
    boolean unverified = active && !connected && awaitingConfirmationSince != 0L
        && SystemClock.elapsedRealtime() - awaitingConfirmationSince >= TUNNEL_CONFIRMATION_WAIT_MS;
    // Protocol flags look at the selected profile or, while active, at the running session, so the
    // right texts show even before the selection follows the tunnel.
    boolean socks5 = isSocks5(selected)
        || (active && session != null && session.socks5);
    boolean vless = isVless(selected) || (active && session != null && session.vless);
    boolean telegram = isTelegram(selected);
    // waitingTelegram holds only while the selected MTProto profile is the one last handed to
    // Telegram.
    boolean waitingTelegram = telegram && selected.id.equals(telegramOpenedId);

    String state;
    // The first matching case wins, in this order: disconnecting, connected, unverified, started,
    // preparing, failed, waiting for Telegram, unavailable, unsupported, ready.
    if (active && connectionBusy) state = tr("\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u2026", "Disconnecting\u2026");
    else if (connected) state = tr("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e", "Connected");
    else if (unverified) state = tr("\u0421\u0432\u044f\u0437\u044c \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430", "Connection unverified");
    else if (active) state = tr("\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0437\u0430\u043f\u0443\u0449\u0435\u043d \u00b7 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0441\u0432\u044f\u0437\u044c", "Tunnel started \u00b7 checking connection");
    else if (connectionBusy) state = tr("\u041f\u043e\u0434\u0433\u043e\u0442\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026", "Preparing connection\u2026");
    else if (connectionStartFailed) state = tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f", "Connection failed");
    else if (waitingTelegram) state = tr("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432 Telegram", "Confirm connection in Telegram");
    else if (selected != null && !selected.isConnectable()) state = tr("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", "Profile unavailable");
    else if (selected != null && !supported(selected)) state = tr("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0434\u043b\u044f \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u043a\u043b\u0438\u0435\u043d\u0442\u0430", "Profile for another client");
    else state = tr("\u0413\u043e\u0442\u043e\u0432 \u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044e", "Ready to connect");
    // Text is set only when it differs, so the 2 s poll does not keep re-setting the polite live
    // region with the same state.
    if (!state.contentEquals(connectionBadge.getText())) connectionBadge.setText(state);
    connectionBadge.setTextColor(connected ? ui.green
        : ((unverified || connectionStartFailed) ? ui.amber : ui.muted));

    // Dot colour: green connected, amber unverified or failed, accent while active or busy, muted
    // otherwise.
    int dotColor = connected ? ui.green
        : ((unverified || connectionStartFailed) ? ui.amber
        : ((active || connectionBusy) ? ui.accent : ui.muted));
    connectionDot.setBackground(ui.surface(dotColor, 99, Color.TRANSPARENT));
    if (connectionSignal != null) {
      connectionSignal.showState(connected ? 2 : ((active || connectionBusy) ? 1 : 0));
    }

    // The clock follows the ExitSession start only while connected; losing the connection or
    // switching sessions resets it.
    ExitSession currentSession = connected ? tunnel.currentExitSession() : null;
    long nextSessionStart = currentSession == null ? 0L : currentSession.startedAtElapsed();
    // The clock is restarted only when the session start changes, so polling does not reset the
    // tick schedule.
    if (visibleSessionStart != nextSessionStart) {
      main.removeCallbacks(tickClock);
      visibleSessionStart = nextSessionStart;
      // Without a session the clock shows zero; otherwise tickClock draws at once and schedules
      // itself.
      if (nextSessionStart == 0L) connectionClock.setText("00:00:00");
      else tickClock.run();
    }

    // Detail precedence: closing, VLESS progress, confirmed transport, unverified, started, then
    // the disconnected explanations.
    if (active && connectionBusy) {
      connectionDetail.setText(tr("\u0417\u0430\u0432\u0435\u0440\u0448\u0430\u0435\u043c VPN-\u0441\u0435\u0430\u043d\u0441.", "Closing the VPN session."));
    } else if (active && vless) {
      connectionDetail.setText(connected
          ? tr("HTTPS-\u0437\u0430\u043f\u0440\u043e\u0441 \u043f\u0440\u043e\u0448\u0451\u043b \u0447\u0435\u0440\u0435\u0437 VLESS + REALITY.", "An HTTPS request succeeded through VLESS + REALITY.")
          : (unverified ? tr("\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0437\u0430\u043f\u0443\u0449\u0435\u043d. \u0412\u044b\u0445\u043e\u0434 \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d.", "The tunnel is running. Internet access is still unverified.")
          : tr("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0432\u044b\u0445\u043e\u0434 \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 VLESS + REALITY.", "Checking internet access through VLESS + REALITY.")));
    } else if (connected) {
      connectionDetail.setText(socks5
          ? tr("HTTPS-\u0437\u0430\u043f\u0440\u043e\u0441 \u043f\u0440\u043e\u0448\u0451\u043b \u0447\u0435\u0440\u0435\u0437 SOCKS5.", "An HTTPS request succeeded through SOCKS5.")
          : tr("WireGuard \u043f\u043e\u043b\u0443\u0447\u0438\u043b \u0441\u0432\u0435\u0436\u0438\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0443\u0437\u043b\u0430.", "WireGuard received a recent response from its peer."));
    } else if (unverified) {
      connectionDetail.setText(socks5
          ? tr("VPN \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u043d\u043e \u043f\u0440\u043e\u0432\u0435\u0440\u043e\u0447\u043d\u044b\u0439 HTTPS-\u0437\u0430\u043f\u0440\u043e\u0441 \u0435\u0449\u0451 \u043d\u0435 \u043f\u0440\u043e\u0448\u0451\u043b \u0447\u0435\u0440\u0435\u0437 \u043f\u0440\u043e\u043a\u0441\u0438.", "VPN is running, but the HTTPS check has yet to succeed through the proxy.")
          : tr("VPN \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u043d\u043e \u0443\u0437\u0435\u043b WireGuard \u0435\u0449\u0451 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b.", "VPN is running, but the WireGuard peer has yet to respond."));
    } else if (active) {
      connectionDetail.setText(socks5
          ? tr("Android \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b VPN. \u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0432\u044b\u0445\u043e\u0434 \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 \u043f\u0440\u043e\u043a\u0441\u0438.", "Android started VPN. Checking internet access through the proxy.")
          : tr("Android \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b VPN. \u0416\u0434\u0451\u043c \u0441\u0432\u0435\u0436\u0435\u0433\u043e \u043e\u0442\u0432\u0435\u0442\u0430 \u0443\u0437\u043b\u0430 WireGuard.", "Android started VPN. Waiting for a fresh WireGuard peer response."));
    } else if (selected == null) {
      connectionDetail.setText(tr("\u0414\u043b\u044f VPN \u043d\u0443\u0436\u043d\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0430\u044f \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430.",
          "An active subscription is required."));
    } else if (!selected.isConnectable()) {
      connectionDetail.setText(tr(
          "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0441\u0440\u043e\u043a \u0438 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438.",
          "Connection is unavailable. Check the subscription status and expiry."));
    } else if (!supported(selected)) {
      connectionDetail.setText(tr("\u0414\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430 \u043d\u0443\u0436\u0435\u043d \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u0439 \u043a\u043b\u0438\u0435\u043d\u0442. \u041e\u0442\u043a\u0440\u043e\u0439 \u0434\u0435\u0442\u0430\u043b\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438.",
          "This transport needs another client. Open the plan details."));
    } else if (telegram) {
      connectionDetail.setText(tr("\u0412 Telegram \u043d\u0430\u0436\u043c\u0438 \u00ab\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043f\u0440\u043e\u043a\u0441\u0438\u00bb. \u041f\u0440\u043e\u043a\u0441\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 Telegram.",
          "Tap Connect Proxy in Telegram. The proxy handles Telegram traffic."));
    } else if (connectionStartFailed) {
      connectionDetail.setText(connectionError);
    } else if (socks5) {
      connectionDetail.setText(tr("TCP \u0438 DNS \u0438\u0434\u0443\u0442 \u0447\u0435\u0440\u0435\u0437 SOCKS5. \u0414\u043b\u044f \u0441\u0430\u0439\u0442\u043e\u0432 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 HTTPS.",
          "TCP and DNS go through standard SOCKS5. Use HTTPS to encrypt website content."));
    } else {
      connectionDetail.setText(tr("Android \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 VPN \u043f\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438.",
          "Android will request VPN permission on the first connection."));
    }
    // && binds tighter than ||, so the line shows for an active unconfirmed tunnel, a start
    // failure, a Telegram profile or a selected profile that cannot be used.
    connectionDetail.setVisibility(active && !connected || connectionStartFailed || telegram
        || (selected != null && (!selected.isConnectable() || !supported(selected))) ? View.VISIBLE : View.GONE);

    String action;
    // The action label mirrors what connectionAction will do on the next tap.
    if (connectionBusy && !active) action = tr("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026", "Please wait\u2026");
    else if (active) action = tr("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c", "Disconnect");
    else if (selected != null && !supported(selected)) action = tr("\u0414\u0435\u0442\u0430\u043b\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438", "Plan details");
    else if (telegram) action = tr("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432 Telegram", "Open in Telegram");
    else action = tr(connectionStartFailed ? "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435" : "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f",
        connectionStartFailed ? "Retry connection" : "Connect");
    connectionActionLabel.setText(action);
    connectionButton.setContentDescription(action);
    // The power button is enabled to disconnect, to connect a connectable profile, or to open
    // details of an unsupported one; never while busy or signing out.
    ui.updatePowerButton(connectionButton, connected,
        !connectionBusy && !closing && (active
        || (selected != null && (selected.isConnectable() || !supported(selected)))));
    if (connectionSelector != null) updateExitViews(selected, active);
    // Transfer figures come only from an active snapshot that reports traffic; otherwise dashes,
    // and the totals are hidden.
    boolean usage = active && session != null && session.trafficAvailable;
    if (transferDownload != null && transferUpload != null) {
      // The transfer views are absent for Telegram profiles, so they are checked for null.
      transferDownload.setText(usage ? rate(session.downloadMbps) : "\u2014");
      transferUpload.setText(usage ? rate(session.uploadMbps) : "\u2014");
      downloadTotal.setText(usage ? bytes(session.receivedBytes) : "\u2014");
      uploadTotal.setText(usage ? bytes(session.sentBytes) : "\u2014");
      downloadTotal.setVisibility(usage ? View.VISIBLE : View.GONE);
      uploadTotal.setVisibility(usage ? View.VISIBLE : View.GONE);
    }
  }
  private String profileState(Subscription subscription) {
    // Expiry wins over status; an expiry equal to now already counts as expired because isAfter is
    // false.
    if (subscription.expiresAt != null && !subscription.expiresAt.isAfter(Instant.now())) {
      return tr("\u0418\u0441\u0442\u0435\u043a\u043b\u0430", "Expired");
    }
    if (!subscription.isConnectable()) {
      // An active but unconnectable profile is shown as unavailable.
      if ("active".equalsIgnoreCase(subscription.status)) {
        return tr("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", "Profile unavailable");
      }
      // Other unconnectable statuses are shown through the status() mapping.
      return status(subscription.status);
    }
    if (!supported(subscription)) return tr("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0434\u0440\u0443\u0433\u043e\u0439 \u043a\u043b\u0438\u0435\u043d\u0442", "Requires another client");
    if (isTelegram(subscription)) return tr("\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0432 Telegram", "Opens in Telegram");
    return tr("\u0413\u043e\u0442\u043e\u0432 \u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044e", "Ready to connect");
  }

  private void connectionAction() {
    // Single entry point for the power button; ignored while busy, signing out or signed out.
    if (connectionBusy || closing || user == null) return;
    connectionError = null;
    connectionStartFailed = false;
    // With a tunnel running the action is always a disconnect, whatever profile is selected.
    if (activeTunnel()) {
      connectionBusy = true;
      clearExit();
      updateConnectionViews();
      run(vpnWorker, () -> {
        tunnel.disconnect();
        return tunnel.snapshot();
      }, snapshot -> completeConnection(snapshot, null),
          error -> completeConnection(null, vpnMessage(error)));
      return;
    }

    // Without a selection nothing happens.
    Subscription subscription = subscription(selectedId);
    if (subscription == null) return;
    if (!supported(subscription)) {
      // Unsupported profiles open their details instead of connecting.
      showDevices(subscription);
      return;
    }
    // A supported profile that cannot connect is left alone; the status texts already explain it.
    if (!subscription.isConnectable()) return;
    // MTProto profiles do not start a tunnel: the proxy link is fetched and handed to Telegram.
    if (isTelegram(subscription)) {
      int generation = sessionGeneration;
      connectionBusy = true;
      updateConnectionViews();
      // The link is fetched on apiWorker; a sign-out in between discards it through the generation
      // check.
      run(apiWorker, () -> api.telegramProxyUri(subscription), uri -> {
        if (generation != sessionGeneration) return;
        // A successful handoff records the profile so the badge asks for confirmation in Telegram;
        // otherwise an install dialog follows the error.
        if (TelegramProxyHandoff.open(this, uri)) {
          telegramOpenedId = subscription.id;
          completeConnection(null, null);
        } else {
          telegramOpenedId = null;
          String message = tr("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438 Telegram \u0438\u043b\u0438 Telegram X, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u044d\u0442\u043e\u0442 \u043f\u0440\u043e\u0444\u0438\u043b\u044c.",
              "Install Telegram or Telegram X to apply this profile.");
          completeConnection(null, message);
          dialogBuilder().setTitle("Telegram")
              .setMessage(message)
              .setNegativeButton(tr("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "Close"), null)
              .setPositiveButton(tr("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443 Telegram", "Open Telegram\u2019s website"),
                  (dialog, button) -> TelegramProxyHandoff.openInstallPage(this)).show();
        }
      }, error -> {
        if (generation == sessionGeneration && !handleAuthFailure(error)) {
          completeConnection(null, api.message(error));
        }
      });
      return;
    }

    // A non-null intent is launched for the system VPN consent screen and the profile is
    // remembered for onActivityResult; with no intent the tunnel starts at once.
    try {
      // The busy state covers the time the consent screen is open.
      Intent permission = tunnel.permissionIntent();
      if (permission != null) {
        awaitingPermissionId = subscription.id;
        connectionBusy = true;
        updateConnectionViews();
        startActivityForResult(permission, VPN_PERMISSION);
      } else startVpn(subscription);
    } catch (RuntimeException error) {
      awaitingPermissionId = null;
      completeConnection(null, tr("Android \u043d\u0435 \u0441\u043c\u043e\u0433 \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f VPN.",
          "Android could not open the VPN permission prompt."));
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Only the VPN consent request is handled; other request codes are left to the superclass.
    super.onActivityResult(request, result, data);
    if (request != VPN_PERMISSION) return;
    // A grant that reaches a recreated activity before restore() has reloaded the user and the
    // dashboard is handled once that load has ended.
    if (result == RESULT_OK && (restoring || dashboardLoading)) {
      main.postDelayed(() -> onActivityResult(request, result, data), 100L);
      return;
    }
    // The pending id is consumed before checking the result, so a later result cannot start a
    // tunnel a second time.
    String subscriptionId = awaitingPermissionId;
    awaitingPermissionId = null;
    // Any result other than RESULT_OK, including backing out of the screen, reports that
    // permission was not granted.
    if (result != RESULT_OK) {
      completeConnection(null, tr("Android \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 VPN.",
          "VPN permission was not granted."));
      return;
    }
    // The profile is checked again because the dashboard, the account or the selection may have
    // changed while the consent screen was open.
    Subscription subscription = subscription(subscriptionId);
    if (subscription == null || user == null || !subscription.isConnectable()
        || !supported(subscription) || isTelegram(subscription)) {
      completeConnection(null, tr("\u0412\u044b\u0431\u0435\u0440\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0443\u044e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435.",
          "Select an active subscription and try connecting again."));
      return;
    }
    startVpn(subscription);
  }

  /**
   * Fetches the configuration matching the profile's protocol on apiWorker, then starts the tunnel
   * on vpnWorker through startPreparedTunnel.
   */
  private void startVpn(Subscription subscription) {
    // The generation is captured once and checked by both steps, so a sign-out between fetch and
    // start stops the connection.
    int generation = sessionGeneration;
    connectionBusy = true;
    clearExit();
    updateConnectionViews();
    // An expired session signs out; other fetch errors mark the start as failed.
    Consumer<Exception> configurationError = error -> {
      if (generation != sessionGeneration) return;
      if (!handleAuthFailure(error)) failConnectionStart(api.message(error));
    };
    // For VLESS, the stored fragmentation choice is passed along: a missing key gives null, the
    // "From profile" setting, while a stored value gives true or false.
    if (isVless(subscription)) {
      // The preference is read when the configuration arrives, so a change saved in settings
      // applies on the next connect.
      run(apiWorker, () -> api.vlessConfiguration(subscription), configuration ->
          startPreparedTunnel(generation, () -> tunnel.connectVless(subscription.id,
              configuration.withClientPreference(
                  preferences.contains("vless_fragmentation")
                      ? preferences.getBoolean("vless_fragmentation", false) : null))),
          configurationError);
    } else if (isSocks5(subscription)) {
      run(apiWorker, () -> api.socks5Configuration(subscription), configuration ->
          startPreparedTunnel(generation, () -> tunnel.connectSocks5(subscription.id, configuration)),
          configurationError);
    } else {
      run(apiWorker, () -> api.wireGuardConfiguration(subscription), configuration ->
          startPreparedTunnel(generation, () -> tunnel.connect(subscription.id, configuration)),
          configurationError);
    }
  }

  private void startPreparedTunnel(int expectedGeneration, TunnelStarter starter) {
    // Checked again because the configuration fetch may have finished after a sign-out began.
    if (expectedGeneration != sessionGeneration || closing) return;
    // Starting and snapshotting in one job makes the returned snapshot describe the tunnel just
    // started.
    run(vpnWorker, () -> {
      starter.start();
      return tunnel.snapshot();
    }, snapshot -> {
      if (expectedGeneration == sessionGeneration) completeConnection(snapshot, null);
    }, error -> {
      if (expectedGeneration == sessionGeneration) {
        failConnectionStart(vpnMessage(error));
      }
    });
  }

  /**
   * Marks the failure as a start failure so it shows in the detail line with a retry action.
   */
  private void failConnectionStart(String message) {
    connectionStartFailed = true;
    completeConnection(null, message);
  }

  private void completeConnection(Snapshot snapshot, String error) {
    // Common end of every connect and disconnect path: busy is cleared and the error replaced,
    // null clearing it.
    connectionBusy = false;
    connectionError = error;
    // A snapshot is accepted only when the path produced one; error paths keep the previous
    // session.
    if (snapshot != null) acceptTunnelSnapshot(snapshot);
    render();
    // After rebuilding, an exit probe and a fresh tunnel read start so the new state shows without
    // waiting for poll.
    lookupExit();
    readTunnel();
  }

  private void readTunnel() {
    // Only one read runs at a time, and none while signed out.
    if (polling || user == null) return;
    polling = true;
    int generation = sessionGeneration;
    // The snapshot is read on vpnWorker, so it queues behind any connect or disconnect already
    // submitted.
    run(vpnWorker, tunnel::snapshot, snapshot -> {
      polling = false;
      // polling is cleared first so a stale result still allows the next read.
      if (generation != sessionGeneration || user == null) return;
      // With no earlier session, only an active snapshot counts as a change.
      boolean stateChanged = session == null ? snapshot.active : session.active != snapshot.active;
      // A tunnel that stopped without a user action is reported.
      if (!connectionBusy && session != null && session.active && !snapshot.active) {
        connectionError = tr("Android \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b VPN-\u0441\u0435\u0430\u043d\u0441.", "Android ended the VPN session.");
      }
      // The previous session is compared before it is replaced here.
      acceptTunnelSnapshot(snapshot);
      // The tree is rebuilt only when activity changed or the selection moved to the tunnel's
      // profile, and only on the connection tab; all other updates happen in place.
      boolean rebuild = stateChanged;
      // If the tunnel runs another profile than the selected one, for example started from outside
      // the activity, the selection follows it.
      if (snapshot.active && snapshot.subscriptionId != null
          && !snapshot.subscriptionId.equals(selectedId)) {
        selectedId = snapshot.subscriptionId;
        rebuild = true;
      }
      // A full render on tab 0 resets the connection view fields; other tabs get the in-place
      // update.
      if (tab == 0 && rebuild) render();
      else updateConnectionViews();
      updateSpeed();
      lookupExit();
    }, error -> polling = false);
  }

  private void acceptTunnelSnapshot(Snapshot latest) {
    // Exit state is dropped when the tunnel stops or its ExitSession object changes.
    if (exitSession != null && (!latest.active || exitSession != tunnel.currentExitSession())) {
      clearExit();
    }
    // The wait starts at the first active unconfirmed snapshot and resets to 0 once confirmed or
    // stopped; later unconfirmed snapshots keep the original start, so the 20 s count is not
    // restarted by polling.
    if (!latest.active || latest.connectionConfirmed()) {
      awaitingConfirmationSince = 0L;
    } else if (awaitingConfirmationSince == 0L) {
      awaitingConfirmationSince = SystemClock.elapsedRealtime();
    }
    session = latest;
  }

  private boolean activeTunnel() {
    // Either the last snapshot was active or the tunnel reports a running profile, which covers
    // the time before the first snapshot after a start.
    return (session != null && session.active) || tunnel.currentSubscriptionId() != null;
  }

  private static boolean isTelegram(Subscription subscription) {
    // Protocol names are compared without case, and a null profile is never MTProto, SOCKS5 or
    // VLESS.
    return subscription != null && "MTProto".equalsIgnoreCase(subscription.protocol);
  }

  private static boolean isSocks5(Subscription subscription) {
    return subscription != null && "SOCKS5".equalsIgnoreCase(subscription.protocol);
  }

  private static boolean isVless(Subscription subscription) {
    // VLESS counts only with the "reality" transport; other VLESS transports fall through to the
    // rules in supported.
    return subscription != null && "VLESS".equalsIgnoreCase(subscription.protocol)
        && "reality".equalsIgnoreCase(subscription.transportMode);
  }

  private static boolean supported(Subscription subscription) {
    // Decides whether this activity can connect a profile itself: VLESS with REALITY always;
    // MTProto with plain, faketls or no transport and no companion; SOCKS5 or WireGuard with
    // plain, empty or no transport and no companion.
    if (subscription == null) return false;
    if (isVless(subscription)) return true;
    String transport = subscription.transportMode;
    if (isTelegram(subscription)) {
      // Example: MTProto with transport "faketls" is supported, while the same profile marked as
      // requiring a companion is not.
      return !subscription.requiresCompanion
          && (transport == null || "plain".equalsIgnoreCase(transport)
          || "faketls".equalsIgnoreCase(transport));
    }
    // Example: WireGuard with transport "amneziawg" is unsupported, and any other protocol, such
    // as OpenVPN, is unsupported whatever its transport.
    return !subscription.requiresCompanion
        && (isSocks5(subscription) || "WireGuard".equalsIgnoreCase(subscription.protocol))
        && (transport == null || transport.isEmpty()
        || "plain".equalsIgnoreCase(transport));
  }

  private String profileLocation(Subscription subscription) {
    // The label doubles as the grouping key on the profiles tab, so every blank location falls
    // into one "Unspecified location" group.
    return subscription.location == null || subscription.location.isBlank()
        ? tr("\u0411\u0435\u0437 \u043b\u043e\u043a\u0430\u0446\u0438\u0438", "Unspecified location") : subscription.location;
  }

  private void buildSubscriptions(LinearLayout content) {
    // Without a dashboard a spinner is shown and, since the list is empty, the method returns
    // without the empty card.
    if (dashboard == null && dashboardLoading) {
      loading(content, tr("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0435\u2026", "Loading data\u2026"));
    }
    if (subscriptions().isEmpty()) {
      // Only a loaded dashboard with no profiles shows the empty card.
      if (dashboard == null) return;
      empty(content, tr("\u041f\u043e\u0434\u043f\u0438\u0441\u043e\u043a \u043f\u043e\u043a\u0430 \u043d\u0435\u0442", "No subscriptions yet"),
          tr("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043f\u0440\u043e\u0444\u0438\u043b\u0438 \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f.", "Your profiles will appear once added."));
      siteButton(content, tr("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", "Choose a plan on the website"),
          "/account", 12);
      return;
    }
    // The summary counts connectable profiles out of all profiles, for example "3 / 5".
    long readyCount = subscriptions().stream().filter(Subscription::isConnectable).count();
    LinearLayout summary = ui.column();
    summary.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));
    // The summary background blends toward green more strongly in the dark theme (13% against 8%).
    int summaryFill = NorthstarUi.blend(ui.accentTint, ui.green, ui.dark ? .13F : .08F);
    GradientDrawable summaryBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{summaryFill, ui.accentTint});
    summaryBackground.setCornerRadius(ui.dp(14));
    summaryBackground.setStroke(ui.dp(1),
        NorthstarUi.blend(ui.border, ui.accent, .35F));
    summary.setBackground(summaryBackground);
    ui.item(summary, ui.text(tr(
        "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f", "Available connections"), 17, ui.ink, true), 0);
    ui.item(summary, ui.text(tr("\u0413\u043e\u0442\u043e\u0432\u043e \u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044e \u00b7 ", "Ready to connect \u00b7 ")
        + readyCount + " / " + subscriptions().size(), 12, ui.muted, false), 5);
    ui.item(content, summary, 5);

    // Profiles are grouped by location label while keeping dashboard order: [Berlin WireGuard,
    // Paris SOCKS5, Berlin VLESS] gives Berlin with two variants, then Paris.
    Map<String, List<Subscription>> locationGroups = new LinkedHashMap<>();
    for (Subscription subscription : subscriptions()) {
      locationGroups.computeIfAbsent(profileLocation(subscription), ignored -> new ArrayList<>())
          .add(subscription);
    }
    // Each group header lists the distinct protocols, and only the expanded group shows its
    // profile rows.
    for (Map.Entry<String, List<Subscription>> item : locationGroups.entrySet()) {
      String location = item.getKey();
      List<Subscription> variants = item.getValue();
      boolean expanded = location.equals(expandedLocation);
      LinearLayout group = ui.column();
      group.setBackground(ui.surface(ui.card, 14, ui.border));
      group.setClipToOutline(true);
      LinearLayout header = ui.row();
      header.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
      header.setMinimumHeight(ui.dp(65));
      // The group's flag comes from its first variant.
      CountryFlagView flag = new CountryFlagView(this, ui, variants.get(0).countryCode);
      header.addView(flag, new LayoutParams(ui.dp(37), ui.dp(37)));
      LinearLayout heading = ui.column();
      ui.item(heading, ui.text(location, 15, ui.ink, true), 0);
      // distinct() drops repeated protocol names, so two WireGuard variants list "WireGuard" once.
      String protocols = variants.stream().map(value -> value.protocol).distinct()
          .collect(Collectors.joining(" \u00b7 "));
      ui.item(heading, ui.text(protocols, 11, ui.muted, false), 1);
      LayoutParams headingParams = new LayoutParams(0, WRAP, 1);
      headingParams.leftMargin = ui.dp(10);
      header.addView(heading, headingParams);
      View expansion = ui.glyph(11, ui.muted);
      expansion.setRotation(expanded ? 180 : 0);
      header.addView(expansion, new LayoutParams(ui.dp(20), ui.dp(20)));
      // Expanding or collapsing rebuilds the screen, which creates a new ScrollView, so the old
      // scroll offset is read first and reapplied.
      pressableRow(header, () -> {
        int scroll = screenScroll.getScrollY();
        expandedLocation = expanded ? null : location;
        render();
        ScrollView scrollView = screenScroll;
        // The scroll is posted so it runs after the new content has been laid out and can reach
        // the offset.
        if (scrollView != null) scrollView.post(() -> scrollView.scrollTo(0, scroll));
      });
      ui.item(group, header, 0);
      if (expanded) {
        for (Subscription subscription : variants) addProfileRow(group, subscription);
      }
      ui.item(content, group, 10);
    }
  }

  private void pressableRow(View row, Runnable action) {
    // The ripple sits in the foreground with a rounded white mask, leaving the row's background
    // untouched.
    row.setForeground(new RippleDrawable(ColorStateList.valueOf(ui.ripple), null,
        ui.surface(Color.WHITE, 12, Color.TRANSPARENT)));
    row.setFocusable(true);
    row.setOnClickListener(view -> action.run());
  }

  private void addProfileRow(LinearLayout parent, Subscription subscription) {
    divider(parent, 0);
    boolean selected = subscription.id.equals(selectedId);
    // A profile can be picked here only while no tunnel runs; otherwise a tap opens its details,
    // since switching goes through the confirmation on the connection tab.
    boolean canConnect = subscription.isConnectable() && supported(subscription)
        && !activeTunnel() && !connectionBusy && !closing;
    LinearLayout row = ui.row();
    row.setPadding(ui.dp(13), ui.dp(4), ui.dp(8), ui.dp(4));
    LinearLayout selection = ui.row();
    selection.setMinimumHeight(ui.dp(52));
    FrameLayout radio = new FrameLayout(this);
    radio.setBackground(ui.surface(selected ? ui.accentTint : Color.TRANSPARENT, 99,
        selected ? ui.accent : ui.border));
    if (selected) {
      radio.addView(ui.glyph(8, ui.accent),
          new FrameLayout.LayoutParams(ui.dp(15), ui.dp(15), Gravity.CENTER));
    }
    selection.addView(radio, new LayoutParams(ui.dp(22), ui.dp(22)));
    LinearLayout text = ui.column();
    ui.item(text, ui.text(subscription.protocol, 13, ui.ink, true), 0);
    // Connectable profiles with an expiry show "Until" and the date; all others use profileState.
    String state = subscription.isConnectable()
        ? (subscription.expiresAt == null ? profileState(subscription)
        : tr("\u0414\u043e ", "Until ") + date(subscription.expiresAt))
        : profileState(subscription);
    ui.item(text, ui.text(state, 11, ui.muted, false), 1);
    LayoutParams textParams = new LayoutParams(0, WRAP, 1);
    textParams.leftMargin = ui.dp(10);
    selection.addView(text, textParams);
    // Picking a profile selects it, clears old errors and moves to the connection tab without
    // connecting.
    pressableRow(selection, () -> {
      if (!canConnect) {
        // Profiles that cannot be selected for connecting open their details.
        showDevices(subscription);
        return;
      }
      selectedId = subscription.id;
      connectionError = null;
      connectionStartFailed = false;
      // openTab rebuilds the screen and reads the tunnel.
      openTab(0);
    });
    selection.setSelected(selected);
    row.addView(selection, new LayoutParams(0, WRAP, 1));
    row.addView(ui.iconButton(10, tr("\u0414\u0435\u0442\u0430\u043b\u0438 \u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", "Details and devices")
            + " \u00b7 " + subscription.protocol, true, () -> showDevices(subscription)),
        new LayoutParams(ui.dp(44), ui.dp(44)));
    ui.item(parent, row, 0);
  }

  private void showDevices(Subscription subscription) {
    // The dialog shows the static profile details at once and fills in the device list when
    // api.devices answers.
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = ui.column();
    content.setPadding(ui.dp(19), ui.dp(4), ui.dp(19), ui.dp(12));
    scroll.addView(content);
    ui.item(content, flaggedHeading(profileLocation(subscription), subscription.countryCode,
        17), 5);
    ui.line(content, tr("\u041f\u0440\u043e\u0442\u043e\u043a\u043e\u043b", "Protocol"), subscription.protocol);
    ui.line(content, tr("\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442", "Transport"), value(subscription.transportMode));
    if (!subscription.routeNodes.isEmpty()) {
      ui.line(content, tr("\u041c\u0430\u0440\u0448\u0440\u0443\u0442", "Route"), String.join(" \u2192 ", subscription.routeNodes));
    }
    ui.line(content, tr("\u0414\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u0434\u043e", "Valid until"), date(subscription.expiresAt));
    TextView status = ui.label(tr("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430\u2026", "Loading devices\u2026"));
    ui.item(content, status, 12);

    // The dialog is shown before the copy button and the device request are added, so the request
    // can check isShowing.
    AlertDialog dialog = dialogBuilder().setTitle(subscriptionLabel(subscription))
        .setView(scroll).setPositiveButton(tr("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "Close"), null).show();
    addConfigurationCopy(content, subscription, dialog);
    // Device results are dropped after an account change or once the dialog is closed.
    int generation = sessionGeneration;
    // Registered WireGuard profiles are listed first, then other devices, each with its status.
    run(apiWorker, () -> api.devices(subscription), devices -> {
      if (generation != sessionGeneration || !dialog.isShowing()) return;
      status.setText(tr("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", "Devices"));
      // With no devices of either kind a single note is shown.
      if (devices.wireGuardProfiles.isEmpty() && devices.devices.isEmpty()) {
        ui.item(content, ui.label(tr("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b.",
            "No devices have been registered yet.")), 9);
      }
      for (WireGuardDevice device : devices.wireGuardProfiles) {
        ui.line(content, value(device.label), deviceStatus(device.online, device.blocked));
      }
      for (Device device : devices.devices) {
        ui.line(content, value(device.label), deviceStatus(device.online, device.blocked));
      }
    }, error -> {
      if (generation != sessionGeneration || !dialog.isShowing()) return;
      // An expired session closes the dialog as well as signing out.
      if (handleAuthFailure(error)) {
        dialog.dismiss();
        return;
      }
      status.setText(api.message(error));
    });
  }

  private void addConfigurationCopy(LinearLayout content, Subscription subscription,
      AlertDialog dialog) {
    // Copying is offered only for connectable profiles.
    if (!subscription.isConnectable()) return;
    // VLESS with REALITY and plain SOCKS5 without a companion count as portable and get their own
    // copy label and import hint.
    boolean portableConfiguration = isVless(subscription) || (isSocks5(subscription)
        && !subscription.requiresCompanion && "plain".equals(subscription.transportMode));
    // Profiles with the exact "tls" transport get a note instead of a copy button.
    if ("tls".equals(subscription.transportMode)) {
      ui.item(content, ui.label(tr("\u041a\u043e\u043c\u043f\u043b\u0435\u043a\u0442 SOCKS5 \u0441 TLS-\u043f\u043e\u043c\u043e\u0449\u043d\u0438\u043a\u043e\u043c \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0432 \u043b\u0438\u0447\u043d\u043e\u043c \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435.",
          "The SOCKS5 package with its TLS helper is available in your account on the website.")), 8);
      return;
    }
    // Label order: portable profiles, then MTProto links, then WireGuard or OpenVPN
    // configurations; anything else gets no button.
    String copyLabel = portableConfiguration
        ? tr("\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u043b\u044f HAPP", "Copy for HAPP")
        : (isTelegram(subscription) ? tr("\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443 \u0434\u043b\u044f Telegram", "Copy Telegram link")
        : (("WireGuard".equals(subscription.protocol) || "OpenVPN".equals(subscription.protocol))
        ? tr("\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u044e", "Copy configuration") : null));
    // No label, no button and no hint.
    if (copyLabel == null) return;
    TextView status = ui.label(portableConfiguration
        ? tr("\u0412 HAPP \u043d\u0430\u0436\u043c\u0438 \u00ab+\u00bb \u0438 \u0432\u044b\u0431\u0435\u0440\u0438 \u0438\u043c\u043f\u043e\u0440\u0442 \u0438\u0437 \u0431\u0443\u0444\u0435\u0440\u0430 \u043e\u0431\u043c\u0435\u043d\u0430.", "In HAPP, tap + and import from the clipboard.")
        : ("amneziawg".equals(subscription.transportMode) ? tr("\u0414\u043b\u044f \u0438\u043c\u043f\u043e\u0440\u0442\u0430 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 AmneziaWG.",
        "Import the profile in AmneziaWG.") : isTelegram(subscription)
        ? tr("\u0421\u0441\u044b\u043b\u043a\u0443 \u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432 Telegram.", "Open the link in Telegram.")
        : tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0438 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0438 \u0438\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u0439 \u0435\u0433\u043e \u0432 \u043a\u043b\u0438\u0435\u043d\u0442 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b\u0430.",
        "Save the profile and import it in the protocol's client.")));
    // The click listener is set afterwards because it needs the button itself to disable and
    // re-enable it.
    Button copy = ui.button(copyLabel, false, () -> {});
    int generation = sessionGeneration;
    copy.setOnClickListener(view -> {
      // The button stays disabled while the request runs, so repeated taps do not queue copies.
      copy.setEnabled(false);
      run(apiWorker, () -> api.copyConfiguration(subscription), value -> {
        if (generation != sessionGeneration || !dialog.isShowing()) return;
        copy.setEnabled(true);
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("Northstar " + subscription.protocol, value);
        PersistableBundle extras = new PersistableBundle();
        // The IS_SENSITIVE extra marks the clip as sensitive, so the system clipboard preview does
        // not display the configuration text.
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        clip.getDescription().setExtras(extras);
        // The copied text lands in the primary clip only after the account and dialog checks
        // passed.
        clipboard.setPrimaryClip(clip);
        status.setText(tr("\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0432 \u0431\u0443\u0444\u0435\u0440 \u043e\u0431\u043c\u0435\u043d\u0430.", "Copied to the clipboard."));
      }, error -> {
        if (generation != sessionGeneration || !dialog.isShowing()) return;
        if (handleAuthFailure(error)) {
          dialog.dismiss();
          return;
        }
        copy.setEnabled(true);
        status.setText(api.message(error));
      });
    });
    ui.item(content, copy, 10);
    ui.item(content, status, 5);
  }

  private void buildUsage(LinearLayout content) {
    // Gauge views are stored in fields so updateSpeed can refresh them on every tunnel read.
    gaugeDescription = ui.text("", 12, ui.muted, true);
    gaugeDescription.setGravity(Gravity.CENTER);
    ui.item(content, gaugeDescription, 11);

    FrameLayout gauge = new FrameLayout(this);
    speedGauge = new TrafficSpeedGauge(ui);
    gauge.addView(speedGauge, new FrameLayout.LayoutParams(MATCH, WRAP));
    LinearLayout readout = ui.column();
    readout.setGravity(Gravity.CENTER_HORIZONTAL);
    gaugeValue = ui.text("\u2014", 38, ui.ink, true);
    gaugeValue.setGravity(Gravity.CENTER);
    gaugeValue.setIncludeFontPadding(false);
    gaugeValue.setLetterSpacing(-.025F);
    ui.item(readout, gaugeValue, 0);
    TextView unit = ui.text(tr("\u041c\u0431\u0438\u0442/\u0441", "Mbps"), 12, ui.muted, false);
    unit.setGravity(Gravity.CENTER);
    ui.item(readout, unit, 1);
    gauge.addView(readout, new FrameLayout.LayoutParams(WRAP, WRAP,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    ui.item(content, gauge, 2);

    LinearLayout split = ui.row();
    gaugeDownload = ui.text("\u2014", 19, ui.ink, true);
    gaugeUpload = ui.text("\u2014", 19, ui.ink, true);
    split.addView(trafficTile(tr("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435", "Download"), ui.chartDownload,
        gaugeDownload, null), new LayoutParams(0, WRAP, 1));
    View rule = new View(this);
    rule.setBackgroundColor(ui.border);
    rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    split.addView(rule, new LayoutParams(ui.dp(1), ui.dp(31)));
    split.addView(trafficTile(tr("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430", "Upload"), ui.chartUpload,
        gaugeUpload, null), new LayoutParams(0, WRAP, 1));
    ui.item(content, split, 16);
    // Filled at once from the current session or the last node measurement.
    updateSpeed();

    divider(content, 23);
    ui.item(content, ui.heading(tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0442\u0440\u0430\u0444\u0438\u043a\u0430", "Traffic history"), 19), 17);
    LinearLayout periods = ui.row();
    // One button per period; the current period is highlighted and a tap reloads the dashboard for
    // that period.
    for (int period : PERIODS) {
      String label = period == 24 ? tr("24 \u0447\u0430\u0441\u0430", "24 hours") : (period == 168
          ? tr("7 \u0434\u043d\u0435\u0439", "7 days") : tr("30 \u0434\u043d\u0435\u0439", "30 days"));
      // Tapping the current period also reloads it.
      Button button = ui.button(label, hours == period, () -> refresh(period, true));
      LayoutParams params = new LayoutParams(0, WRAP, 1);
      params.rightMargin = period == 720 ? 0 : ui.dp(5);
      periods.addView(button, params);
    }
    ui.item(content, periods, 12);
    if (dashboardLoading) loading(content, tr("\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0443\u2026", "Refreshing traffic data\u2026"));
    // History is shown only when the dashboard's usage covers the selected period, so a previous
    // period's data never appears while the new one loads.
    if (dashboard == null || dashboard.usage.hours != hours) return;
    Usage usage = dashboard.usage;
    // Without telemetry from any profile, only a "No measurements" card is shown.
    boolean telemetry = usage.subscriptions.stream().anyMatch(item -> item.telemetryAvailable);
    if (!telemetry) {
      empty(content, tr("\u041d\u0435\u0442 \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u0439", "No measurements"),
          tr("\u0413\u0440\u0430\u0444\u0438\u043a \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u044f \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0438 \u0441 \u043d\u043e\u0434\u044b.",
              "The chart will appear once measurements arrive from the node."));
      return;
    }

    LinearLayout total = ui.panel();
    ui.item(total, ui.eyebrow(tr("\u041e\u0411\u042a\u0401\u041c \u0417\u0410 \u041f\u0415\u0420\u0418\u041e\u0414", "VOLUME FOR THE PERIOD")), 0);
    ui.item(total, ui.heading(bytes(usage.totalBytes), 29), 6);
    LinearLayout directions = ui.row();
    for (boolean received : new boolean[] {true, false}) {
      LinearLayout direction = ui.column();
      ui.item(direction, ui.text(tr(received ? "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e" : "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e",
          received ? "Received" : "Sent"), 12, ui.muted, false), 0);
      ui.item(direction, ui.text(bytes(received ? usage.downloadBytes : usage.uploadBytes),
          16, ui.ink, true), 2);
      directions.addView(direction, new LayoutParams(0, WRAP, 1));
    }
    ui.item(total, directions, 10);
    // Traffic that the node did not split by direction is listed separately, and only when above
    // zero.
    if (usage.combinedBytes > 0) {
      ui.item(total, ui.text(tr("\u0411\u0435\u0437 \u0440\u0430\u0437\u0434\u0435\u043b\u0435\u043d\u0438\u044f \u043f\u043e \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f\u043c", "Undirected usage") + " \u00b7 "
          + bytes(usage.combinedBytes), 12, ui.muted, false), 8);
    }
    ui.item(content, total, 12);

    for (SubscriptionUsage item : usage.subscriptions) {
      LinearLayout panel = ui.panel();
      ui.item(panel, flaggedHeading(item.protocol + "  \u00b7  " + value(item.location),
          item.countryCode, 18), 0);
      ui.item(panel, ui.label(item.telemetryAvailable ? bytes(item.totalBytes)
          : tr("\u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u0439", "No measurements yet")), 6);
      // A chart needs at least one sampled point with download or upload for directional data, or
      // a total rate otherwise.
      boolean hasHistory = item.telemetryAvailable && item.ratePoints.stream()
          .anyMatch(point -> point.sampled && (item.directionalAvailable
          ? point.uploadMbps != null || point.downloadMbps != null : point.totalMbps != null));
      if (hasHistory) {
        // The legend matches the chart: download and upload for directional data, a single total
        // line otherwise.
        panel.addView(ui.chart(item.ratePoints, item.directionalAvailable,
            tr("\u0413\u0440\u0430\u0444\u0438\u043a \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438", "Traffic speed chart")));
        LinearLayout legend = ui.row();
        if (item.directionalAvailable) {
          legend.addView(metricLabel(tr("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435", "Download"), ui.chartDownload),
              new LayoutParams(0, WRAP, 1));
          legend.addView(metricLabel(tr("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430", "Upload"), ui.chartUpload),
              new LayoutParams(0, WRAP, 1));
        } else {
          legend.addView(metricLabel(tr("\u041e\u0431\u0449\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "Total rate"), ui.chartTotal));
        }
        ui.item(panel, legend, 4);
      }
      ui.item(content, panel, 12);
    }
  }

  private SpeedSample latestSpeed() {
    // Picks the newest node measurement for the selected profile, or null when there is none.
    if (dashboard == null) return null;
    SpeedSample latest = null;
    for (SubscriptionUsage item : dashboard.usage.subscriptions) {
      // Only the selected profile's entries with directional telemetry are considered.
      if (!item.subscriptionId.equals(selectedId)
          || !item.telemetryAvailable || !item.directionalAvailable) continue;
      // The entry's last sample is the starting point, and any sampled rate point strictly newer
      // replaces it.
      if (item.lastSampleAt != null && (item.downloadMbps != null || item.uploadMbps != null)) {
        latest = new SpeedSample(item.downloadMbps, item.uploadMbps, item.lastSampleAt);
      }
      // Example: last sample at 10:00 with points at 09:55 and 10:05 yields the 10:05 point.
      for (RatePoint point : item.ratePoints) {
        if (point.sampled && (point.downloadMbps != null || point.uploadMbps != null)
            && (latest == null || point.at.isAfter(latest.at))) {
          latest = new SpeedSample(point.downloadMbps, point.uploadMbps, point.at);
        }
      }
    }
    return latest;
  }

  private void updateSpeed() {
    if (speedGauge == null) return;
    // Live figures are used only from an active snapshot that reports traffic and at least one
    // rate; otherwise the last node measurement is shown.
    boolean live = session != null && session.active
        && session.trafficAvailable && (session.downloadMbps != null
        || session.uploadMbps != null);
    // Live samples carry no time; only node samples are dated in the description.
    SpeedSample sample = live ? new SpeedSample(session.downloadMbps, session.uploadMbps, null)
        : latestSpeed();
    Double down = sample == null ? null : sample.download;
    Double up = sample == null ? null : sample.upload;
    speedGauge.update(down, up);
    // The big number shows download, falling back to upload when download is missing.
    gaugeValue.setText(down == null && up == null ? "\u2014" : number(down == null ? up : down, 2));
    gaugeDownload.setText(rate(down));
    gaugeUpload.setText(rate(up));
    String description = tr("\u0414\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u043f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0437\u0430\u043c\u0435\u0440\u043e\u0432", "No measurements for this profile yet");
    if (live) description = tr("\u0422\u0435\u043a\u0443\u0449\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u00b7 ", "Live speed \u00b7 ") + profileLocationOrProtocol();
    else if (sample != null) {
      // Node sample times are formatted in the device's time zone with the UI language.
      String at = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
          .withLocale(locale()).withZone(ZoneId.systemDefault()).format(sample.at);
      description = tr("\u0417\u0430\u043c\u0435\u0440 \u043d\u0430 \u043d\u043e\u0434\u0435 \u00b7 ", "Node measurement \u00b7 ") + at;
    }
    gaugeDescription.setText(description);
    // The spoken value names whichever direction the big number shows.
    gaugeValue.setContentDescription(sample == null ? description
        : tr(down != null ? "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435" : "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430",
            down != null ? "Download" : "Upload") + " \u00b7 "
        + rate(down == null ? up : down));
  }

  private String profileLocationOrProtocol() {
    Subscription selected = subscription(selectedId);
    return selected == null ? "VPN" : (selected.location == null ? selected.protocol : selected.location);
  }

  private void buildAccount(LinearLayout content) {
    // Shown only when signed in, since render builds this tab only with a user.
    LinearLayout profile = ui.panel();
    ui.item(profile, ui.eyebrow(tr("\u0410\u041a\u041a\u0410\u0423\u041d\u0422 NORTHSTAR", "NORTHSTAR ACCOUNT")), 0);
    ui.item(profile, ui.heading(value(user.email), 23), 7);
    // A Telegram username is preferred; without one the numeric id is shown, and "Not linked" when
    // both are missing.
    String telegram = user.telegramUsername == null
        ? (user.telegramId == null ? null : user.telegramId.toString()) : user.telegramUsername;
    ui.line(profile, "Telegram", telegram == null
        ? tr("\u041d\u0435 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d", "Not linked") : telegram);
    ui.item(content, profile, 5);

    ui.item(content, ui.heading(tr("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Settings"), 17), 20);
    LinearLayout settings = ui.column();
    settings.setBackground(ui.surface(ui.card, 14, ui.border));
    settings.setClipToOutline(true);
    addSetting(settings, tr("\u042f\u0437\u044b\u043a", "Language"), tr("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English"), this::toggleLanguage);
    divider(settings, 0);
    addSetting(settings, tr("\u0422\u0435\u043c\u0430", "Appearance"),
        tr(ui.dark ? "\u0422\u0451\u043c\u043d\u0430\u044f" : "\u0421\u0432\u0435\u0442\u043b\u0430\u044f", ui.dark ? "Dark" : "Light"), this::toggleTheme);
    divider(settings, 0);
    // The setting has three states: no stored key shows "From profile", otherwise "On" or "Off".
    addSetting(settings, tr("TLS-\u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u044f VLESS", "VLESS TLS fragmentation"),
        preferences.contains("vless_fragmentation")
            ? tr(preferences.getBoolean("vless_fragmentation", false) ? "\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0430" : "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430",
                preferences.getBoolean("vless_fragmentation", false) ? "On" : "Off")
            : tr("\u041f\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044e", "From profile"),
        this::toggleVlessFragmentation);
    ui.item(content, settings, 8);
    ui.item(content,
        ui.text(tr(
            "TLS-\u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u044f \u043f\u0440\u0438\u043c\u0435\u043d\u044f\u0435\u0442\u0441\u044f \u043a VLESS + REALITY \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f. \u041e\u043d\u0430 \u043d\u0435 \u0434\u0435\u043b\u0430\u0435\u0442 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439 IP \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u043c.",
            "TLS fragmentation applies to VLESS + REALITY after reconnecting. It cannot make a blocked server IP reachable."),
            11, ui.muted, false), 8);
    siteButton(content, tr("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u0431\u0438\u043d\u0435\u0442 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", "Open the account on the website"),
        "/account", 12);
    siteButton(content, tr("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438", "Privacy policy"), "/legal#privacy", 8);

    ui.item(content, ui.heading(tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439", "Payment history"), 22), 19);
    // Each paid or pending order shows amount, status and date; the date falls back to creation
    // time when unpaid.
    if (dashboard != null && !dashboard.orders.isEmpty()) {
      for (Order order : dashboard.orders) {
        LinearLayout panel = ui.panel();
        ui.item(panel, flaggedHeading(value(order.location == null
            ? order.protocol : order.location), order.countryCode, 18), 0);
        ui.line(panel, tr("\u0421\u0443\u043c\u043c\u0430", "Amount"), number(order.amount, 2) + " " + value(order.currency));
        ui.line(panel, tr("\u0421\u0442\u0430\u0442\u0443\u0441", "Status"), status(order.status));
        // paidAt is used when set, otherwise createdAt.
        ui.line(panel, tr("\u0414\u0430\u0442\u0430", "Date"), date(order.paidAt == null ? order.createdAt : order.paidAt));
        ui.item(content, panel, 10);
      }
    } else {
      ui.item(content, ui.label(dashboardLoading ? tr("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u2026", "Loading\u2026")
          : tr("\u041f\u043b\u0430\u0442\u0435\u0436\u0435\u0439 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442.", "No payments yet.")), 7);
    }

    // Signing out needs confirmation because it also disconnects the tunnel.
    Button signOut = ui.button(tr(closing ? "\u0412\u044b\u0445\u043e\u0434\u0438\u043c\u2026" : "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430",
        closing ? "Signing out\u2026" : "Sign out"), false, () -> dialogBuilder()
        .setTitle(tr("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430?", "Sign out?"))
        .setMessage(tr("\u0410\u043a\u0442\u0438\u0432\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 Northstar \u0431\u0443\u0434\u0435\u0442 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e.", "The active Northstar connection will be disconnected."))
        .setNegativeButton(tr("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel"), null)
        .setPositiveButton(tr("\u0412\u044b\u0439\u0442\u0438", "Sign out"), (dialog, button) -> signOut()).show());
    signOut.setTextColor(ui.red);
    // The button is disabled while signing out or while a connect or disconnect runs, matching the
    // guard in signOut.
    signOut.setEnabled(!closing && !connectionBusy);
    ui.item(content, signOut, 16);
  }

  private void addSetting(LinearLayout parent, String title, String value, Runnable action) {
    LinearLayout row = ui.row();
    row.setMinimumHeight(ui.dp(52));
    row.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6));
    row.addView(ui.text(title, 14, ui.ink, true), new LayoutParams(0, WRAP, 1));
    row.addView(ui.text(value, 12, ui.muted, false));
    row.addView(ui.glyph(6, ui.muted), new LayoutParams(ui.dp(18), ui.dp(18)));
    pressableRow(row, action);
    row.setContentDescription(title + ": " + value);
    ui.item(parent, row, 0);
  }

  private void toggleVlessFragmentation() {
    // Maps the stored preference to the dialog choices: 0 when no key is stored, 1 for true, 2 for
    // false.
    int selectedMode = !preferences.contains("vless_fragmentation") ? 0
        : (preferences.getBoolean("vless_fragmentation", false) ? 1 : 2);
    // The one-element array lets the click lambda record the pending choice; nothing is stored
    // until Save.
    int[] choice = {selectedMode};
    dialogBuilder().setTitle(tr("TLS-\u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u044f VLESS", "VLESS TLS fragmentation"))
        .setSingleChoiceItems(new String[] {tr("\u041f\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044e", "From profile"),
            tr("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0430", "On"), tr("\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430", "Off")}, selectedMode,
            (dialog, which) -> choice[0] = which)
        .setNegativeButton(tr("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel"), null)
        .setPositiveButton(tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", "Save"), (dialog, which) -> {
          // "From profile" removes the key, so startVpn passes null; the other choices store true
          // or false.
          SharedPreferences.Editor editor = preferences.edit();
          if (choice[0] == 0) editor.remove("vless_fragmentation");
          else editor.putBoolean("vless_fragmentation", choice[0] == 1);
          editor.apply();
          // Rebuilding updates the value shown on the settings row.
          render();
        })
        .show();
  }

  private void toggleTheme() {
    // The choice is stored first, then a new NorthstarUi for the other theme replaces the current
    // one.
    boolean dark = !ui.dark;
    preferences.edit().putBoolean("dark", dark).apply();
    // All colours come from ui, so the whole tree is rebuilt with the new palette and the system
    // bars are restyled.
    ui = new NorthstarUi(this, dark);
    render();
    applySystemBars();
  }

  private void signOut() {
    // Ignored while a sign-out, connect or disconnect already runs, or when signed out.
    if (closing || connectionBusy || user == null) return;
    closing = true;
    render();
    // The tunnel is disconnected first on vpnWorker, then the API logout runs on apiWorker; a
    // disconnect failure ends the sign-out before logout.
    run(vpnWorker, () -> {
      if (tunnel.currentSubscriptionId() != null) tunnel.disconnect();
      return null;
    }, ignored -> run(apiWorker, () -> {
      api.logout();
      return null;
    }, ignored2 -> clearAccount(null), error -> {
      // A logout failure that means the account is already logged out or expired still clears the
      // account; any other error keeps the user signed in.
      if (NorthstarApi.isLocallyLoggedOut(error) || NorthstarApi.isSessionExpired(error)) {
        clearAccount(api.message(error));
      } else {
        signOutFailed(api.message(error));
      }
    }), error -> signOutFailed(vpnMessage(error)));
  }

  private void signOutFailed(String message) {
    // The user stays signed in and the failure is shown as the dashboard notice.
    closing = false;
    dashboardError = message;
    render();
  }

  private void empty(LinearLayout parent, String title, String text) {
    LinearLayout card = ui.panel();
    ui.item(card, ui.heading(title, 20), 0);
    ui.item(card, ui.label(text), 7);
    ui.item(parent, card, 14);
  }

  private void loading(LinearLayout parent, String text) {
    LinearLayout row = ui.row();
    row.addView(new ProgressBar(this), new LayoutParams(ui.dp(22), ui.dp(22)));
    TextView label = ui.label(text);
    LayoutParams params = new LayoutParams(WRAP, WRAP);
    params.leftMargin = ui.dp(9);
    row.addView(label, params);
    ui.item(parent, row, 14);
  }

  private void siteButton(LinearLayout parent, String label, String path, int gap) {
    // The button is left out when the API has no website address for this path.
    String uri = api.websiteUrl(path);
    if (uri == null || uri.isEmpty()) return;
    ui.item(parent, ui.button(label + "  \u2197", false, () -> {
      // When no app can open the link, a short dialog says so.
      if (!openUri(Uri.parse(uri))) {
        dialogBuilder().setMessage(tr("\u041d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u044d\u0442\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438.",
            "No app can open this link.")).setPositiveButton("OK", null).show();
      }
    }), gap);
  }

  private boolean openUri(Uri uri) {
    if (uri == null) return false;
    try {
      // The link opens through whatever app handles ACTION_VIEW for it.
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
      return true;
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      return false;
    }
  }

  private AlertDialog.Builder dialogBuilder() {
    // Dialogs follow the activity's theme rather than the system one.
    int theme = ui.dark ? android.R.style.Theme_Material_Dialog_Alert
        : android.R.style.Theme_Material_Light_Dialog_Alert;
    return new AlertDialog.Builder(this, theme);
  }

  /**
   * Unlike Runnable, the starter may throw checked exceptions, which run() passes to the failure
   * callback.
   */
  @FunctionalInterface
  private interface TunnelStarter { void start() throws Exception; }

  private String vpnMessage(Throwable error) {
    // Tunnel errors carry their own message in the UI language; anything else gets a generic one.
    if (error instanceof NorthstarTunnel.TunnelException) {
      return ((NorthstarTunnel.TunnelException) error).message(english);
    }
    return tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0441 VPN.", "The VPN action could not be completed.");
  }

  private void toggleLanguage() {
    // Drafts are read before render, because render builds new fields whose text is not restored
    // by the platform.
    String draftEmail = emailInput == null ? null : emailInput.getText().toString();
    String draftPassword = passwordInput == null ? null : passwordInput.getText().toString();
    english = !english;
    preferences.edit().putBoolean("english", english).apply();
    // The API's message language changes with the UI.
    api.setLanguage(english ? "en" : "ru");
    render();
    // Drafts are restored only if the rebuilt screen still has the login form.
    if (draftEmail != null && emailInput != null) emailInput.setText(draftEmail);
    if (draftPassword != null && passwordInput != null) passwordInput.setText(draftPassword);
  }

  /**
   * Picks the Russian or English text by the current UI language.
   */
  private String tr(String ru, String en) { return english ? en : ru; }

  /**
   * Dates and numbers are formatted with the UI language, not the device locale.
   */
  private Locale locale() { return english ? Locale.ENGLISH : Locale.forLanguageTag("ru"); }

  private String value(String value) {
    // Null, empty and whitespace-only values all show a dash.
    return value == null || value.trim().isEmpty() ? "\u2014" : value;
  }

  private String status(String status) {
    // Known status codes map to short labels, several codes sharing one; unknown codes pass
    // through unchanged.
    if (status == null) return "\u2014";
    switch (status) {
      case "active":
        return tr("\u0410\u043a\u0442\u0438\u0432\u043d\u0430", "Active");
      case "fulfilled":
      case "paid":
      case "completed":
        return tr("\u041e\u043f\u043b\u0430\u0447\u0435\u043d\u043e", "Paid");
      case "expired":
        return tr("\u0418\u0441\u0442\u0435\u043a\u043b\u0430", "Expired");
      case "refunded":
        return tr("\u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u043e", "Refunded");
      case "disabled_by_admin":
        return tr("\u0414\u043e\u0441\u0442\u0443\u043f \u043e\u0442\u043e\u0437\u0432\u0430\u043d", "Access revoked");
      case "traffic_limited":
        return tr("\u041b\u0438\u043c\u0438\u0442 \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u0438\u0441\u0447\u0435\u0440\u043f\u0430\u043d", "Traffic limit reached");
      case "suspended":
      case "paused":
        return tr("\u041f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430", "Paused");
      case "canceled":
      case "cancelled":
      case "revoked":
        return tr("\u041e\u0442\u043c\u0435\u043d\u0435\u043d\u0430", "Cancelled");
      case "pending":
      case "pending_payment":
      case "provisioning":
        return tr("\u041e\u0436\u0438\u0434\u0430\u0435\u0442", "Pending");
      case "waiting_for_capacity":
        return tr("\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0430", "Awaiting server capacity");
      case "revocation_pending":
        return tr("\u041e\u0442\u0437\u044b\u0432 \u0434\u043e\u0441\u0442\u0443\u043f\u0430", "Revoking access");
      case "failed":
        return tr("\u041e\u0448\u0438\u0431\u043a\u0430", "Failed");
      case "provisioning_failed":
        return tr("\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430", "Retrying setup");
      // An unknown status code is shown raw rather than hidden.
      default:
        return status;
    }
  }

  private String subscriptionLabel(Subscription subscription) {
    return subscription.protocol
        + (subscription.location == null ? "" : " \u00b7 " + subscription.location);
  }

  private String deviceStatus(boolean online, boolean blocked) {
    // Blocked wins over online.
    if (blocked) return tr("\u0417\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043e", "Blocked");
    return online ? tr("\u0412 \u0441\u0435\u0442\u0438", "Online") : tr("\u041d\u0435\u0442 \u0441\u0432\u0435\u0436\u0435\u0439 \u0430\u043a\u0442\u0438\u0432\u043d\u043e\u0441\u0442\u0438", "No recent activity");
  }

  private String date(Instant instant) {
    if (instant == null) return "\u2014";
    // Dates use the medium localized style in the device's time zone.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale())
        .withZone(ZoneId.systemDefault()).format(instant);
  }

  private String number(double value, int fractionDigits) {
    // Grouping follows the UI language; example: 1234.567 with 2 digits gives "1,234.57" in
    // English.
    NumberFormat format = NumberFormat.getNumberInstance(locale());
    format.setMaximumFractionDigits(fractionDigits);
    return format.format(value);
  }

  private String bytes(long bytes) {
    // Decimal units: each step divides by 1,000, not 1,024.
    String[] units = english ? new String[] {"B", "KB", "MB", "GB", "TB"}
        : new String[] {"\u0411", "\u041a\u0411", "\u041c\u0411", "\u0413\u0411", "\u0422\u0411"};
    double value = bytes;
    int unit = 0;
    // Example: 1,234,567 bytes divides twice to 1.234567 and prints "1.2 MB"; 999 bytes prints
    // "999 B"; values past terabytes stay in TB, so 5×10^15 bytes prints "5,000 TB".
    while (value >= 1_000D && unit < units.length - 1) {
      value /= 1_000D;
      unit++;
    }
    // Plain bytes have no fraction, larger units one digit.
    return number(value, unit == 0 ? 0 : 1) + " " + units[unit];
  }

  private String rate(Double value) {
    // A missing rate shows a dash; otherwise two fraction digits, for example 12.5 gives "12.5
    // Mbps".
    return value == null ? "\u2014" : number(value, 2) + tr(" \u041c\u0431\u0438\u0442/\u0441", " Mbps");
  }

  private static final class SpeedSample {
    /**
     * A null download or upload means that direction was not measured; at is null for live
     * samples.
     */
    final Double download;
    final Double upload;
    final Instant at;

    SpeedSample(Double download, Double upload, Instant at) {
      this.download = download;
      this.upload = upload;
      this.at = at;
    }
  }

  private <T> Future<?> run(ExecutorService worker, Callable<T> operation, Consumer<T> success,
      Consumer<Exception> failure) {
    // Returns null without submitting once the activity is destroyed.
    if (destroyed) return null;
    // The returned Future lets lookupExit keep and cancel its probe; other callers ignore it.
    return worker.submit(() -> {
      try {
        // The operation runs on the worker; its result or exception is posted to the main thread
        // and dropped if the activity is finishing or destroyed by then.
        T value = operation.call();
        main.post(() -> { if (!destroyed && !isFinishing()) success.accept(value); });
      } catch (Exception error) {
        main.post(() -> { if (!destroyed && !isFinishing()) failure.accept(error); });
      }
    });
  }

  private final class SignalTrack extends View {
    /**
     * Circular signal backdrop: ambient glow, a dotted ring, filled discs, outlines and an arc;
     * state 0 draws no arc, 1 an arc that turns while animations are enabled, 2 a green static
     * arc.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RadialGradient ambient;
    private int state;

    SignalTrack() {
      super(MainActivity.this);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Redraws only when the state changes.
     */
    void showState(int value) {
      if (state == value) return;
      state = value;
      invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      // The glow fills 48% of the smaller side and is rebuilt whenever the size changes; a zero
      // size leaves no gradient.
      float radius = Math.min(width, height) * .48F;
      if (radius <= 0F) {
        ambient = null;
        return;
      }
      ambient = new RadialGradient(width / 2F, height / 2F, radius,
          new int[] {NorthstarUi.blend(ui.canvas, ui.accent, .27F),
              NorthstarUi.blend(ui.canvas, ui.accent, .10F), ui.canvas},
          new float[] {0F, .68F, 1F}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // The drawing radius is 90% of half the smaller side.
      float cx = getWidth() / 2F;
      float cy = getHeight() / 2F;
      float radius = Math.min(cx, cy) * .90F;
      // Views with a radius of 20 dp or less draw nothing.
      if (radius <= ui.dp(20)) return;

      // The glow is drawn with a white base so the gradient colours show unchanged, then the
      // shader is removed for the rest.
      pen.setStyle(Paint.Style.FILL);
      pen.setShader(ambient);
      pen.setColor(Color.WHITE);
      canvas.drawCircle(cx, cy, radius * 1.07F, pen);
      pen.setShader(null);

      // Dots sit on a 17 dp grid centred on the view, drawn only between 0.89 and 1.30 radii.
      int grid = ui.dp(17);
      for (int column = -(int) (cx / grid); column <= (int) (cx / grid); column++) {
        for (int row = -(int) (cy / grid); row <= (int) (cy / grid); row++) {
          float dx = column * grid;
          float dy = row * grid;
          double distance = Math.hypot(dx, dy);
          if (distance < radius * .89F || distance > radius * 1.30F) continue;
          // Dots fade outward: at distance equal to the radius fade is 0.30, so the blend toward
          // accent is 0.55 × 0.30 = 0.165.
          float fade = (float) (1.30F - distance / radius);
          pen.setColor(NorthstarUi.blend(ui.canvas, ui.accent, .55F * fade));
          canvas.drawCircle(cx + dx, cy + dy, ui.dp(1), pen);
        }
      }

      // The outer disc and outline turn green when connected; the inner layers keep the accent
      // colour.
      pen.setColor(NorthstarUi.blend(ui.canvas,
          state == 2 ? ui.green : ui.accent, .10F));
      canvas.drawCircle(cx, cy, radius * .82F, pen);
      pen.setColor(NorthstarUi.blend(ui.canvas, ui.accent, .13F));
      canvas.drawCircle(cx, cy, radius * .74F, pen);
      pen.setStyle(Paint.Style.STROKE);
      pen.setStrokeWidth(ui.dp(1));
      pen.setColor(NorthstarUi.blend(ui.canvas,
          state == 2 ? ui.green : ui.accent, .37F));
      canvas.drawCircle(cx, cy, radius, pen);
      pen.setColor(NorthstarUi.blend(ui.canvas, ui.accent, .25F));
      canvas.drawCircle(cx, cy, radius * .82F, pen);

      pen.setColor(state == 2 ? ui.green : ui.accent);
      pen.setStrokeCap(Paint.Cap.ROUND);
      pen.setStrokeWidth(ui.dp(2));
      // The arc turns only in state 1 and when the system allows animations.
      boolean animation = state == 1 && ValueAnimator.areAnimatorsEnabled();
      // 0.12857144 × 2,800 ms is 360 degrees, so the arc makes one turn every 2.8 s; otherwise it
      // starts at the top (-90 degrees).
      float start = animation ? (SystemClock.elapsedRealtime() % 2_800L) * .12857144F : -90F;
      // The arc spans 104 degrees when connected and 72 degrees while in progress.
      if (state != 0) canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius,
          start, state == 2 ? 104F : 72F, false, pen);
      pen.setStrokeCap(Paint.Cap.BUTT);
      // While turning and visible, the view redraws every 40 ms.
      if (animation && isShown()) postInvalidateDelayed(40L);
    }
  }
}
